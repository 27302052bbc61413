/*
 * Unit-tests the rules directly, without a server. It covers Timeline.step fed with a PlayerState
 * and RankSettings at chosen times, the rotation ring and the click and chat de-duplication in
 * PlayerState, and ActivityTracker's memory across quits. It also covers the Placeholders values,
 * WorldRule matching, RankResolver, Messages.formatTime, and Settings loading with its fallbacks
 * and tier limit. Every step call overwrites the shared Verdict v, so each assertion reads the
 * outcome of the step just before it. Settings come from YAML strings, and their warnings are
 * counted by a logger that collects messages.
 */
package fyi.coolapps.afkwarden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fyi.coolapps.afkwarden.license.Tier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The first commit's pure rules the activity jobs rest on, and the tracker's quit memory. */
class RulesTest {

    /**
     * A base time well above zero, so offsets such as T0 + 10_000 read as milliseconds after the
     * start.
     */
    private static final long T0 = 1_000_000L;
    private final Timeline.Verdict v = new Timeline.Verdict();

    private void step(PlayerState s, RankSettings rank, float yaw, float pitch, boolean boat, boolean exempt, long now) {
        // Every call here uses 10 degrees as the rotation threshold.
        Timeline.step(s, rank, 10f, yaw, pitch, boat, exempt, now, v);
    }

    @Test
    void timelineMarksWarnsKicksThenHoldsTheKickGrace() {
        PlayerState s = new PlayerState(UUID.randomUUID(), T0, 0, 0);
        // The steps below show the timing: marked at 10 s, warned at 15 s, which is 5 s before the
        // kick, and kicked at 20 s.
        RankSettings rank = new RankSettings(null, 10, 20, 5, false);
        step(s, rank, 0, 0, false, false, T0 + 9_999);
        assertFalse(v.afk);
        step(s, rank, 0, 0, false, false, T0 + 10_000);
        assertTrue(v.afk && s.afk);
        step(s, rank, 0, 0, false, false, T0 + 14_999);
        // v.afk is true only on the step that marks; later steps report false while s.afk stays
        // set.
        assertFalse(v.afk || v.warn);
        step(s, rank, 0, 0, false, false, T0 + 15_000);
        assertTrue(v.warn);
        assertEquals(5, v.warnSeconds);
        step(s, rank, 0, 0, false, false, T0 + 19_999);
        assertFalse(v.kick);
        step(s, rank, 0, 0, false, false, T0 + 20_000);
        assertTrue(v.kick);
        assertEquals(20, v.idleSeconds);
        // Up to 24.999 s after the start the player is skipped while the kick is pending.
        step(s, rank, 0, 0, false, false, T0 + 24_999);
        assertTrue(v.skip);
        // Still online after the grace (another plugin cancelled the kick): a fresh idle clock.
        step(s, rank, 0, 0, false, false, T0 + 25_000);
        assertTrue(v.kickCancelled && !v.warn && !v.kick);
        assertEquals(T0 + 25_000, s.lastActivityMillis);

        PlayerState never = new PlayerState(UUID.randomUUID(), T0, 0, 0);
        // A kick-after of 0 means no kick, so even 999 s idle only marks.
        step(never, new RankSettings(null, 10, 0, 5, false), 0, 0, false, false, T0 + 999_000);
        assertTrue(v.afk && !v.warn && !v.kick);
    }

    @Test
    void aLateWarningStillGetsItsGraceCappedAtSixtySeconds() {
        // The 90 s warn-before-kick is longer than the 60 s cap on a late warning.
        RankSettings rank = new RankSettings(null, 10, 200, 90, false);
        // First sample already past kick-after (e.g. after a relog): mark and warn, no kick yet.
        PlayerState late = new PlayerState(UUID.randomUUID(), T0, 0, 0);
        // At 300 s, already past kick-after 200 s, the warning goes out with a 60 s grace, so the
        // kick comes at 360 s.
        step(late, rank, 0, 0, false, false, T0 + 300_000);
        assertTrue(v.afk && v.warn && !v.kick);
        assertEquals(60, v.warnSeconds);
        step(late, rank, 0, 0, false, false, T0 + 359_999);
        assertFalse(v.kick);
        step(late, rank, 0, 0, false, false, T0 + 360_000);
        assertTrue(v.kick);
        // On time, the warning names the whole lead, beyond the cap.
        PlayerState onTime = new PlayerState(UUID.randomUUID(), T0, 0, 0);
        // 110 s is kick-after 200 minus 90, so the warning is on time and names the full 90 s.
        step(onTime, rank, 0, 0, false, false, T0 + 110_000);
        assertEquals(90, v.warnSeconds);
    }

