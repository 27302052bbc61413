package fyi.coolapps.afkwarden.telemetry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The different players seen in the last 24 hours (the players24h fact). In memory only. */
public final class PlayersSeen {

    static final long WINDOW_MILLIS = 24L * 60 * 60 * 1000;

    /* Last join time per player; entries older than the window are dropped. */
    private final Map<UUID, Long> lastJoin = new HashMap<>();

    public synchronized void joined(UUID uuid, long now) {
        // Pruned here too, so the map stays small when telemetry is off and count is never called.
        prune(now);
        lastJoin.put(uuid, now);
    }

    public synchronized int count(long now) {
        prune(now);
        return lastJoin.size();
    }

    private void prune(long now) {
        lastJoin.values().removeIf(t -> now - t >= WINDOW_MILLIS);
    }
}
