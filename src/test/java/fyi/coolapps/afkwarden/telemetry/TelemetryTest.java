/*
 * Covers telemetry from end to end and in parts. One test starts the plug-in through StandInServer
 * with a build-info file that points telemetryUrl at a WebStandIn, drives joins from the console
 * and reads the posted JSON. The other tests check PlayersSeen's 24-hour window, the field names
 * and types TelemetryPayload writes, and how TelemetryReporter schedules, announces and survives a
 * failing transport.
 */
package fyi.coolapps.afkwarden.telemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fyi.coolapps.afkwarden.util.Http;
import fyi.coolapps.afkwarden.util.Json;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.WebStandIn;

class TelemetryTest {

    @Test
    void pluginReportsItsFactsToTheReceiver(@TempDir Path dir) throws Exception {
        WebStandIn web = WebStandIn.start(0, null);
        // The update check of the same start goes to the stand-in too, which lists no versions.
        String api = System.setProperty("afkwarden.updates.api", "http://127.0.0.1:" + web.port());
        File build = dir.resolve("build").toFile();
        build.mkdirs();
        // The build folder's properties give the version the payload must report and send
        // telemetry to this server's /telemetry path.
        Files.write(new File(build, "build-info.properties").toPath(), ("version=7.7.7\nmodrinthProject=afkwarden\n"
                + "telemetryUrl=http://127.0.0.1:" + web.port() + "/telemetry\n").getBytes(StandardCharsets.UTF_8));
        File folder = dir.resolve("server").toFile();
        // With these two hooks present, the expected flags are luckperms true, essentials false
        // and placeholderapi true.
        Set<String> hooks = new HashSet<>(Arrays.asList("LuckPerms", "PlaceholderAPI"));
        StandInServer server = StandInServer.start(folder, hooks, build, new File("target/classes"));
        try {
            // The first start in a new folder prints a notice telling how to switch telemetry off.
            assertTrue(server.lines().stream().anyMatch(l -> l.contains("[AFKWarden] ") && l.contains("telemetry.enabled: false")));
            server.console("join Alice");
            server.console("join Bob");
            // Bob's quit leaves one player online, while both joins count toward players24h, hence
            // 1 and 2 below.
            server.console("quit Bob");
            // Polls for at most 100 × 200 ms, about 20 seconds, until the first report arrives.
            for (int i = 0; i < 100 && web.bodies().isEmpty(); i++) {
                Thread.sleep(200);
            }
            Map<String, Object> body = Json.parseObject(web.bodies().get(0));
            // Json parses whole numbers as Long, so the counts are compared as 1L and 2L.
            assertEquals(Arrays.asList("7.7.7", 1L, 2L, "free", true, false, true), Arrays.asList(body.get("pluginVersion"),
                    body.get("playersOnline"), body.get("players24h"), body.get("licenseTier"), body.get("luckperms"),
                    body.get("essentials"), body.get("placeholderapi")));
            server.stop();
            // Restarting in the same folder checks that the notice appears only on the first
            // start; the finally block stops this second server.
            server = StandInServer.start(folder, hooks, build, new File("target/classes"));
            assertFalse(server.lines().stream().anyMatch(l -> l.contains("telemetry.enabled: false")));
        } finally {
            server.stop();
            web.stop();
            System.setProperty("afkwarden.updates.api", api);
        }
    }

    @Test
    void playersSeenCountsDifferentPlayersOfTheLast24Hours() {
        PlayersSeen seen = new PlayersSeen();
        UUID a = UUID.randomUUID();
        long t = 1_000_000_000L;
        seen.joined(a, t);
        // The second player joins an hour (3,600,000 ms) after the first.
        seen.joined(UUID.randomUUID(), t + 3_600_000L);
        // Alice joins again a minute later, so her window is measured from this later join.
        seen.joined(a, t + 60_000L);
        // One millisecond before the window closes on Alice's latest join, both players count.
        assertEquals(2, seen.count(t + 60_000L + PlayersSeen.WINDOW_MILLIS - 1));
        // At exactly WINDOW_MILLIS after that join Alice drops out, so the window excludes its own
        // edge.
        assertEquals(1, seen.count(t + 60_000L + PlayersSeen.WINDOW_MILLIS));
        // By the same rule the other player drops out one window after their join.
        assertEquals(0, seen.count(t + 3_600_000L + PlayersSeen.WINDOW_MILLIS));
    }