    @Test
    void exemptionDropsTheMarkSilentlyAndStopsTheClock() {
        PlayerState s = new PlayerState(UUID.randomUUID(), T0, 0, 0);
        RankSettings rank = new RankSettings(null, 10, 20, 5, false);
        step(s, rank, 0, 0, false, false, T0 + 10_000);
        assertTrue(s.afk);
        // Exempt while AFK: the mark is dropped but not announced.
        step(s, rank, 0, 0, false, true, T0 + 100_000);
        assertTrue(v.back && !v.announceBack && !s.afk);
        step(s, rank, 0, 0, false, true, T0 + 200_000);
        assertFalse(v.back || v.afk || v.warn || v.kick);
        // Not AFK 9.999 s after the last exempt step at 200 s, so each exempt step restarts the
        // clock.
        step(s, rank, 0, 0, false, false, T0 + 209_999);
        assertFalse(v.afk);
    }

    @Test
    void boatSteeringIsNotActivityButPitchAndPendingChatAre() {
        PlayerState s = new PlayerState(UUID.randomUUID(), T0, 0, 0);
        RankSettings rank = new RankSettings(null, 10, 0, 0, false);
        // In a boat, a yaw change alone, from 0 to 90, is not activity, so the player is still
        // marked at 10 s.
        step(s, rank, 90, 0, true, false, T0 + 10_000);
        assertTrue(v.afk);
        step(s, rank, 90, 30, true, false, T0 + 11_000);
        assertTrue(v.back && v.announceBack);

        step(s, rank, 90, 30, true, false, T0 + 30_000);
        assertTrue(v.afk);
        // Chat is stored as pending activity, and the next step takes it.
        assertTrue(s.acceptChat("hi", T0 + 30_500));
        step(s, rank, 90, 30, true, false, T0 + 31_000);
        assertTrue(v.back && v.announceBack);
        assertEquals(T0 + 31_000, s.lastActivityMillis);
        // The signal is used up: the same view and no new line leave the clock running.
        step(s, rank, 90, 30, true, false, T0 + 32_000);
        assertEquals(T0 + 31_000, s.lastActivityMillis);
    }

    @Test
    void rotationRingWrapsAndForgetsTheOldestAnchor() {
        PlayerState s = new PlayerState(UUID.randomUUID(), 0, 0, 0);
        // Both axes under the 10 degree threshold are not new; a full 10 on either one is.
        assertFalse(s.isNewRotation(9.9f, -9.9f, 10));
        assertTrue(s.isNewRotation(10, 0, 10));
        assertTrue(s.isNewRotation(0, 10, 10));
        // The start anchor plus five more fill the ring. The sixth anchor, 120, pushes out the
        // oldest, 0, so facing (0, 0) counts as new again.
        for (int yaw = 20; yaw <= 100; yaw += 20) s.anchor(yaw, 0);
        assertFalse(s.isNewRotation(0, 0, 10));
        s.anchor(120, 0);
        assertTrue(s.isNewRotation(0, 0, 10));

        PlayerState w = new PlayerState(UUID.randomUUID(), 0, 359, 0);
        // Yaw 359 is stored wrapped as -1, and 1 is then only 2 degrees away across the wrap,
        // under the threshold.
        assertEquals(-1f, w.lastAnchorYaw(), 0f);
        assertFalse(w.isNewRotation(1, 0, 10));
        // 540 gives -180, so wrapping lands in [-180, 180); -190 gives 170.
        assertEquals(-180f, PlayerState.wrapDegrees(540), 0f);
        assertEquals(170f, PlayerState.wrapDegrees(-190), 0f);
        assertEquals(20f, PlayerState.yawDistance(10, 350), 0.001f);
    }

