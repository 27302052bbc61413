/* Stand-in server: not a Minecraft server; runs Bukkit plug-ins and drives them by console lines. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A stand-in Bukkit server. It loads the plug-ins of {@code <folder>/plugins/*.jar} (and, in tests,
 * a plug-in given by its class path), ticks a main thread 20 times a second, and runs console
 * lines that join players, move them, make them chat or run commands. Everything players receive
 * is printed on the console. See {@link #help()} for the console lines.
 *
 * <p>Run: {@code java -jar standin-server-1.0.0.jar <serverFolder> [--with Essentials,LuckPerms,PlaceholderAPI]},
 * then type console lines; {@code stop} (or the end of the input) stops it. In tests:
 * {@link #start}, {@link #console}, {@link #mark}, {@link #await}, {@link #lines}, {@link #stop}.
 */
public final class StandInServer implements Server {

    /** The optional stand-in plug-ins, in the order they are enabled. */
    public static final List<String> STAND_INS =
            Collections.unmodifiableList(Arrays.asList("Essentials", "LuckPerms", "PlaceholderAPI"));

    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final File pluginsFolder;
    private final ConsoleLog log = new ConsoleLog();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final ConsoleCommandSender console = new Console();
    /* Online players by lower-case name, in join order; guarded by itself. */
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();
    /* Command labels (names, aliases, plugin:label) in lower case. */
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final ExecutorService chatThreads;
    private final Thread mainThread;
    private volatile boolean running = true;
    private boolean stopped;