    @Test
    void payloadHoldsEveryFact() {
        // Parsed trees are compared, so key order does not matter but every name, value and JSON
        // type does. The uptime of 5,000,000,000 is beyond int range and checks that it is written
        // in full, and the null licenseKeyId must appear as JSON null.
        TelemetryPayload.Facts f = new TelemetryPayload.Facts();
        f.id = "i"; f.pluginVersion = "1.0.0"; f.serverSoftware = "Paper"; f.minecraftVersion = "1.20.4";
        f.javaVersion = "17"; f.osName = "Linux"; f.osArch = "amd64"; f.serverPort = 25565;
        f.playersOnline = 2; f.playersMax = 20; f.players24h = 3; f.language = "en"; f.licenseTier = "free";
        f.licenseProvider = "none"; f.licenseKeyId = null; f.uptimeMinutes = 5_000_000_000L; f.ranks = 4;
        f.ranksActive = 1; f.luckperms = true; f.essentials = false; f.placeholderapi = true;
        assertEquals(Json.parse("{\"id\":\"i\",\"pluginVersion\":\"1.0.0\",\"serverSoftware\":\"Paper\","
                + "\"minecraftVersion\":\"1.20.4\",\"javaVersion\":\"17\",\"osName\":\"Linux\",\"osArch\":\"amd64\","
                + "\"serverPort\":25565,\"playersOnline\":2,\"playersMax\":20,\"players24h\":3,\"language\":\"en\","
                + "\"licenseTier\":\"free\",\"licenseProvider\":\"none\",\"licenseKeyId\":null,"
                + "\"uptimeMinutes\":5000000000,\"ranks\":4,\"ranksActive\":1,\"luckperms\":true,"
                + "\"essentials\":false,\"placeholderapi\":true}"), Json.parse(TelemetryPayload.json(f)));
    }

    @Test
    void reporterSendsOnlyWhenEnabledWithAUrlAndSurvivesFailures() throws Exception {
        ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1);
        // Cancelled tasks leave the queue, so the queue size shows whether a report is scheduled.
        worker.setRemoveOnCancelPolicy(true);
        List<String> notices = new ArrayList<>();
        List<String> log = new ArrayList<>();
        List<String> sent = new ArrayList<>();
        boolean[] fail = {true};
        Http.Transport http = (method, url, headers, body) -> {
            // The transport fails until fail[0] is cleared.
            if (fail[0]) throw new Http.Failure("ConnectException", null);
            sent.add(method + " " + url + " " + headers.get("User-Agent") + " " + body);
            return new Http.Response(204, "");
        };
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        try {
            // With an empty URL, enabling schedules nothing and prints no notice.
            TelemetryReporter none = new TelemetryReporter(worker, http, "", "UA", TelemetryPayload.Facts::new,
                    notices::add, () -> 0L, logger);
            none.setEnabled(true);
            assertEquals(0, worker.getQueue().size());
            assertTrue(notices.isEmpty());

            TelemetryReporter r = new TelemetryReporter(worker, http, "http://127.0.0.1:9/t", "UA",
                    TelemetryPayload.Facts::new, notices::add, () -> 0L, logger);
            r.setEnabled(true);
            // A second enable is ignored: still one scheduled task and one notice.
            r.setEnabled(true);
            assertEquals(1, worker.getQueue().size());
            assertEquals(1, notices.size());
            assertTrue(notices.get(0).contains("telemetry.enabled: false"), notices.get(0));
            // Disabling cancels the scheduled task.
            r.setEnabled(false);
            assertEquals(0, worker.getQueue().size());

            // A failing send logs one message and does not throw.
            r.send();
            assertEquals(1, log.size());
            assertTrue(sent.isEmpty());
            fail[0] = false;
            r.send();
            assertEquals(1, sent.size());
            // Facts::new leaves every field unset, so the body opens with a null id; the method,
            // URL and User-Agent come from the constructor.
            assertTrue(sent.get(0).startsWith("POST http://127.0.0.1:9/t UA {\"id\":null,"), sent.get(0));
        } finally {
            worker.shutdownNow();
        }
    }
}