    @Test
    void clicksCountOncePerSlotWindowAndChatRepeatsCountOnce() {
        PlayerState s = new PlayerState(UUID.randomUUID(), 0, 0, 0);
        // A click whose first argument is false is not counted and leaves pending activity at 0.
        assertFalse(s.acceptClick(false, 0, 1));
        assertEquals(0, s.pendingActivityMillis);
        assertTrue(s.acceptClick(true, 0, 2));
        // The same slot again is ignored. Slot 0 stays remembered through slots 1 to 5 and is
        // pushed out by slot 6, after which it counts again.
        assertFalse(s.acceptClick(true, 0, 3));
        for (int slot = 1; slot <= 5; slot++) assertTrue(s.acceptClick(true, slot, 4));
        assertFalse(s.acceptClick(true, 0, 5));
        assertTrue(s.acceptClick(true, 6, 6));
        assertTrue(s.acceptClick(true, 0, 7));
        assertEquals(7, s.pendingActivityMillis);

        assertTrue(s.acceptChat("hi", 10));
        // " hi " counts as a repeat of "hi", so pending activity keeps the time 10.
        assertFalse(s.acceptChat(" hi ", 11));
        assertEquals(10, s.pendingActivityMillis);
        assertTrue(s.acceptChat("yo", 12));
        // With a different line in between, "hi" counts again.
        assertTrue(s.acceptChat("hi", 13));
    }

    @Test
    void trackerCarriesTheIdleClockOverARelogUnlessKickDueOrExpired() {
        ActivityTracker t = new ActivityTracker();
        UUID a = UUID.randomUUID();
        // The sixth argument is the kick-after in milliseconds, with 0 meaning no kick, as the
        // cases below show.
        t.track(a, 0, 0, T0, 60_000, 20_000, "vip");
        t.quit(a, T0 + 5_000);
        assertNull(t.get(a));
        // Rejoining 25 s after the quit keeps the old clock and the resolved rank.
        PlayerState back = t.track(a, 0, 0, T0 + 30_000, 60_000, 20_000, null);
        assertEquals(T0, back.lastActivityMillis);
        assertTrue(back.rankResolved);
        // Idle 35 s at this quit: past kick-after 20 s, so the next join starts afresh.
        t.quit(a, T0 + 35_000);
        // Idle 35 s exceeds the 20 s kick-after, so this join's clock starts at 36 s.
        assertEquals(T0 + 36_000, t.track(a, 0, 0, T0 + 36_000, 60_000, 20_000, null).lastActivityMillis);
        // 0 means no kick, so any idle time carries over; a purged quit is forgotten.
        t.quit(a, T0 + 136_000);
        // With kick-after 0, the 100 s idle carries over to the rejoin.
        assertEquals(T0 + 36_000, t.track(a, 0, 0, T0 + 137_000, 60_000, 0, null).lastActivityMillis);
        t.quit(a, T0 + 140_000);
        // Purging at 200.001 s with a 60 s retention forgets the quit made at 140 s, which is
        // 60.001 s old.
        t.purgeQuits(T0 + 200_001, 60_000);
        assertEquals(T0 + 200_002, t.track(a, 0, 0, T0 + 200_002, 600_000, 0, null).lastActivityMillis);

        PlayerState b = t.track(UUID.randomUUID(), 0, 0, T0, 1, 0, "vip");
        b.afk = true;
        // afkCount counts the tracked states marked AFK; invalidateRank clears rankResolved on
        // that state.
        assertEquals(1, t.afkCount());
        t.invalidateRank(b.uuid);
        assertFalse(b.rankResolved);
    }

    @Test
    void placeholdersAnswerKnownParamsAndLeaveUnknownOnes() {
        ActivityTracker t = new ActivityTracker();
        PlayerState s = t.track(UUID.randomUUID(), 0, 0, T0, 1, 0, null);
        t.track(UUID.randomUUID(), 0, 0, T0, 1, 0, "vip").afk = true;
        // Parameter names match regardless of case. AFK_COUNT answers without a player, while afk
        // without a player gives an empty string.
        assertEquals("1", Placeholders.value(t, null, "AFK_COUNT", T0));
        assertEquals("", Placeholders.value(t, null, "afk", T0));
        assertNull(Placeholders.value(t, s, "nope", T0));
        assertEquals("false", Placeholders.value(t, s, "Afk", T0));
        // 1.999 s idle rounds down to 1, and a clock set in the future gives 0 rather than a
        // negative number.
        assertEquals("1", Placeholders.value(t, s, "idle_seconds", T0 + 1_999));
        assertEquals("0", Placeholders.value(t, s, "idle_seconds", T0 - 5_000));
        assertEquals("none", Placeholders.value(t, s, "rank", T0));
    }