    private StandInServer(File folder) {
        this.pluginsFolder = new File(folder, "plugins");
        AtomicInteger chats = new AtomicInteger();
        this.chatThreads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Async Chat Thread - #" + chats.getAndIncrement());
            t.setDaemon(true);
            return t;
        });
        this.mainThread = new Thread(this::loop, "Server thread");
        this.mainThread.setDaemon(true);
    }

    // ---------------------------------------------------------------- test API

    /**
     * Starts a server on the folder: enables the named stand-ins (Essentials, LuckPerms,
     * PlaceholderAPI), then loads {@code plugins/*.jar} of the folder and the plug-in whose class
     * path is {@code pluginPaths} (jars or class folders, child-first, the first path first; none
     * for no such plug-in) and enables them. Returns once all are enabled. Only one server runs at
     * a time; {@link #stop()} lets the next one start.
     */
    public static StandInServer start(File serverFolder, Set<String> standIns, File... pluginPaths) {
        List<String> wanted = new ArrayList<>();
        for (String known : STAND_INS) {
            for (String name : standIns) {
                if (name.trim().equalsIgnoreCase(known) && !wanted.contains(known)) {
                    wanted.add(known);
                }
            }
        }
        for (String name : standIns) {
            if (!name.trim().isEmpty() && !containsIgnoreCase(STAND_INS, name.trim())) {
                throw new IllegalArgumentException("Unknown stand-in plug-in " + name + "; known: " + STAND_INS);
            }
        }
        StandInServer server = new StandInServer(serverFolder);
        synchronized (StandInServer.class) {
            if (Bukkit.getServer() != null) {
                throw new IllegalStateException("Another server is running; stop it first");
            }
            Bukkit.setServer(server);
        }
        server.log.install();
        ConsoleLog.LOG.info("Starting the stand-in server (Bukkit " + server.getBukkitVersion() + ") in "
                + serverFolder.getAbsolutePath());
        server.mainThread.start();
        try {
            server.callOnMain(() -> {
                server.loadPlugins(wanted, pluginPaths);
                return null;
            });
        } catch (RuntimeException | Error e) {
            server.stop();
            throw e;
        }
        ConsoleLog.LOG.info("Done! For help, type \"help\"");
        return server;
    }

    /** The number of console lines printed so far. */
    public int mark() {
        return log.mark();
    }

    /**
     * Runs one console line on the main thread and returns once it ran (for {@code chat}, once the
     * chat thread is done too). {@code stop} stops the server.
     */
    public void console(String line) {
        if (line.trim().equalsIgnoreCase("stop")) {
            stop();
            return;
        }
        Future<?> chat = callOnMain(() -> handle(line));
        if (chat != null && !isPrimaryThread()) {
            try {
                chat.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException | CancellationException e) {
                // Logged by the chat task itself.
            }
        }
    }

    /**
     * The first console line after line {@code mark} in which {@code regex} is found, waiting up to
     * {@code timeoutMillis}; throws AssertionError listing the recent lines when none comes.
     */
    public String await(int mark, String regex, long timeoutMillis) {
        return log.await(mark, regex, timeoutMillis);
    }

    /** A copy of all console lines so far. */
    public List<String> lines() {
        return log.lines();
    }

    /** Disables the plug-ins (last enabled first), stops the threads and resets Bukkit's server. */
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        ConsoleLog.LOG.info("Stopping the server");
        try {
            callOnMain(() -> {
                List<JavaPlugin> plugins = pluginManager.plugins();
                Collections.reverse(plugins);
                for (JavaPlugin plugin : plugins) {
                    pluginManager.disablePlugin(plugin);
                }
                return null;
            });
        } finally {
            running = false;
            queue.add(() -> { });
            if (Thread.currentThread() != mainThread) {
                try {
                    mainThread.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            cancelQueued();
            chatThreads.shutdown();
            try {
                chatThreads.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (players) {
                for (StandInPlayer player : players.values()) {
                    player.setOffline();
                }
                players.clear();
            }
            for (JavaPlugin plugin : pluginManager.plugins()) {
                try {
                    JavaPluginLoader.close(plugin);
                } catch (IOException ignored) {
                    // Nothing more to do at shutdown.
                }
            }
            ConsoleLog.LOG.info("Stopped");
            log.uninstall();
            Bukkit.setServer(null);
        }
    }

    /** Runs {@code <serverFolder> [--with Essentials,LuckPerms,PlaceholderAPI]} with console lines from stdin. */
    public static void main(String[] args) throws IOException {
        File folder = null;
        Set<String> standIns = new LinkedHashSet<>();
        for (int i = 0; i < args.length; i++) {
            String withList = null;
            if (args[i].equals("--with") && i + 1 < args.length) {
                withList = args[++i];
            } else if (args[i].startsWith("--with=")) {
                withList = args[i].substring("--with=".length());
            } else if (folder == null && !args[i].startsWith("-")) {
                folder = new File(args[i]);
            } else {
                folder = null;
                break;
            }
            if (withList != null) {
                for (String name : withList.split(",")) {
                    if (!name.trim().isEmpty()) {
                        standIns.add(name.trim());
                    }
                }
            }
        }
        if (folder == null) {
            System.err.println("usage: java -jar standin-server.jar <serverFolder> [--with Essentials,LuckPerms,PlaceholderAPI]");
            System.exit(2);
        }
        StandInServer server = start(folder, standIns);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equalsIgnoreCase("stop")) {
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }

    // ---------------------------------------------------------------- the main thread

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Runnable job = queue.poll(wait, TimeUnit.NANOSECONDS);
                    if (job != null) {
                        job.run();
                    }
                } catch (InterruptedException ignored) {
                    // Only stop() ends the loop.
                }
                continue;
            }
            scheduler.tick();
            next += TICK_NANOS;
            if (System.nanoTime() - next > TimeUnit.SECONDS.toNanos(1)) {
                next = System.nanoTime() + TICK_NANOS; // far behind: skip the missed ticks
            }
        }
        cancelQueued();
    }

    private void cancelQueued() {
        Runnable job;
        while ((job = queue.poll()) != null) {
            if (job instanceof Future) {
                ((Future<?>) job).cancel(false);
            }
        }
    }

    /* Runs the task on the main thread and waits for it; directly when already there. */
    private <T> T callOnMain(Callable<T> task) {
        try {
            if (isPrimaryThread()) {
                return task.call();
            }
            if (!running) {
                throw new IllegalStateException("The server is stopped");
            }
            FutureTask<T> future = new FutureTask<>(task);
            queue.add(future);
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (CancellationException e) {
            throw new IllegalStateException("The server stopped", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted", e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    StandInScheduler scheduler() {
        return scheduler;
    }

    // ---------------------------------------------------------------- plug-ins

    private void loadPlugins(List<String> standIns, File[] pluginPaths) {
        pluginsFolder.mkdirs();
        for (String name : standIns) {
            JavaPlugin plugin;
            String version;
            if (name.equals("Essentials")) {
                plugin = new EssentialsStandIn();
                version = "2.21.0-standin";
            } else if (name.equals("LuckPerms")) {
                plugin = new LuckPermsStandIn();
                version = "5.4-standin";
            } else {
                plugin = new PlaceholderApiStandIn();
                version = "2.11.6-standin";
            }
            JavaPluginLoader.init(plugin, this, new PluginDescriptionFile(name, version, plugin.getClass().getName()),
                    new File(pluginsFolder, name));
            pluginManager.add(plugin);
            pluginManager.enable(plugin);
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        File[] jars = pluginsFolder.listFiles((dir, file) -> file.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                load(loaded, new File[] {jar});
            }
        }
        if (pluginPaths.length > 0) {
            load(loaded, pluginPaths);
        }
        // Only softdepend orders the plug-ins; Bukkit also honours depend, refusing a plug-in
        // whose hard dependency is missing, and loadbefore.
        for (JavaPlugin plugin : bySoftDepend(loaded)) {
            pluginManager.enable(plugin);
        }
    }

    private void load(List<JavaPlugin> loaded, File[] paths) {
        try {
            PluginDescriptionFile description = describe(paths);
            JavaPlugin plugin = JavaPluginLoader.load(this, description, new File(pluginsFolder, description.getName()),
                    paths, StandInServer.class.getClassLoader());
            try {
                pluginManager.add(plugin);
            } catch (IllegalArgumentException e) {
                JavaPluginLoader.close(plugin);
                throw e;
            }
            loaded.add(plugin);
        } catch (Exception | LinkageError e) {
            ConsoleLog.LOG.error("Could not load '" + paths[0] + "' in folder '" + pluginsFolder + "'", e);
        }
    }

    /* The plugin.yml of the first path that has one. */
    private static PluginDescriptionFile describe(File[] paths) throws IOException {
        for (File path : paths) {
            if (path.isDirectory()) {
                File yml = new File(path, "plugin.yml");
                if (yml.isFile()) {
                    try (InputStream in = new FileInputStream(yml)) {
                        return new PluginDescriptionFile(in);
                    }
                }
            } else if (path.isFile()) {
                try (ZipFile zip = new ZipFile(path)) {
                    ZipEntry entry = zip.getEntry("plugin.yml");
                    if (entry != null) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            return new PluginDescriptionFile(in);
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException("No plugin.yml in " + Arrays.toString(paths));
    }

    /* Load order, except that a plug-in comes after the loaded plug-ins named in its softdepend. */
    private static List<JavaPlugin> bySoftDepend(List<JavaPlugin> loaded) {
        List<JavaPlugin> rest = new ArrayList<>(loaded);
        List<JavaPlugin> ordered = new ArrayList<>();
        while (!rest.isEmpty()) {
            JavaPlugin next = rest.get(0);
            for (JavaPlugin candidate : rest) {
                boolean waits = false;
                for (JavaPlugin other : rest) {
                    waits |= other != candidate && candidate.getDescription().getSoftDepend().contains(other.getName());
                }
                if (!waits) {
                    next = candidate;
                    break;
                }
            }
            rest.remove(next);
            ordered.add(next);
        }
        return ordered;
    }

    /* Called when a plug-in is enabled: its plugin.yml commands, by name, alias and plugin:label. */
    void registerCommands(JavaPlugin plugin) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin, entry.getValue());
            List<String> labels = new ArrayList<>(command.getAliases());
            labels.add(0, entry.getKey());
            for (String label : labels) {
                String key = label.toLowerCase(Locale.ROOT);
                commands.putIfAbsent(key, command);
                commands.put(prefix + key, command);
            }
        }
    }

    // ---------------------------------------------------------------- console lines

    /** The console lines, as printed by {@code help}. */
    static String help() {
        return "Console lines: join NAME | quit NAME | look NAME YAW PITCH | chat NAME TEXT | click NAME SLOT"
                + " | boat NAME on|off | gamemode NAME MODE | world NAME WORLD | op NAME | perm NAME PERMISSION"
                + " | as NAME COMMAND... | group NAME GROUP WEIGHT | papi NAME TEXT | say TEXT | stop"
                + " | any plug-in command, e.g. afkw status NAME";
    }

    /* Runs one console line on the main thread; returns the chat task for a chat line. */
    private Future<?> handle(String line) {
        String text = line.trim();
        String[] words = text.split("\\s+");
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "":
                    return null;
                case "help":
                    ConsoleLog.LOG.info(help());
                    return null;
                case "join":
                    if (words.length != 2) {
                        return usage("join NAME");
                    }
                    join(words[1]);
                    return null;
                case "quit":
                    if (words.length != 2) {
                        return usage("quit NAME");
                    }
                    StandInPlayer quitting = online(words[1]);
                    if (quitting != null) {
                        quit(quitting);
                    }
                    return null;
                case "look":
                    if (words.length != 4) {
                        return usage("look NAME YAW PITCH");
                    }
                    StandInPlayer looking = online(words[1]);
                    if (looking != null) {
                        // No PlayerMoveEvent is fired for the turn, unlike a real Bukkit server.
                        looking.look(Float.parseFloat(words[2]), Float.parseFloat(words[3]));
                    }
                    return null;
                case "chat":
                    if (words.length < 3) {
                        return usage("chat NAME TEXT");
                    }
                    StandInPlayer chatting = online(words[1]);
                    return chatting == null ? null : chat(chatting, text.split("\\s+", 3)[2]);
                case "click":
                    if (words.length != 3) {
                        return usage("click NAME SLOT");
                    }
                    StandInPlayer clicking = online(words[1]);
                    if (clicking != null) {
                        pluginManager.callEvent(
                                new InventoryClickEvent(clicking, Integer.parseInt(words[2]), InventoryAction.PICKUP_ALL));
                    }
                    return null;
                case "boat":
                    if (words.length != 3 || !words[2].matches("(?i)on|off")) {
                        return usage("boat NAME on|off");
                    }
                    boat(words[1], words[2].equalsIgnoreCase("on"));
                    return null;
                case "gamemode":
                    if (words.length != 3) {
                        return usage("gamemode NAME survival|creative|adventure|spectator");
                    }
                    gameMode(words[1], words[2]);
                    return null;
                case "world":
                    if (words.length != 3) {
                        return usage("world NAME WORLD");
                    }
                    StandInPlayer moving = online(words[1]);
                    if (moving != null) {
                        // Changing world fires no PlayerChangedWorldEvent or teleport event here,
                        // unlike Bukkit.
                        moving.setWorld(world(words[2]));
                        ConsoleLog.LOG.info(moving.getName() + " is now in world " + words[2]);
                    }
                    return null;
                case "op":
                    if (words.length != 2) {
                        return usage("op NAME");
                    }
                    ops.add(idOf(words[1]));
                    ConsoleLog.LOG.info("Made " + words[1] + " a server operator");
                    return null;
                case "perm":
                    if (words.length != 3) {
                        return usage("perm NAME PERMISSION");
                    }
                    granted.computeIfAbsent(idOf(words[1]), id -> ConcurrentHashMap.newKeySet())
                            .add(words[2].toLowerCase(Locale.ROOT));
                    ConsoleLog.LOG.info("Gave " + words[1] + " the permission " + words[2]);
                    return null;
                case "as":
                    if (words.length < 3) {
                        return usage("as NAME COMMAND...");
                    }
                    StandInPlayer sender = online(words[1]);
                    if (sender != null) {
                        playerCommand(sender, text.split("\\s+", 3)[2]);
                    }
                    return null;
                case "group":
                    if (words.length != 4) {
                        return usage("group NAME GROUP WEIGHT");
                    }
                    group(words[1], words[2], Integer.parseInt(words[3]));
                    return null;
                case "papi":
                    if (words.length < 3) {
                        return usage("papi NAME TEXT");
                    }
                    papi(words[1], text.split("\\s+", 3)[2]);
                    return null;
                default:
                    dispatchCommand(console, text);
                    return null;
            }
        } catch (NumberFormatException e) {
            ConsoleLog.LOG.info("Not a number: " + e.getMessage());
            return null;
        } catch (Throwable t) {
            ConsoleLog.LOG.error("The console line '" + text + "' failed", t);
            return null;
        }
    }

    private static Future<?> usage(String usage) {
        ConsoleLog.LOG.info("Usage: " + usage);
        return null;
    }

    /* The online player of that name, or null after saying so. */
    private StandInPlayer online(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) {
            ConsoleLog.LOG.info(name + " is not online");
        }
        return player;
    }

    private void join(String name) {
        if (getPlayerExact(name) != null) {
            ConsoleLog.LOG.info(name + " is already online");
            return;
        }
        StandInPlayer player = new StandInPlayer(this, name, offlineId(name), world("world"));
        synchronized (players) {
            players.put(name.toLowerCase(Locale.ROOT), player);
        }
        // Only the join event is fired; a real server fires the pre-login and login events first.
        pluginManager.callEvent(new PlayerJoinEvent(player));
        // The line is fixed, so a join message that handlers change or clear on the event is not
        // used, unlike Bukkit, which broadcasts the event's join message.
        ConsoleLog.LOG.info(name + " joined the game");
    }

    /* PlayerQuitEvent while the player is still listed online, then the player is removed. */
    private void quit(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        synchronized (players) {
            players.remove(player.getName().toLowerCase(Locale.ROOT));
        }
        player.setOffline();
        // The fixed line takes the place of the quit event's quit message, which Bukkit would
        // broadcast.
        ConsoleLog.LOG.info(player.getName() + " left the game");
    }

    void kick(StandInPlayer player, String reason) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous player kick!");
        }
        if (player.isOnline()) {
            // No PlayerKickEvent is fired, so handlers cannot cancel or reword the kick, unlike
            // Bukkit.
            ConsoleLog.LOG.info(player.getName() + " was kicked: " + reason);
            quit(player);
        }
    }

    /* The chat event on a chat thread (as on a real server), then the line unless cancelled. */
    private Future<?> chat(StandInPlayer player, String message) {
        return chatThreads.submit(() -> {
            try {
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    // The line ignores the event's format and recipients; Bukkit formats it with
                    // getFormat and sends it to each recipient.
                    ConsoleLog.LOG.info("<" + player.getName() + "> " + event.getMessage());
                }
            } catch (RuntimeException e) {
                ConsoleLog.LOG.error("Chat of " + player.getName() + " failed", e);
            }
        });
    }

    private void playerCommand(StandInPlayer player, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        ConsoleLog.LOG.info(player.getName() + " issued server command: /" + line);
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            dispatchCommand(player, event.getMessage().substring(1));
        }
    }

    private void boat(String name, boolean on) {
        StandInPlayer player = online(name);
        if (player != null) {
            // The player gets in or out with no VehicleEnterEvent or VehicleExitEvent, unlike
            // Bukkit.
            player.setVehicle(on ? new StandInBoat(player.getWorld()) : null);
            ConsoleLog.LOG.info(player.getName() + (on ? " is now in a boat" : " is not in a boat"));
        }
    }

    private void gameMode(String name, String mode) {
        StandInPlayer player = online(name);
        if (player != null) {
            try {
                // No PlayerGameModeChangeEvent is fired, so a handler cannot cancel the change,
                // unlike Bukkit.
                player.setGameMode(GameMode.valueOf(mode.toUpperCase(Locale.ROOT)));
                ConsoleLog.LOG.info("Set " + player.getName() + "'s game mode to " + player.getGameMode());
            } catch (IllegalArgumentException e) {
                usage("gamemode NAME survival|creative|adventure|spectator");
            }
        }
    }

    private void group(String name, String group, int weight) {
        Plugin plugin = pluginManager.getPlugin("LuckPerms");
        if (!(plugin instanceof LuckPermsStandIn) || !plugin.isEnabled()) {
            ConsoleLog.LOG.info("LuckPerms is not running (start with --with LuckPerms)");
            return;
        }
        Player player = getPlayerExact(name);
        ((LuckPermsStandIn) plugin).addGroup(player != null ? player.getName() : name, idOf(name), group, weight);
    }

    private void papi(String name, String text) {
        Plugin plugin = pluginManager.getPlugin("PlaceholderAPI");
        if (!(plugin instanceof PlaceholderApiStandIn) || !plugin.isEnabled()) {
            ConsoleLog.LOG.info("PlaceholderAPI is not running (start with --with PlaceholderAPI)");
            return;
        }
        ConsoleLog.LOG.info("[papi] " + ((PlaceholderApiStandIn) plugin).apply(getOfflinePlayer(name), text));
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, StandInWorld::new);
    }

    /* The id of the online player of that name, else the offline-mode id of the name. */
    private UUID idOf(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player.getUniqueId() : offlineId(name);
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static boolean containsIgnoreCase(Collection<String> names, String name) {
        for (String known : names) {
            if (known.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- permissions

    boolean isOp(UUID id) {
        return ops.contains(id);
    }

    /**
     * Explicit grants ({@code perm}) and their children, over the plugin.yml defaults (true, false,
     * op, not op) and their children; a permission no plug-in declares belongs to operators.
     */
    boolean hasPermission(StandInPlayer player, String permission) {
        String wanted = permission.toLowerCase(Locale.ROOT);
        boolean op = isOp(player.getUniqueId());
        Map<String, Permission> declared = new HashMap<>();
        for (JavaPlugin plugin : pluginManager.plugins()) {
            for (Permission p : plugin.getDescription().getPermissions()) {
                declared.putIfAbsent(p.getName().toLowerCase(Locale.ROOT), p);
            }
        }
        Map<String, Boolean> values = new HashMap<>();
        for (Permission p : declared.values()) {
            if (p.getDefault().getValue(op)) {
                set(values, declared, p.getName(), true, new HashSet<>());
            }
        }
        for (String name : granted.getOrDefault(player.getUniqueId(), Collections.<String>emptySet())) {
            set(values, declared, name, true, new HashSet<>());
        }
        Boolean value = values.get(wanted);
        if (value != null) {
            return value;
        }
        Permission p = declared.get(wanted);
        return p != null ? p.getDefault().getValue(op) : op;
    }

    private static void set(Map<String, Boolean> values, Map<String, Permission> declared, String name, boolean value,
            Set<String> seen) {
        String key = name.toLowerCase(Locale.ROOT);
        values.put(key, value);
        Permission p = declared.get(key);
        if (p != null && seen.add(key)) {
            for (Map.Entry<String, Boolean> child : p.getChildren().entrySet()) {
                set(values, declared, child.getKey(), child.getValue() ^ !value, seen);
            }
        }
    }

    // ---------------------------------------------------------------- Server

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    @Override
    public int getPort() {
        // Fixed whatever the folder holds; a real server reads its port from server.properties.
        return 25565;
    }

    @Override
    public int getMaxPlayers() {
        // Fixed at 20; a real server takes it from max-players in server.properties.
        return 20;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return Collections.unmodifiableList(new ArrayList<>(players.values()));
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        synchronized (players) {
            return players.get(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        // Always the offline-mode id of the name; an online-mode server looks the name up by its
        // profile instead.
        return player != null ? player : new Offline(name, offlineId(name));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * {@code say TEXT}, or a plug-in command (by name, alias or plugin:label); main thread only.
     * An unknown command is reported to the sender and gives false.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous command dispatch: " + commandLine);
        }
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        // Any sender may say here, with no permission check; on a real server a player needs
        // operator level for /say.
        if (label.equals("say")) {
            if (args.length == 0) {
                sender.sendMessage("Usage: /say <message>");
            } else {
                String who = sender instanceof ConsoleCommandSender ? "Server" : sender.getName();
                ConsoleLog.LOG.info("[" + who + "] " + String.join(" ", args));
            }
            return true;
        }
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage(sender instanceof Player ? "Unknown command. Type \"/help\" for help."
                    : "Unknown command. Type \"help\" for help.");
            return false;
        }
        command.execute(sender, label, args);
        return true;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public File getUpdateFolderFile() {
        return new File(pluginsFolder, "update");
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** The console: has every permission; its messages are printed as they are. */
    private static final class Console implements ConsoleCommandSender {

        @Override
        public void sendMessage(String message) {
            if (message != null) {
                ConsoleLog.LOG.info(message);
            }
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // True for every permission, even one declared with default false; Bukkit's console is
            // an operator whose permissions still follow the declared defaults.
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }

    /** A player who is not online. */
    private final class Offline implements OfflinePlayer {

        private final String name;
        private final UUID id;

        Offline(String name, UUID id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return getPlayer(id) != null;
        }
    }
}
