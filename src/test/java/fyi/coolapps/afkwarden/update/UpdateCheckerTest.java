/*
 * Covers update checking from end to end and in parts. The first test serves a jar versioned
 * 99.0.0 from a WebStandIn and checks three things on a running plug-in: it announces the release,
 * copies the jar into plugins/update, and tells only the operator who joins. The remaining tests
 * check numeric version comparison, then drive UpdateChecker with an in-memory transport and
 * fetcher. Only a newer release-type version is announced, only its primary file is fetched, and a
 * download is written only when its SHA-512 matches.
 */
package fyi.coolapps.afkwarden.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fyi.coolapps.afkwarden.util.Hashing;
import fyi.coolapps.afkwarden.util.Http;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.WebStandIn;

class UpdateCheckerTest {

    @Test
    void pluginAnnouncesAndDownloadsANewerRelease(@TempDir Path dir) throws Exception {
        File jars = dir.resolve("jars").toFile();
        jars.mkdirs();
        File jar = new File(jars, "AFKWarden-99.0.0.jar");
        // The jar holds only a plugin.yml whose version is newer than any build under test.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("plugin.yml"));
            zip.write("name: AFKWarden\nversion: 99.0.0\n".getBytes(StandardCharsets.UTF_8));
        }
        WebStandIn web = WebStandIn.start(0, jars);
        String api = System.setProperty("afkwarden.updates.api", "http://127.0.0.1:" + web.port());
        File folder = dir.resolve("server").toFile();
        StandInServer server = StandInServer.start(folder, Collections.<String>emptySet(), new File("target/classes"));
        try {
            String url = "http://127.0.0.1:" + web.port() + "/files/AFKWarden-99.0.0.jar";
            // Waits up to 20000 for the announcement carrying the download URL, searching the
            // output from its start.
            server.await(0, "\\[AFKWarden\\] AFK Warden 99\\.0\\.0 is available .*" + Pattern.quote(url), 20000);
            server.await(0, "\\[AFKWarden\\] AFK Warden 99\\.0\\.0 was downloaded", 5000);
            // Run from a class folder, the plug-in's file name is that of the folder.
            File update = new File(folder, "plugins/update");
            // The update folder holds exactly one file.
            assertEquals("[classes]", Arrays.toString(update.list()));
            // The file in the update folder has the same bytes as the served jar.
            assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(new File(update, "classes").toPath()));
            server.console("op Alice");
            // Only the lines after this mark are searched, so the joins' messages are told apart
            // from the startup output.
            int mark = server.mark();
            server.console("join Alice");
            server.console("join Bob");
            server.await(mark, "\\[to Alice\\] .*99\\.0\\.0", 5000);
            // Bob is not an operator and must not be told about the update.
            assertFalse(server.lines().subList(mark, server.mark()).stream()
                    .anyMatch(l -> l.contains("[to Bob]") && l.contains("99.0.0")));
        } finally {
            server.stop();
            web.stop();
            System.setProperty("afkwarden.updates.api", api);
        }
    }

    @Test
    void versionsCompareByTheirNumbers() {
        assertTrue(UpdateChecker.compareVersions("1.10.0", "1.9.2") > 0);
        assertTrue(UpdateChecker.compareVersions("1.0.9", "1.0.10") < 0);
        // A leading "v" is ignored, and 2 beats 1.99.99 on the first number.
        assertTrue(UpdateChecker.compareVersions("v2.0", "1.99.99") > 0);
        // A plain release ranks above a SNAPSHOT of the same numbers.
        assertTrue(UpdateChecker.compareVersions("1.2.0", "1.2.0-SNAPSHOT") > 0);
        // Leading zeros, missing trailing zeros and "+build" suffixes do not change the result.
        assertEquals(0, UpdateChecker.compareVersions("1.2", "1.02.0+build.7"));
    }

    @Test
    void onlyANewerReleaseIsAnnouncedAndOnlyAMatchingJarIsWritten(@TempDir Path dir) throws Exception {
        byte[] jar = "the real jar".getBytes(StandardCharsets.UTF_8);
        String sha = Hashing.hex(MessageDigest.getInstance("SHA-512").digest(jar));
        // The listing holds a 3.0.0 beta, which is never announced, then release 1.10.0 with a
        // plain file and a primary file carrying the hash, then 1.9.0.
        String answer = "[{\"version_number\":\"3.0.0\",\"version_type\":\"beta\",\"files\":[{\"url\":\"u3\"}]},"
                + "{\"version_number\":\"1.10.0\",\"version_type\":\"release\",\"files\":[{\"url\":\"x\"},"
                + "{\"url\":\"u110\",\"primary\":true,\"hashes\":{\"sha512\":\"" + sha + "\"}}]},"
                + "{\"version_number\":\"1.9.0\",\"version_type\":\"release\",\"files\":[{\"url\":\"u19\"}]}]";
        List<String> asked = new ArrayList<>();
        List<String> log = new ArrayList<>();
        List<String> announced = new ArrayList<>();
        boolean[] down = {false};
        Http.Transport http = (method, url, headers, body) -> {
            asked.add(method + " " + url);
            if (down[0]) throw new Http.Failure("ConnectException", null);
            return new Http.Response(200, answer);
        };
        // Holding the bytes in an array lets the test change what is served between checks.
        byte[][] served = {"a wrong file".getBytes(StandardCharsets.UTF_8)};
        List<String> fetched = new ArrayList<>();
        File target = dir.resolve("update").resolve("AFKWarden.jar").toFile();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getLevel() + " " + r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });

        // Running 1.10.0 already, nothing is announced: the newer 3.0.0 is a beta and 1.10.0 is
        // not newer.
        UpdateChecker older = new UpdateChecker(null, http, "http://127.0.0.1:9/", "afkwarden", "1.10.0", "UA",
                r -> announced.add(r.version), logger);
        older.setDownload(true, url -> { fetched.add(url); return served[0]; }, target);
        older.check();
        // The trailing slash of the base URL does not double in the request path.
        assertEquals("GET http://127.0.0.1:9/v2/project/afkwarden/version", asked.get(0));
        assertTrue(announced.isEmpty() && fetched.isEmpty() && log.isEmpty());
        assertNull(older.newer());

        UpdateChecker c = new UpdateChecker(null, http, "http://127.0.0.1:9", "afkwarden", "1.9.2", "UA",
                r -> announced.add(r.version + " " + r.url), logger);
        c.setDownload(false, url -> { fetched.add(url); return served[0]; }, target);
        c.check();
        // The announced URL is that of the primary file, not the first file listed.
        assertEquals("[1.10.0 u110]", announced.toString());
        assertEquals("1.10.0", c.newer().version);
        assertTrue(fetched.isEmpty());

        c.setDownload(true, url -> { fetched.add(url); return served[0]; }, target);
        c.check();
        assertEquals("[u110]", fetched.toString());
        // A hash mismatch writes nothing and does not even create the update folder.
        assertFalse(target.getParentFile().exists());
        assertTrue(log.get(0).startsWith("WARNING") && log.get(0).contains("SHA-512"), log.toString());

        served[0] = jar;
        c.check();
        assertArrayEquals(jar, Files.readAllBytes(target.toPath()));
        // After a good download the folder holds only the jar, with no other file left behind.
        assertEquals(1, target.getParentFile().list().length);
        // A second check after a completed download does not fetch again.
        c.check();
        down[0] = true;
        c.check();
        assertEquals(2, fetched.size());
        // The same version is announced only once across all the checks.
        assertEquals(1, announced.size());
        assertEquals(3, log.size());
    }
}