    @Test
    void worldRuleModesAndGlobs() {
        // Entries are trimmed and matched regardless of case. my_afk_1 still applies, so a glob
        // must match the whole name; the empty entry blocks nothing.
        WorldRule except = new WorldRule(WorldRule.Mode.EXCEPT, Arrays.asList("afk_*", " Lobby ", ""));
        assertFalse(except.applies("AFK_pool"));
        assertFalse(except.applies("lobby"));
        assertTrue(except.applies("world"));
        assertTrue(except.applies("my_afk_1"));
        assertFalse(except.applies(null));
        WorldRule only = new WorldRule(WorldRule.Mode.ONLY, Arrays.asList("w.rld", "*_nether"));
        assertFalse(only.applies("world"));
        // The dot is literal, so w.rld matches only itself and not world.
        assertTrue(only.applies("w.rld"));
        assertTrue(only.applies("world_nether"));
        // An empty ONLY list applies nowhere, and an empty EXCEPT list applies everywhere.
        assertFalse(new WorldRule(WorldRule.Mode.ONLY, new ArrayList<String>()).applies("world"));
        assertTrue(new WorldRule(WorldRule.Mode.EXCEPT, new ArrayList<String>()).applies("world"));
        // Mode names are trimmed and read regardless of case, and whitelist is accepted as ONLY;
        // an unknown name gives null.
        assertEquals(WorldRule.Mode.EXCEPT, WorldRule.mode(" All_Except "));
        assertEquals(WorldRule.Mode.ONLY, WorldRule.mode("whitelist"));
        assertNull(WorldRule.mode("sometimes"));
    }

    @Test
    void rankResolverTakesTheHeaviestListedGroupAndTheFirstOnTies() {
        RankResolver r = new RankResolver(Arrays.asList("vip", "staff", "mod"));
        // default is not listed, so its weight does not matter. VIP matches vip regardless of case
        // even at weight -5. On the 10 to 10 tie, staff wins because it is listed before mod, and
        // the null group is ignored.
        r.offer("default", 100);
        assertNull(r.result());
        r.offer("VIP", -5);
        assertEquals("vip", r.result());
        r.offer("mod", 10);
        r.offer("staff", 10);
        r.offer(null, 50);
        assertEquals("staff", r.result());
    }

    @Test
    void formatTimeLeavesOutLeadingZeroUnits() {
        // 3725 s is 1 h 2 m 5 s. A zero middle unit stays (1h 0m 5s), leading zero units are left
        // out (1m 5s), and a negative time gives 0s.
        assertEquals("1h 2m 5s", Messages.formatTime(3725));
        assertEquals("1h 0m 5s", Messages.formatTime(3605));
        assertEquals("1m 5s", Messages.formatTime(65));
        assertEquals("0s", Messages.formatTime(-4));
    }

