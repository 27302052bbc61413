/*
 * Starts a fresh StandInServer for each test, with its own temp directory and a rewritten copy of
 * the bundled config.yml. Each test sends /afkw commands from the console or as a player and waits
 * for the expected answer lines. config writes the file, start launches the server with the given
 * plugin names, run sends one line and awaits each answer after a mark taken first, and @AfterEach
 * stops the server. The last test also calls the tab completer directly through Bukkit.
 */
package fyi.coolapps.afkwarden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** /afkwarden as the stand-in server runs it: one test per subcommand, then the refusals. */
class CommandJobsTest {

    /**
     * Not static, so each test gets an empty directory.
     */
    @TempDir
    Path dir;
    private StandInServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /* The bundled config.yml with nothing sent anywhere and each `from` text replaced by the `to` after it. */
    private File config(String... fromTo) throws IOException {
        // enabled, check and download are switched off at every occurrence before the caller's
        // pairs are applied.
        String text = new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), StandardCharsets.UTF_8)
                .replace("  enabled: true", "  enabled: false")
                .replace("  check: true", "  check: false")
                .replace("  download: true", "  download: false");
        for (int i = 0; i < fromTo.length; i += 2) {
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        File file = dir.resolve("plugins/AFKWarden/config.yml").toFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Only the plugin names passed in are present; called with none, every hook is absent.
     */
    private void start(String... standIns) {
        server = StandInServer.start(dir.toFile(), new HashSet<>(Arrays.asList(standIns)), new File("target/classes"));
    }

    /* The first line after `mark` holding `text`, colour codes between its characters allowed. */
    private String see(int mark, String text) {
        StringBuilder regex = new StringBuilder();
        for (char c : text.toCharArray()) {
            // A backslash before any character but a letter or digit makes it literal.
            regex.append(Character.isLetterOrDigit(c) ? "" : "\\").append(c).append("(\u00a7.)*");
        }
        // Waits up to 15 s for a matching line from the mark on and returns it.
        return server.await(mark, regex.toString(), 15000);
    }

    private void run(String line, String... answers) {
        // The mark is taken before the line is sent, so even an answer that arrives at once is
        // found.
        int mark = server.mark();
        server.console(line);
        for (String answer : answers) {
            // Each answer is searched from the same mark, so only its presence is checked, not the
            // order of the answers.
            see(mark, answer);
        }
    }

    @Test
    void overviewNamesEditionTimersHooksAndUsage() throws IOException {
        config();
        start("Essentials", "LuckPerms", "PlaceholderAPI");
        // The default timers of 300, 1200 and 60 seconds format as 5m 0s, 20m 0s and 1m 0s.
        run("afkw", "AFK Warden ", "(Free)", "AFK after 5m 0s, kick after 20m 0s, warning 1m 0s before the kick.",
                "EssentialsX: hooked, LuckPerms: hooked (0 rank override(s) in effect), PlaceholderAPI: hooked",
                "/afkwarden status PlayerName", "/afkwarden license [activate KEY | deactivate]");
    }

    @Test
    void reloadAppliesNewTimersAndKeepsThemWhenTheYamlBreaks() throws IOException {
        File file = config();
        start();
        // Rewrites the file while the server runs; the change takes effect only through the
        // reload.
        config("afk-after: 300", "afk-after: 120");
        run("afkw reload", "Reloaded config.yml", "AFK after 2m 0s, kick after 20m 0s");
        // Broken YAML makes the reload fail, and the overview that follows shows the timers from
        // the last good load still in force.
        Files.write(file.toPath(), "afk-after: [60\n".getBytes(StandardCharsets.UTF_8));
        run("afkw reload", "Reload failed (InvalidConfigurationException)");
        run("afkw", "AFK after 2m 0s, kick after 20m 0s");
    }

    @Test
    void statusTellsAfkExemptAndActivePlayersApart() throws IOException {
        config("afk-after: 300", "afk-after: 10", "exempt-gamemodes: []", "exempt-gamemodes: [CREATIVE]");
        start();
        int mark = server.mark();
        server.console("join Alice");
        server.console("join Bob");
        server.console("gamemode Bob creative");
        see(mark, "[to Alice] [AFK Warden] You are now AFK.");
        server.console("join Carol");
        // Alice was marked at 10 s, so her idle time begins with 1.
        run("afkw status Alice", "Alice is AFK (idle 1", "Rank: none", "Not exempt.");
        run("afkw status Bob", "Bob is not AFK (idle ", "Exempt now through the game mode CREATIVE.");
        run("afkw status Carol", "Carol is not AFK (idle 0s)", "Not exempt.");
        // As an op player, the answer goes to the player.
        server.console("op Carol");
        run("as Carol afkw status Alice", "[to Carol] [AFK Warden] Alice is AFK");
    }

    @Test
    void licenseShowsTheStateAndAnswersActivateAndDeactivate() throws IOException {
        config();
        start();
        run("afkw license", "Edition: Free, status: none, provider: none", "Key: none",
                "Expires: never, grace until: none, last check: never");
        // The answer shows the key masked as **** before rejecting it.
        run("afkw license activate not-a-key", "Checking the key ****", "That is not an AFK Warden license key.");
        run("afkw license deactivate", "No license is active on this server any more");
        // A player's activate line is kept out of the console log (the stand-in runs Log4j).
        server.console("join Alice");
        server.console("op Alice");
        run("as Alice afkw license activate not-a-key-either",
                "[to Alice] [AFK Warden] That is not an AFK Warden license key.");
        // The key text may appear in no log line, whether from the console's own activate or the
        // player's.
        for (String line : server.lines()) {
            assertTrue(!line.contains("not-a-key"), line);
        }
    }

    @Test
    void wrongInputAnswersWithAMessageAndOthersAreRefused() throws IOException {
        config();
        start();
        run("afkw status Nobody", "Nobody is not online.");
        run("afkw status", "/afkwarden status PlayerName");
        run("afkw license activate", "/afkwarden license [activate KEY | deactivate]");
        run("afkw bogus", "Unknown subcommand: bogus", "/afkwarden reload");
        server.console("join Mallory");
        int mark = server.mark();
        server.console("as Mallory afkw status Mallory");
        // Mallory is not op, so the command is refused with a permission message sent to her.
        server.await(mark, "\\[to Mallory\\] .*permission to use this command", 15000);
        // Completion: subcommands, then online names; nothing for a sender without the permission.
        PluginCommand command = server.getPluginCommand("afkw");
        // "st" completes only to status. After status, "ma" completes to the online name Mallory,
        // so name matching ignores case.
        assertEquals(Collections.singletonList("status"),
                command.getTabCompleter().onTabComplete(Bukkit.getConsoleSender(), command, "afkw", new String[] {"st"}));
        assertEquals(Collections.singletonList("Mallory"), command.getTabCompleter()
                .onTabComplete(Bukkit.getConsoleSender(), command, "afkw", new String[] {"status", "ma"}));
        // Mallory lacks the permission, so she gets an empty list.
        assertEquals(Collections.emptyList(), command.getTabCompleter()
                .onTabComplete(Bukkit.getPlayerExact("Mallory"), command, "afkw", new String[] {""}));
    }
}
