/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.event;

/** Something that happened on the server, passed to the plug-ins' handlers. */
public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    /** An asynchronous event is fired off the main thread. */
    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
