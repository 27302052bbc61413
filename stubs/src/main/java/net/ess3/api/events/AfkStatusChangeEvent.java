/* Stand-in for the EssentialsX API: only what AFKWarden calls. */
package net.ess3.api.events;

/** Holds the causes of an AFK status change (the event itself is not fired by the stand-in). */
public final class AfkStatusChangeEvent {

    private AfkStatusChangeEvent() {
    }

    /** Why the AFK status changed. */
    public enum Cause {
        ACTIVITY,
        MOVE,
        INTERACT,
        COMMAND,
        JOIN,
        QUIT,
        UNKNOWN
    }
}
