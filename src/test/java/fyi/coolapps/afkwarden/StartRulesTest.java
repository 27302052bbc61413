/*
 * These tests check the start-up rules by calling the static methods directly, with no server. The
 * rules covered are the legacy folder migration, the worlds and config text rewrites, the config
 * comparison and the license folder move. Files go into a JUnit temporary folder through
 * StartTest's write and read helpers. Results are compared as exact strings or outcomes. The
 * migration test reuses the same two folders throughout, and each step adds the one condition that
 * changes the next outcome.
 */
package fyi.coolapps.afkwarden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fyi.coolapps.afkwarden.license.LicenseFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start rules of the first commit that the start test does not reach. */
class StartRulesTest {

    /**
     * Only handed to LicenseFolder.prepare.
     */
    private static final Logger LOG = Logger.getLogger("StartRulesTest");

    /**
     * StartTest.write creates missing parent folders, so nested paths such as old/config.yml need
     * no setup.
     */
    private static Path file(Path path, String text) throws IOException {
        StartTest.write(path, text);
        return path;
    }

    @Test
    void legacyMigrationTakesOverOnlyItsPredecessor(@TempDir Path dir) throws Exception {
        Path old = dir.resolve("AntiAFK");
        Path target = dir.resolve("AFKWarden");
        // With no old folder there is nothing to do, and the outcome is NONE.
        assertEquals(LegacyMigration.Outcome.NONE, LegacyMigration.run(old, target).outcome);

        // A config holding only afk-after is not taken as the predecessor's, and the target folder
        // is never created.
        file(old.resolve("config.yml"), "afk-after: 60\n");
        assertEquals(LegacyMigration.Outcome.NOT_OURS, LegacyMigration.run(old, target).outcome);
        assertFalse(Files.exists(target));

        // This config carries the old key rotation-threshold-degrees and the old command and name
        // in a comment, all of which the copy later renames. The .bak file is left out of the
        // copy.
        file(old.resolve("config.yml"), "rotation-threshold-degrees: 5\n# /aafk, AntiAFK\n");
        file(old.resolve("messages_es.yml"), "status: \"antiafk status <jugador> %antiafk_afk%\"\n");
        file(old.resolve("messages_en.yml.bak"), "x");
        // An existing config in the target gives TARGET_IN_USE. It is deleted right after so the
        // next run sees an empty target.
        file(target.resolve("config.yml"), "mine");
        assertEquals(LegacyMigration.Outcome.TARGET_IN_USE, LegacyMigration.run(old, target).outcome);
        Files.delete(target.resolve("config.yml"));

        // The third argument replaces the copy step. Its IOException becomes FAILED with the
        // exception text in the message, and no AFKWarden.migrating folder is left behind.
        LegacyMigration.Result failed = LegacyMigration.run(old, target, (from, to) -> {
            throw new IOException("disk full");
        });
        assertEquals(LegacyMigration.Outcome.FAILED, failed.outcome);
        assertTrue(failed.message.contains("disk full"));
        assertFalse(Files.exists(dir.resolve("AFKWarden.migrating")));

        // Only config.yml and messages_es.yml are copied, in that order. The rewrite turns
        // rotation-threshold-degrees into activity-sensitivity, /aafk into /afkw, AntiAFK into AFK
        // Warden and antiafk into afkwarden, and the Spanish <jugador> placeholder into
        // NombreDelJugador.
        LegacyMigration.Result copied = LegacyMigration.run(old, target);
        assertEquals(LegacyMigration.Outcome.COPIED, copied.outcome);
        assertEquals(Arrays.asList("config.yml", "messages_es.yml"), copied.files);
        assertEquals("activity-sensitivity: 5\n# /afkw, AFK Warden\n", StartTest.read(target.resolve("config.yml")));
        assertEquals("status: \"afkwarden status NombreDelJugador %afkwarden_afk%\"\n",
                StartTest.read(target.resolve("messages_es.yml")));
    }

    @Test
    void predecessorJarIsKnownByPermissionAndAlias() {
        // The predecessor is recognised when the antiafk.bypass permission and an aliases list on
        // the antiafk command holding AAFK are both present. Another permission alone, or aliases
        // given as the plain string afk, is refused.
        Map<String, Map<String, Object>> commands = new HashMap<>();
        commands.put("antiafk", Collections.<String, Object>singletonMap("aliases", Arrays.asList("x", "AAFK")));
        assertTrue(LegacyMigration.isPredecessor(Arrays.asList("antiafk.bypass"), commands));
        assertFalse(LegacyMigration.isPredecessor(Arrays.asList("antiafk.admin"), commands));
        commands.put("antiafk", Collections.<String, Object>singletonMap("aliases", "afk"));
        assertFalse(LegacyMigration.isPredecessor(Arrays.asList("antiafk.bypass"), commands));
    }

    @Test
    void worldsRewriteTakesBlockAndFlowListsAndRefusesOtherShapes() {
        // This block replaces the whole old entry in every case below.
        List<String> block = Arrays.asList("worlds:", "  list: [a]");
        // The given header comment, the exempt-worlds key, its nested comment and its list items
        // are all removed. The block goes in their place, between x and y.
        assertEquals("x: 1\nworlds:\n  list: [a]\ny: 2\n", WorldsMigration.migrate(
                "x: 1\n# World names, e.g. [lobby, afk_world].\nexempt-worlds:\n  # one\n  - a\ny: 2\n",
                "exempt-worlds", "# World names, e.g. [lobby, afk_world].", block));
        // A one-line flow list is also taken. The inserted block uses the input's \r\n endings,
        // and the missing final newline stays missing.
        assertEquals("worlds:\r\n  list: [a]\r\nz: 3", WorldsMigration.migrate("exempt-worlds: [a]\r\nz: 3",
                "exempt-worlds", null, block));
        // A null result means refused: a nested map, a flow list spread over two lines, the key
        // given twice, or a worlds key already present.
        assertNull(WorldsMigration.migrate("exempt-worlds:\n  nested: a\n", "exempt-worlds", null, block));
        assertNull(WorldsMigration.migrate("exempt-worlds: [a,\n  b]\n", "exempt-worlds", null, block));
        assertNull(WorldsMigration.migrate("exempt-worlds: []\nexempt-worlds: []\n", "exempt-worlds", null, block));
        assertNull(WorldsMigration.migrate("worlds:\nexempt-worlds: []\n", "exempt-worlds", null, block));
        // Every name is double-quoted, with inner quotes and backslashes escaped.
        assertEquals("  list: [\"a\\\"b\", \"c\\\\\"]", WorldsMigration.listLine(Arrays.asList("a\"b", "c\\")));
    }

