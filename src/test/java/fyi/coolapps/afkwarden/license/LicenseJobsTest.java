/*
 * One server serves the whole class. It starts in BeforeAll with the bundled config holding a
 * random store-shaped key and with a hand-written license.json that claims Pro under a MAC of
 * zeros. The tests run in @Order and share the server and the config file, each depending on the
 * state the previous one left. The startup distrusts the cache and refuses the key, then
 * deactivate empties the key, license shows Free, activations are refused without touching the
 * config, and reload checks a changed key. run takes a log mark first, so each await only sees
 * lines that came after its command.
 */
package fyi.coolapps.afkwarden.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.UUID;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** The license jobs on one stand-in server, in order. The build has no store ids and no signing key: every key is refused. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LicenseJobsTest {

    /**
     * Random on every run, so no store could know it.
     */
    static final String KEY = "AWPRO-" + UUID.randomUUID();
    /** Colour codes between the words of a message. */
    static final String C = "(§.)*";

    /**
     * Static, so the folder is created once for all tests in the class.
     */
    @TempDir
    static Path folder;
    static Path config;
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        config = folder.resolve("plugins/AFKWarden/config.yml");
        Files.createDirectories(config.getParent());
        // The bundled default config is used with its empty key filled in.
        edit(Paths.get("src/main/resources/config.yml"), config, KEY);
        // Edited by hand: claims Pro for the configured key, under a MAC nobody computed.
        Path cache = Files.createDirectories(folder.resolve(".coolapps/afkwarden")).resolve("license.json");
        long now = System.currentTimeMillis();
        // Uses the cache's field names. The first test expects the log to say this file is not
        // trusted.
        Files.write(cache, ("{\"v\":1,\"provider\":\"polar\",\"key_hash\":\"" + LicenseKeys.hash(KEY) + "\",\"tier\":\"pro\","
                + "\"status\":\"valid\",\"last_checked\":" + now + ",\"last_valid\":" + now + ",\"mac\":\""
                + String.join("", Collections.nCopies(64, "0")) + "\"}").getBytes(StandardCharsets.UTF_8));
        server = StandInServer.start(folder.toFile(), Collections.<String>emptySet(), new File("target/classes"));
    }

    @AfterAll
    static void stop() {
        // server stays null if the start threw, and then there is nothing to stop.
        if (server != null) server.stop();
    }

    /** Writes {@code from} to {@code to} with the empty license key replaced by {@code key}. */
    static void edit(Path from, Path to, String key) throws Exception {
        String text = new String(Files.readAllBytes(from), StandardCharsets.UTF_8);
        // Only the exact text key: "" is replaced, so the source must still hold an empty key.
        Files.write(to, text.replace("key: \"\"", "key: \"" + key + "\"").getBytes(StandardCharsets.UTF_8));
    }

    static void run(String command, String expected) {
        // The mark is taken before the command, so matching lines from earlier tests do not count.
        int mark = server.mark();
        server.console(command);
        server.await(mark, expected, 15000);
    }

    static String refused(String key) {
        // Quoted because the mask holds asterisks and the reason is in parentheses.
        return Pattern.quote("License key " + LicenseKeys.mask(key) + " was refused (not-configured)");
    }

    @Test
    @Order(1)
    void handEditedLicenseJsonIsNotTrusted() {
        server.await(0, "license.json is not trusted", 15000);
        server.await(0, refused(KEY), 15000);
        // No line reports the result of a previous check, so the forged cache was not used.
        assertFalse(server.lines().stream().anyMatch(l -> l.contains("the last check found")));
    }

    @Test
    @Order(2)
    void deactivateLeavesFreeAndEmptyKey() throws Exception {
        // Deactivation also writes the empty key back into config.yml.
        run("afkw license deactivate", "runs as Free");
        assertTrue(new String(Files.readAllBytes(config), StandardCharsets.UTF_8).contains("  key: \"\""));
        // C allows colour codes between the words, so the check ignores formatting.
        run("afkw license", "Edition: " + C + "Free" + C + ", status: " + C + "none");
    }

    @Test
    @Order(3)
    void licenseShowsFreeAndNoKey() {
        int mark = server.mark();
        server.console("afkw license");
        server.await(mark, "Edition: " + C + "Free", 15000);
        server.await(mark, "Key: " + C + "none", 15000);
    }

    @Test
    @Order(4)
    void refusedActivationsLeaveConfigUnchanged() throws Exception {
        byte[] before = Files.readAllBytes(config);
        // The three shapes are a store-shaped key, a signed-shaped key and unrecognised text. Each
        // gets its own reason.
        run("afkw license activate AWPRO-" + UUID.randomUUID(), "not accepted: " + C + "not-configured");
        run("afkw license activate AW1.x.y", "not accepted: " + C + "signed-not-configured");
        run("afkw license activate hello", "not an AFK Warden license key");
        // The config must be unchanged byte for byte after all three.
        assertArrayEquals(before, Files.readAllBytes(config));
    }

    @Test
    @Order(5)
    void reloadChecksAChangedKey() throws Exception {
        String key = "AWPRO-" + UUID.randomUUID();
        // This only works because deactivation left key: "" in the file.
        edit(config, config, key);
        run("afkw reload", refused(key));
        run("afkw license", "Key: " + C + Pattern.quote(LicenseKeys.mask(key)) + C + " \\(from config.yml\\)");
        // Neither raw key appears anywhere in the log, only masks.
        assertFalse(server.lines().stream().anyMatch(l -> l.contains(key) || l.contains(KEY)));
    }
}
