package fyi.coolapps.afkwarden;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tracked states of the online players, and the idle clocks of players who quit recently.
 * Concurrent maps, because chat (off the main thread) and LuckPerms events read and invalidate
 * states while the checker runs on the main thread.
 */
final class ActivityTracker {

    /** What a quit leaves behind: enough to carry the idle clock over a relog. */
    private static final class Quit {
        final long lastActivityMillis;
        final long quitMillis;

        Quit(long lastActivityMillis, long quitMillis) {
            this.lastActivityMillis = lastActivityMillis;
            this.quitMillis = quitMillis;
        }
    }

    private final Map<UUID, PlayerState> online = new ConcurrentHashMap<>();
    private final Map<UUID, Quit> quits = new ConcurrentHashMap<>();

    /** The state of an online player, or null. */
    PlayerState get(UUID uuid) {
        return online.get(uuid);
    }

    /**
     * Starts tracking with the rank already resolved. A quit remembered within the retention
     * hands its idle clock on, so relogging never resets it; one whose idle time had reached the
     * kick time (the player was kicked, or would have been) starts afresh.
     */
    PlayerState track(UUID uuid, float yaw, float pitch, long now, long quitRetentionMillis,
                      long kickAfterMillis, String rankKey) {
        PlayerState state = new PlayerState(uuid, now, yaw, pitch);
        Quit quit = quits.remove(uuid);
        if (quit != null && now - quit.quitMillis <= quitRetentionMillis) {
            long idleAtQuit = quit.quitMillis - quit.lastActivityMillis;
            if (kickAfterMillis <= 0 || idleAtQuit < kickAfterMillis) {
                state.lastActivityMillis = quit.lastActivityMillis;
            }
        }
        state.rankKey = rankKey;
        state.rankResolved = true;
        online.put(uuid, state);
        return state;
    }

    /** Stops tracking the player and remembers when their idle clock last restarted. */
    void quit(UUID uuid, long now) {
        PlayerState state = online.remove(uuid);
        if (state != null) {
            // A chat line the checker has not folded in yet still counts as the last activity.
            long last = Math.max(state.lastActivityMillis, state.pendingActivityMillis);
            quits.put(uuid, new Quit(last, now));
        }
    }

    /** Drops the quits older than the retention. */
    void purgeQuits(long now, long retentionMillis) {
        for (Iterator<Quit> it = quits.values().iterator(); it.hasNext(); ) {
            if (now - it.next().quitMillis > retentionMillis) {
                it.remove();
            }
        }
    }

    int afkCount() {
        int count = 0;
        for (PlayerState state : online.values()) {
            if (state.afk) {
                count++;
            }
        }
        return count;
    }

    /** Called off the main thread; the checker resolves the rank again on its next pass. */
    void invalidateRank(UUID uuid) {
        PlayerState state = online.get(uuid);
        if (state != null) {
            state.rankResolved = false;
        }
    }

    void invalidateAllRanks() {
        for (PlayerState state : online.values()) {
            state.rankResolved = false;
        }
    }

    void clear() {
        online.clear();
        quits.clear();
    }
}
