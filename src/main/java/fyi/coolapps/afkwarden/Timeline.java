package fyi.coolapps.afkwarden;

/**
 * The per-sample state machine, pure logic with no Bukkit types.
 *
 * Steps, in order:
 *  1. Kick grace: samples shortly after a kick are skipped.
 *  2. New activity (rotation, or a chat/command signal) is detected.
 *  3. Exempt players: the AFK marker comes off, no inactivity counting.
 *  4. Inactive with afk-after crossed: emit the AFK transition.
 *  5. Warning, then kick, once the configured times are reached.
 */
final class Timeline {

    /** Kick grace period in milliseconds. */
    static final long KICK_GRACE_MILLIS = 5000L;

    /** Warning grace period (60 s) in milliseconds. */
    static final long WARNING_GRACE_MILLIS = 60000;

    /** The step's answer, filled in and handed back: one allocation reused for every sample. */
    static final class Verdict {
        /** The kick grace swallowed this sample: do nothing with it. */
        boolean skip;
        /** The kick grace ran out on this sample. */
        boolean kickCancelled;
        /** The marker comes off; the warning is already cleared. */
        boolean back;
        /** The return should be announced; set only with {@link #back}. */
        boolean announceBack;
        boolean afk;
        /** Warn the player with this many whole seconds left to the kick. */
        boolean warn;
        long warnSeconds;
        /** Kick the player; the grace window is already armed. idleSeconds is how long they were idle. */
        boolean kick;
        long idleSeconds;

        void reset() {
            skip = false;
            kickCancelled = false;
            back = false;
            announceBack = false;
            afk = false;
            warn = false;
            warnSeconds = 0;
            kick = false;
            idleSeconds = 0;
        }
    }

    private Timeline() {}

    /**
     * Advances one player one sample. Mutates {@code state} (anchor, activity, AFK flags, the
     * timestamps) and leaves the verdict in {@code out}, which the caller reuses across
     * samples.
     */
    static void step(PlayerState state, RankSettings effective, float threshold,
                     float yaw, float pitch, boolean inBoat,
                     boolean exempt, long now, Verdict out) {
        out.reset();

        // Kick grace: skip samples within the window after a kick, then clear it and restart the idle clock.
        if (state.kickedAtMillis > 0) {
            // A kick at t skips every sample until t+4999 ms.
            if (now - state.kickedAtMillis < KICK_GRACE_MILLIS) {
                out.skip = true;
                return;
            }
            // The idle clock and the warning restart, so a player still online is warned again
            // before any second kick.
            state.kickedAtMillis = 0;
            state.lastActivityMillis = now;
            state.warnedAtMillis = 0;
            out.kickCancelled = true;
        }

        // In a boat the anchored yaw is used, so steering doesn't count as activity; pitch still does.
        float sampledYaw = inBoat ? state.lastAnchorYaw() : yaw;
        boolean activity = false;

        if (state.isNewRotation(sampledYaw, pitch, threshold)) {
            state.anchor(sampledYaw, pitch);
            activity = true;
        }
        // A chat or command stamped after the last activity counts even if the view did not move.
        if (state.pendingActivityMillis > state.lastActivityMillis) {
            // A chat or command signal landed since the last activity.
            // Re-anchor so the current view isn't later read as a new rotation.
            if (!activity) state.anchor(sampledYaw, pitch);
            activity = true;
        }

        if (exempt) {
            // Reset lastActivity each check so no time spent exempt counts against the player afterwards.
            if (state.afk) {
                state.afk = false;
                // Leaving exemption removes the AFK marker without setting announceBack, so that
                // return is never announced.
                out.back = true;
            }
            state.lastActivityMillis = now;
            state.warnedAtMillis = 0;
            return;
        }

        if (activity) {
            state.lastActivityMillis = now;
            state.warnedAtMillis = 0;
            if (state.afk) {
                state.afk = false;
                out.back = true;
                out.announceBack = true;
            }
            return;
        }

        long idle = now - state.lastActivityMillis;
        if (!state.afk && idle >= effective.afkAfterMillis()) {
            state.afk = true;
            out.afk = true;
        }

        if (effective.kickAfterSeconds <= 0) return; // 0 = kicking disabled, AFK marking still applies
        long kickAfter = effective.kickAfterMillis();
        long warnMillis = effective.warnBeforeKickMillis();
        if (warnMillis > 0) {
            // The grace is the warning lead, capped at 60 s. A 10 s lead gives 10000 ms, and a 90
            // s lead gives 60000 ms.
            long grace = Math.min(warnMillis, WARNING_GRACE_MILLIS);
            if (state.warnedAtMillis == 0) {
                if (idle >= kickAfter - warnMillis) {
                    state.warnedAtMillis = now;
                    out.warn = true;
                    // The time left to the kick, but never less than the grace the warning gets.
                    long remainingMillis = Math.max(kickAfter - idle, grace);
                    // Rounds up. With kick-after 1200 s, a 60 s lead and idle at 1140.5 s,
                    // max(59500, 60000) ms gives 60 s.
                    out.warnSeconds = (remainingMillis + 999) / 1000;
                }
                // A warning and a kick never land on the same sample.
                return;
            }
            // Even if idle is already past kick-after, the kick waits the full grace after the
            // warning.
            if (now - state.warnedAtMillis < grace) return;
            // The warning grace has passed: kick once idle long enough.
        }
        if (idle >= kickAfter) {
            state.kickedAtMillis = now;
            out.kick = true;
            // Truncated to whole seconds.
            out.idleSeconds = idle / 1000;
        }
    }
}