    @Test
    void settingsFallBackOnInvalidValues() throws Exception {
        List<String> warnings = new ArrayList<>();
        // Each invalid value falls back to its default with a warning, and six warnings come from
        // this text. The language is trimmed and lowercased, and the blank command is dropped.
        Settings s = Settings.load(yaml("afk-after: 5\nkick-after: 100\nwarn-before-kick: -1\n"
                + "activity-sensitivity: 0\nexempt-gamemodes: [' creative', bogus]\n"
                + "worlds: {mode: sometimes, list: [lobby]}\nlanguage: ' DE '\n"
                + "commands-on-kick: ['say %player%', '  ']\n"), logger(warnings));
        assertEquals(300, s.global.afkAfterSeconds);
        assertEquals(1200, s.global.kickAfterSeconds);
        assertEquals(60, s.global.warnBeforeKickSeconds);
        assertEquals(10f, s.rotationThresholdDegrees, 0f);
        assertEquals(EnumSet.of(GameMode.CREATIVE), s.exemptGameModes);
        assertEquals(WorldRule.Mode.EXCEPT, s.worlds.mode);
        assertEquals("de", s.language);
        assertEquals(Arrays.asList("say %player%"), s.commandsOnKick);
        assertTrue(s.countChat && !s.countCommands);
        assertEquals(6, warnings.size());

        // A default that does not fit turns the kick or the warning off; the old sensitivity key is read.
        Settings t = Settings.load(yaml("afk-after: 1500\nkick-after: 1000\nrotation-threshold-degrees: 30\n"
                + "exempt-worlds: [lobby]\n"), logger(warnings));
        // kick-after 1000 is below afk-after 1500, so the kick is turned off with 0.
        assertEquals(0, t.global.kickAfterSeconds);
        assertEquals(30f, t.rotationThresholdDegrees, 0f);
        // The exempt-worlds list is read as EXCEPT, so lobby is left out.
        assertFalse(t.worlds.applies("lobby"));
        // With afk-after 10 and kick-after 45, the default 60 s warning does not fit and becomes
        // 0.
        assertEquals(0, Settings.load(yaml("afk-after: 10\nkick-after: 45\n"), logger(warnings))
                .global.warnBeforeKickSeconds);
    }

    @Test
    void rankRulesAndTheFreeLimit() throws Exception {
        List<String> warnings = new ArrayList<>();
        Settings all = Settings.load(yaml("afk-after: 100\nkick-after: 1200\nwarn-before-kick: 60\nranks:\n"
                + "  VIP: {afk-after: 600, kick-after: 3600, colour: red}\n"
                + "  staff: {bypass: true}\n"
                + "  slow: {afk-after: 1500}\n"
                + "  quick: {kick-after: 50, warn-before-kick: 1300}\n"
                + "  vip: {afk-after: 20}\n"), logger(warnings));
        // Rank keys are lowercased, and the later vip entry is dropped as a duplicate, so vip
        // keeps 600 and not 20.
        assertEquals(Arrays.asList("vip", "staff", "slow", "quick"), all.rankNames);
        RankSettings vip = all.effective("vip");
        assertEquals(600, vip.afkAfterSeconds);
        assertEquals(3600, vip.kickAfterSeconds);
        assertEquals(60, vip.warnBeforeKickSeconds);
        assertTrue(all.effective("staff").bypass);
        // Invalid rank values fall back to the global ones: slow keeps afk-after 100, and quick
        // keeps kick-after 1200 and warning 60.
        assertEquals(100, all.effective("slow").afkAfterSeconds);
        assertEquals(1200, all.effective("quick").kickAfterSeconds);
        assertEquals(60, all.effective("quick").warnBeforeKickSeconds);
        assertEquals(5, warnings.size());
        // Equals vip's kick-after of 3600 s, the longest among the ranks, in milliseconds.
        assertEquals(3_600_000L, all.quitRetentionMillis());

        // Free keeps only the first rank entry. The rest are listed as ignored and lose their
        // settings, bypass included.
        Settings free = all.forTier(Tier.FREE);
        assertEquals(Arrays.asList("vip"), free.rankNames);
        assertEquals(Arrays.asList("staff", "slow", "quick"), free.ignoredRanks);
        assertFalse(free.effective("staff").bypass);
        String warning = free.rankLimitWarning(true, "url");
        assertTrue(warning.contains("ignored: staff, slow, quick"), warning);
        // With false as its first argument, no warning is given.
        assertNull(free.rankLimitWarning(false, "url"));
        // The notice counts all four entries, not just the one kept on Free.
        assertTrue(free.ranksWithoutLuckPermsNotice(false).contains("4 entries"));
        Settings freeOther = Settings.load(yaml("ranks:\n  mod: {kick-after: 1800}\n  vip: {kick-after: 3600}\n"),
                logger(warnings)).forTier(Tier.FREE);
        // Ignored ranks never lengthen the quit retention.
        assertEquals(1_800_000L, freeOther.quitRetentionMillis());
    }

    private static YamlConfiguration yaml(String text) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(text);
        return config;
    }

    private static Logger logger(List<String> warnings) {
        // Clears the list so that each load's warnings are counted on their own.
        warnings.clear();
        Logger log = Logger.getAnonymousLogger();
        // No parent handlers, so warnings are collected without being printed.
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }
}
