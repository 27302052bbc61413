/* Stand-in server: the plug-ins, their enabling and disabling, and event dispatch. */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/** Plug-ins in load order, and the registered event handlers. */
final class StandInPluginManager implements PluginManager {

    private final StandInServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    /* Sorted by priority, then by registration; replaced as a whole on each change. */
    private volatile List<Handler> handlers = Collections.emptyList();
    private long registrations;

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** Adds a loaded plug-in; a second plug-in of the same name is refused. */
    void add(JavaPlugin plugin) {
        if (getPlugin(plugin.getName()) != null) {
            throw new IllegalArgumentException("Ambiguous plugin name `" + plugin.getName() + "'");
        }
        plugins.add(plugin);
    }

    List<JavaPlugin> plugins() {
        return new ArrayList<>(plugins);
    }

    /** Registers the commands, then onEnable; an exception is logged and disables the plug-in. */
    void enable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        server.registerCommands(plugin);
        try {
            // No PluginEnableEvent follows, unlike Bukkit, which fires one once the plug-in is
            // enabled.
            JavaPluginLoader.enable(plugin);
        } catch (Throwable t) {
            ConsoleLog.LOG.error("Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin) || !plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            // No PluginDisableEvent is fired here, unlike Bukkit.
            JavaPluginLoader.disable((JavaPlugin) plugin);
        } catch (Throwable t) {
            ConsoleLog.LOG.error("Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        server.scheduler().cancelTasks(plugin);
        synchronized (this) {
            List<Handler> kept = new ArrayList<>();
            for (Handler handler : handlers) {
                if (handler.plugin != plugin) {
                    kept.add(handler);
                }
            }
            handlers = kept;
        }
    }

    /** Finds the {@link EventHandler} methods (public, inherited or declared) that take one event. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>();
        Collections.addAll(methods, listener.getClass().getMethods());
        Collections.addAll(methods, listener.getClass().getDeclaredMethods());
        synchronized (this) {
            List<Handler> all = new ArrayList<>(handlers);
            for (Method method : methods) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation == null || method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    ConsoleLog.LOG.error(plugin.getDescription().getFullName()
                            + " attempted to register an invalid EventHandler method signature \"" + method
                            + "\" in " + listener.getClass());
                    continue;
                }
                method.setAccessible(true);
                all.add(new Handler(plugin, listener, method, params[0], annotation.priority(),
                        annotation.ignoreCancelled(), registrations++));
            }
            all.sort((a, b) -> a.priority != b.priority ? a.priority.compareTo(b.priority) : Long.compare(a.order, b.order));
            handlers = all;
        }
    }

    /** Calls the matching handlers of enabled plug-ins on this thread; a handler's exception is logged. */
    @Override
    public void callEvent(Event event) {
        // Events are passed on whatever thread calls, with no check of isAsynchronous; Bukkit
        // throws IllegalStateException when an asynchronous event is fired from the main thread.
        for (Handler handler : handlers) {
            if (!handler.type.isInstance(event) || !handler.plugin.isEnabled()) {
                continue;
            }
            if (handler.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                ConsoleLog.LOG.error("Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                ConsoleLog.LOG.error("Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getDescription().getFullName(), e);
            }
        }
    }

    private static final class Handler {

        final Plugin plugin;
        final Listener listener;
        final Method method;
        final Class<?> type;
        final EventPriority priority;
        final boolean ignoreCancelled;
        final long order;

        Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority,
                boolean ignoreCancelled, long order) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.type = type;
            this.priority = priority;
            this.ignoreCancelled = ignoreCancelled;
            this.order = order;
        }
    }
}
