/*
 * These tests start the built plug-in from target/classes on StandInServer over a temporary folder
 * and check what its start writes to disk. The start, read and write helpers are shared with
 * StartRulesTest. Each start is a new server over the same folder, so files from an earlier run
 * are still there.
 */
package fyi.coolapps.afkwarden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** What the plug-in's start writes, as the stand-in server starts it. */
class StartTest {

    static StandInServer start(Path folder) {
        // Loads the plug-in classes from target/classes, so the main code must be compiled first.
        return StandInServer.start(folder.toFile(), Collections.<String>emptySet(), new File("target/classes"));
    }

    /**
     * Reads and writes in UTF-8, so the accents and colour signs in configs survive the round
     * trip.
     */
    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    static void write(Path file, String text) throws IOException {
        // Parent folders are created first, so any nested path can be written.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void firstStartCarriesOverAntiAfkAndWritesItsFiles(@TempDir Path dir) throws Exception {
        // The old config holds afk-after, the old sensitivity key, an exempt-worlds list, and the
        // old update comment with update-check: false.
        write(dir.resolve("plugins/AntiAFK/config.yml"), "afk-after: 120\nrotation-threshold-degrees: 15\n"
                + "exempt-worlds:\n  - lobby\n" + String.join("\n", ConfigText.OLD_UPDATE_COMMENT) + "\nupdate-check: false\n");
        StandInServer server = start(dir);
        try {
            // The patterns are regular expressions, which is why the brackets are escaped.
            // Searching from mark 0 covers the whole log.
            server.await(0, "AFK Warden v\\d", 1);
            // afk-after 120 from the old folder is the value the plug-in uses.
            server.await(0, "\\[AFKWarden\\] AFK after 120 s, kick after 1200 s", 1);
        } finally {
            server.stop();
        }
        Path data = dir.resolve("plugins/AFKWarden");
        String config = read(data.resolve("config.yml"));
        // No old key and no text from the old update comment remains.
        for (String gone : Arrays.asList("rotation-threshold-degrees", "exempt-worlds", "update-check", "Nothing is ever")) {
            assertFalse(config.contains(gone), gone);
        }
        // Each new header is placed directly above its key.
        assertTrue(config.contains(String.join("\n", ConfigText.UPDATES_HEADER) + "\nupdates:"));
        assertTrue(config.contains(ConfigText.WORLDS_HEADER.get(3) + "\nworlds:"));
        assertTrue(config.contains("# Show the banner in the console at startup.\nbanner: true"));
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(config);
        // Sensitivity 15 comes from the old rotation key, worlds mode except lists lobby,
        // updates.check keeps false, download and telemetry are true, and the license key is
        // empty.
        assertEquals(Arrays.asList(15, "except", Arrays.asList("lobby"), false, true, true, ""),
                Arrays.asList(yaml.get("activity-sensitivity"), yaml.get("worlds.mode"), yaml.getStringList("worlds.list"),
                        yaml.get("updates.check"), yaml.get("updates.download"), yaml.get("telemetry.enabled"),
                        yaml.get("license.key")));
        assertTrue(Files.isRegularFile(data.resolve("messages_en.yml")));
        // The install identity lives under .coolapps/afkwarden beside plugins, not in the data
        // folder.
        assertTrue(Files.isRegularFile(dir.resolve(".coolapps/afkwarden/install.properties")));
    }

    @Test
    void freshConfigGetsTheKeptKeyBack(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("plugins/AFKWarden/config.yml");
        String key = "AWPRO-00000000-0000-0000-0000-000000000000";
        write(config, "updates:\n  check: false\nlicense:\n  key: \"" + key + "\"\n");
        // This first start exists only so the plug-in keeps the configured key under .coolapps.
        start(dir).stop();
        Files.delete(config);
        StandInServer server = start(dir);
        try {
            // With config.yml deleted, the second start writes a new one, fills in the kept key
            // and logs where it came from.
            server.await(0, "config.yml was new: its license.key came back from \\.coolapps/afkwarden/", 1);
        } finally {
            server.stop();
        }
        assertTrue(read(config).contains("  key: \"" + key + "\""));
    }
}
