package fyi.coolapps.afkwarden;

import java.util.Arrays;
import java.util.UUID;

/**
 * Per-UUID tracking state. {@link #acceptChat} and {@link #acceptClick} may run
 * off the server thread, so they record the event in a volatile pending field
 * instead of changing the tracking state directly.
 */
final class PlayerState {

    static final int RING_SIZE = 6;

    final UUID uuid;
    private final float[] ringYaw = new float[RING_SIZE];
    private final float[] ringPitch = new float[RING_SIZE];
    private int ringCount;
    private int ringHead;

    private final int[] recentSlots = new int[RING_SIZE];
    private int slotHead;

    volatile long lastActivityMillis;
    volatile boolean afk;
    long warnedAtMillis;
    long kickedAtMillis;
    boolean essentialsSetByUs;
    volatile String rankKey;
    volatile boolean rankResolved;
    volatile long pendingActivityMillis;
    volatile String lastChatMessage;

    PlayerState(UUID uuid, long now, float yaw, float pitch) {
        this.uuid = uuid;
        lastActivityMillis = now;
        // Empty entries hold Integer.MIN_VALUE rather than 0, so a fresh window does not treat
        // slot 0 as already seen.
        Arrays.fill(recentSlots, Integer.MIN_VALUE);
        // Seeding the ring leaves ringCount at least 1, so the last-anchor getters always read a
        // written entry.
        anchor(yaw, pitch);
    }

    /**
     * Chat entry point: drops a message identical to the previous one.
     * Returns whether the event counts as activity.
     */
    boolean acceptChat(String message, long now) {
        // A null message counts as empty text, and trimming makes "hi" and " hi " duplicates of
        // each other.
        String trimmed = message == null ? "" : message.trim();
        // Only the immediately preceding message is compared, and the first message always passes
        // while lastChatMessage is null.
        if (trimmed.equals(lastChatMessage)) {
            return false;
        }
        lastChatMessage = trimmed;
        pendingActivityMillis = now;
        return true;
    }

    /**
     * Click entry point: a click only counts when it was effective AND its raw
     * slot has not been seen in the last few clicks. Returns whether the click
     * counts as activity.
     */
    boolean acceptClick(boolean effective, int rawSlot, long now) {
        if (!effective || !isNewSlot(rawSlot)) {
            return false;
        }
        pendingActivityMillis = now;
        return true;
    }

    /** Remember a raw slot in the dedupe window; returns false if already seen. */
    boolean isNewSlot(int rawSlot) {
        for (int seen : recentSlots) {
            if (seen == rawSlot) {
                return false;
            }
        }
        // The new slot overwrites the oldest one, so a slot counts as new again only after six
        // other new slots have been recorded.
        recentSlots[slotHead] = rawSlot;
        slotHead = (slotHead + 1) % RING_SIZE;
        return true;
    }

    /**
     * True if (yaw, pitch) differs by at least {@code thresholdDeg} from every
     * rotation currently in the ring. Checking against all stored anchors keeps
     * a flick back and forth between two positions from counting repeatedly.
     */
    boolean isNewRotation(float yaw, float pitch, float thresholdDeg) {
        for (int i = 0; i < ringCount; i++) {
            float dYaw = yawDistance(ringYaw[i], yaw);
            float dPitch = Math.abs(ringPitch[i] - pitch);
            // Moving either axis by the threshold is enough for the rotation to count as new.
            if (dYaw < thresholdDeg && dPitch < thresholdDeg) {
                return false;
            }
        }
        return true;
    }

    void anchor(float yaw, float pitch) {
        ringYaw[ringHead] = wrapDegrees(yaw);
        ringPitch[ringHead] = pitch;
        // ringHead is the next write position, which is also the oldest entry once the ring is
        // full.
        ringHead = (ringHead + 1) % RING_SIZE;
        if (ringCount < RING_SIZE) {
            ringCount++;
        }
    }

    float lastAnchorYaw() {
        // Adding RING_SIZE keeps the index non-negative: ringHead 0 gives (0 - 1 + 6) % 6 = 5.
        return ringYaw[(ringHead - 1 + RING_SIZE) % RING_SIZE];
    }

    float lastAnchorPitch() {
        return ringPitch[(ringHead - 1 + RING_SIZE) % RING_SIZE];
    }

    /** Wraps to [-180, 180). */
    static float wrapDegrees(float degrees) {
        // Java's % keeps the dividend's sign, so -190 stays -190 and then becomes 170, while 540
        // becomes 180 and then -180.
        float d = degrees % 360f;
        if (d >= 180f) {
            d -= 360f;
        } else if (d < -180f) {
            d += 360f;
        }
        return d;
    }

    /** Shortest angular distance in degrees between two yaw values (handles 359°→1°). */
    static float yawDistance(float a, float b) {
        // The +540 keeps the operand positive, and the result lies in [0, 180]. For example, a=359
        // and b=1 give (358 + 540) % 360 - 180 = -2, so 2.
        return Math.abs(((a - b) % 360f + 540f) % 360f - 180f);
    }
}