    @Test
    void configTextRewritesKeepLineEndingsAndRefuseDoubles() {
        // update-check: false, including its trailing comment, becomes an updates block with check
        // false and download true. UPDATES_HEADER sits above it, and everything is joined with the
        // input's \r\n.
        String updates = ConfigText.withUpdatesBlock("a: 1\r\nupdate-check: false # old\r\n");
        assertEquals("a: 1\r\n" + String.join("\r\n", ConfigText.UPDATES_HEADER)
                + "\r\nupdates:\r\n  check: false\r\n  download: true\r\n", updates);
        // Refused when update-check appears twice or an updates block already exists.
        assertNull(ConfigText.withUpdatesBlock("update-check: true\nupdate-check: false\n"));
        assertNull(ConfigText.withUpdatesBlock("updates:\n  check: true\nupdate-check: true\n"));

        // Only the key's value changes. It is quoted and escaped, and its own trailing comment is
        // dropped, while the comment on the license line and the sibling keys stay.
        assertEquals("license: # mine\n  key: \"k\\\"1\"\n  other: 1\n",
                ConfigText.withLicenseKey("license: # mine\n  key: old # note\n  other: 1\n", "k\"1"));
        // A license section without a key gets the key line directly under its header.
        assertEquals("license:\n  key: \"k\"\nnext: 1\n", ConfigText.withLicenseKey("license:\nnext: 1\n", "k"));
        // With no license section, one is appended after a blank line, and the unterminated last
        // line gets its newline first.
        assertEquals("a: 1\n\nlicense:\n  key: \"k\"\n", ConfigText.withLicenseKey("a: 1", "k"));

        // Collects the names of the keys copied in from the bundled text.
        List<String> added = new ArrayList<>();
        String bundled = "# b\nbanner: true\n\n# t\ntelemetry:\n  enabled: true\n\n  stray: 1\n";
        // banner already exists and license is not in the bundled text, so only telemetry is
        // added, together with its comment. Its section ends at the blank line, so stray is not
        // carried.
        assertEquals("banner: false\n\n# t\ntelemetry:\n  enabled: true\n", ConfigText.withMissingSettings(
                "banner: false", bundled, Arrays.asList("banner", "telemetry", "license"), added));
        assertEquals(Arrays.asList("telemetry"), added);
    }

    @Test
    void sameApartFromComparesEveryOtherKey() throws Exception {
        YamlConfiguration a = new YamlConfiguration();
        a.loadFromString("x: 1\nexempt-worlds: [a]\ns:\n  t: 2\n");
        YamlConfiguration b = new YamlConfiguration();
        b.loadFromString("x: 1\nworlds:\n  list: [a]\ns:\n  t: 2\n");
        assertTrue(AFKWarden.sameApartFrom(a, b, "exempt-worlds", "worlds"));
        // s changes from a section to a number, so the configs differ.
        b.loadFromString("x: 1\nworlds:\n  list: [a]\ns: 2\n");
        assertFalse(AFKWarden.sameApartFrom(a, b, "exempt-worlds", "worlds"));
        // x differs, which is enough even though worlds changed shape.
        b.loadFromString("x: 2\nworlds: {}\ns:\n  t: 2\n");
        assertFalse(AFKWarden.sameApartFrom(a, b, "exempt-worlds", "worlds"));
    }

    @Test
    void licenseFolderMovesTheFilesAndKeepsTheKey(@TempDir Path dir) throws Exception {
        File data = dir.resolve("plugins/AFKWarden").toFile();
        file(data.toPath().resolve("install.properties"), "install-id=1\n");
        file(data.toPath().resolve("license.json"), "{}");
        // The named files move from the data folder to the home: install.properties arrives with
        // its content, and license.json is gone from the data folder. A README is written in the
        // .coolapps folder.
        File home = LicenseFolder.prepare(data, "afkwarden", LOG, "install.properties", "license.json");
        assertEquals(dir.resolve(".coolapps/afkwarden").toFile().getAbsoluteFile(), home);
        assertEquals("install-id=1\n", StartTest.read(home.toPath().resolve("install.properties")));
        assertFalse(new File(data, "license.json").exists());
        assertTrue(new File(home.getParentFile(), LicenseFolder.README).isFile());

        // The key is saved trimmed, and saveKey returns true.
        assertTrue(LicenseFolder.saveKey(home, " k1 ", "config.yml"));
        assertEquals("k1", LicenseFolder.savedKey(home));
        // An empty key is saved and read back as empty.
        assertTrue(LicenseFolder.saveKey(home, "", "config.yml"));
        assertEquals("", LicenseFolder.savedKey(home));
        // Outside .coolapps nothing is kept or read.
        assertTrue(LicenseFolder.saveKey(data, "k2", "config.yml"));
        assertEquals("", LicenseFolder.savedKey(data));
    }
}
