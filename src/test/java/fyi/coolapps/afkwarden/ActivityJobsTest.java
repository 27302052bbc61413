/*
 * Runs the plugin inside StandInServer once for the whole class and checks, in real time, the
 * console and player lines it produces. start rewrites the bundled config.yml for short timers and
 * test settings, starts the server with three named plugins present, and joins twelve players. It
 * then sets groups, game modes, a permission, a world, a boat and a chat line, and 7 s after the
 * joins steers one player and relogs another. Tests read the shared server log through at, which
 * waits for a line matching a text, and through none, which checks that no line matches. The order
 * annotations matter: later tests rely on time having passed, and the last one stops the server.
 */
package fyi.coolapps.afkwarden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * The activity jobs as the stand-in server runs them, in real seconds: one server start, every
 * player joins at once, each job watches its own players (afk-after 10, kick-after 13, warning 2 s
 * before; vip never kicked, staff bypass ignored on Free). The tests run in order; the last stops.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActivityJobsTest {

    /**
     * Static, so one directory serves the whole class and holds the server's plugins folder.
     */
    @TempDir
    static Path dir;
    private static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), StandardCharsets.UTF_8);
        // Pairs of from and to texts, applied in turn. String.replace changes every occurrence and
        // does nothing when the from text is absent, so each pair depends on the exact wording of
        // config.yml.
        String[] fromTo = {"afk-after: 300", "afk-after: 10", "kick-after: 1200", "kick-after: 13",
            "warn-before-kick: 60", "warn-before-kick: 2", "count-commands-as-activity: false",
            "count-commands-as-activity: true", "exempt-gamemodes: []", "exempt-gamemodes: [CREATIVE]",
            "  list: []", "  list: ['afk_*']", "commands-on-kick: []", "commands-on-kick: ['say bye %player%']",
            "ranks: {}", "ranks:\n  vip:\n    kick-after: 0\n  staff:\n    bypass: true",
            "  enabled: true", "  enabled: false", "  check: true", "  check: false", "  download: true", "  download: false"};
        for (int i = 0; i < fromTo.length; i += 2) {
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        File file = dir.resolve("plugins/AFKWarden/config.yml").toFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        server = StandInServer.start(dir.toFile(), new HashSet<>(Arrays.asList("Essentials", "LuckPerms", "PlaceholderAPI")),
                new File("target/classes"));

        // t0 marks the joins. The later sleep is measured from it, so the 7 s step does not drift
        // by however long the setup commands take.
        long t0 = System.currentTimeMillis();
        for (String name : "Ann Ben Cat Dan Eve Fay Gil Hal Ivy Jon Kim Rex".split(" ")) {
            server.console("join " + name);
        }
        // Groups given after the join reach the tracked states through the LuckPerms invalidation.
        for (String name : "Ben Cat Dan Eve Fay Jon".split(" ")) {
            server.console("group " + name + " vip 10");
        }
        server.console("group Kim staff 20");
        // Gil, Hal and Ivy are the three players checked in order 4 never to be marked AFK.
        server.console("gamemode Gil creative");
        server.console("perm Hal afkwarden.bypass");
        server.console("world Ivy afk_pool");
        server.console("boat Fay on");
        server.console("chat Cat hello");
        // At 7 s: steering (counted, Fay would be AFK at 17 s) and a relog (reset, Rex at 17 s), both
        // well after Ann's kick at 13 s.
        Thread.sleep(Math.max(0, t0 + 7000 - System.currentTimeMillis()));
        server.console("look Fay 120 0");
        server.console("quit Rex");
        server.console("join Rex");
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /* Text as a regex with colour codes allowed after each character. */
    private static String regex(String text) {
        StringBuilder regex = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Characters other than letters and digits are escaped with a backslash, and any
            // number of § colour codes may follow each character, so a message still matches with
            // codes inside it.
            regex.append(Character.isLetterOrDigit(c) ? "" : "\\").append(c).append("(\u00a7.)*");
        }
        return regex.toString();
    }

    /* The index of the first line from `from` that holds `text`, waiting for it. */
    private static int at(int from, String text) {
        String regex = regex(text);
        // await blocks for up to 20 s until a line from index from matches. The scan below then
        // finds that line's index; it has no upper bound, so it relies on await having seen the
        // match.
        server.await(from, regex, 20000);
        List<String> lines = server.lines();
        Pattern pattern = Pattern.compile(regex);
        for (int i = from; ; i++) {
            if (pattern.matcher(lines.get(i)).find()) {
                return i;
            }
        }
    }

    private static void none(int from, String text) {
        Pattern pattern = Pattern.compile(regex(text));
        List<String> lines = server.lines();
        for (String line : lines.subList(from, lines.size())) {
            // The line itself is the failure message, so a failure report shows which line
            // matched.
            assertTrue(!pattern.matcher(line).find(), line);
        }
    }

    private static String papi(String name, String text) {
        // The mark is the log position before the command, so the answer is looked for only in new
        // lines.
        int mark = server.mark();
        server.console("papi " + name + " " + text);
        // Strips everything up to and including the [papi] prefix, leaving just the expanded text.
        return server.await(mark, "\\[papi\\] ", 5000).replaceAll(".*\\[papi\\] ", "");
    }

    @Test
    @Order(1)
    void idlePlayerIsMarkedAfkWithTitleAndBroadcast() {
        // Ann has no group, exemption or activity, so she is marked at afk-after, 10 s.
        at(0, "[to Ann] [AFK Warden] You are now AFK.");
        at(0, "[title to Ann] You are AFK | Move to come back");
        at(0, "[to Ben] [AFK Warden] Ann is now AFK.");
        at(0, "INFO]: [AFK Warden] Ann is now AFK.");
    }

    @Test
    @Order(2)
    void warningThenCommandsOnKickThenKick() {
        // Each search starts at the previous match, which proves the order: warning, then the kick
        // command, then the kick.
        int warn = at(0, "[to Ann] [AFK Warden] You will be kicked for being idle in 2s.");
        int command = at(warn, "[Server] bye Ann");
        at(command, "Ann was kicked: You were kicked for being idle for 1");
    }

    @Test
    @Order(3)
    void viewChatCommandAndClickBringPlayersBackButBoatSteeringAndRepeatsDoNot() throws Exception {
        for (String name : "Ben Cat Dan Eve".split(" ")) {
            at(0, "[to " + name + "] [AFK Warden] You are now AFK.");
        }
        int mark = server.mark();
        server.console("look Ben 20 0");
        at(mark, "[to Ben] [AFK Warden] You are no longer AFK.");
        at(mark, "[to Cat] [AFK Warden] Ben is no longer AFK.");
        server.console("chat Cat hello");
        Thread.sleep(1500);
        // Cat's second "hello" repeats her earlier line, so she stays AFK.
        assertEquals("true", papi("Cat", "%afkwarden_afk%"));
        server.console("chat Cat back");
        server.console("as Dan say hi");
        // The differing chat line, the command and the click each bring their player back.
        server.console("click Eve 3");
        for (String name : "Cat Dan Eve".split(" ")) {
            at(mark, "[to " + name + "] [AFK Warden] You are no longer AFK.");
        }
        // Steered at 7 s, yet marked with the others, before Ann's kick.
        assertTrue(at(0, "[to Fay] [AFK Warden] You are now AFK.") < at(0, "Ann was kicked"));
    }

    @Test
    @Order(4)
    void exemptPlayersAreNeverMarkedAndBecomingExemptDropsTheMarkSilently() throws Exception {
        at(0, "[to Jon] [AFK Warden] You are now AFK.");
        int mark = server.mark();
        // Switching Jon to CREATIVE makes him exempt. The checks below show that this drops his
        // mark with no back message.
        server.console("gamemode Jon creative");
        Thread.sleep(1500);
        assertEquals("false", papi("Jon", "%afkwarden_afk%"));
        none(mark, "[to Jon] [AFK Warden] You are no longer AFK.");
        none(mark, "[AFK Warden] Jon is no longer AFK.");
        for (String name : "Gil Hal Ivy".split(" ")) {
            none(0, "[to " + name + "] [AFK Warden] You are now AFK.");
        }
    }

    @Test
    @Order(5)
    void relogKeepsTheIdleClockButAKickStartsAfresh() {
        // Relogged at 7 s, marked at 10 s: with a reset clock it would be 17 s.
        assertTrue(at(0, "[to Rex] [AFK Warden] You are now AFK.") < at(0, "Ann was kicked"));
        at(0, "Ann was kicked");
        server.console("join Ann");
        // After a kick, the relog starts with an idle time of 0 instead of carrying the clock
        // over.
        assertEquals("0", papi("Ann", "%afkwarden_idle_seconds%"));
    }

    @Test
    @Order(6)
    void placeholdersAnswerAndUnknownOnesStayAsTyped() {
        at(0, "[to Fay] [AFK Warden] You are now AFK.");
        String answer = papi("Fay", "%afkwarden_afk% %afkwarden_idle_seconds% %afkwarden_rank% %afkwarden_afk_count% %afkwarden_nope%");
        // [1-9]\d+ requires at least 10 idle seconds, the count must be at least 1, and the
        // unknown placeholder comes back as typed.
        assertTrue(answer.matches("true [1-9]\\d+ vip [1-9]\\d* %afkwarden_nope%"), answer);
    }

    @Test
    @Order(7)
    void essentialsMirrorsTheMarkAndTheSettingsAreWarnedAtHookTime() {
        // Both lines are written when the hook is made and report settings that conflict with the
        // plugin's own marking.
        at(0, "[AFKWarden] Essentials auto-afk is 300; set auto-afk: -1");
        at(0, "[AFKWarden] Essentials cancel-afk-on-move is true");
        at(0, "[Essentials] Ann is now AFK (cause UNKNOWN)");
        at(0, "[Essentials] Ben is no longer AFK (cause ACTIVITY)");
    }

    @Test
    @Order(8)
    void luckPermsRanksApplyAndFreeKeepsOnlyTheFirst() {
        // staff is the second rank entry, so on Free it is listed as ignored.
        at(0, "ignored: staff. Players in the ignored ranks get the global settings.");
        // staff (ignored) gets the global timers; vip (first entry, kick-after 0) is never warned.
        at(0, "[to Kim] [AFK Warden] You are now AFK.");
        at(0, "Kim was kicked: ");
        none(0, "[to Ben] [AFK Warden] You will be kicked");
        assertEquals("vip", papi("Ben", "%afkwarden_rank%"));
    }

    @Test
    @Order(9)
    void stopMarksAfkPlayersBackSilentlyAndClearsEssentials() {
        at(0, "[to Fay] [AFK Warden] You are now AFK.");
        int mark = server.mark();
        // Lines written during shutdown are read from the mark taken just before the stop.
        server.stop();
        at(mark, "[Essentials] Fay is no longer AFK (cause ACTIVITY)");
        none(mark, "Fay is no longer AFK.");
        none(mark, "You are no longer AFK.");
    }
}
