/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    int getTaskId();

    boolean isCancelled();

    /** Stops further runs; a run in progress finishes. */
    void cancel();
}
