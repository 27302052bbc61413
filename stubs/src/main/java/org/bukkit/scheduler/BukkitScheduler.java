/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the server's main thread, 20 ticks a second. A disabled plug-in cannot schedule
 * (IllegalPluginAccessException), and its tasks are cancelled when it is disabled.
 */
public interface BukkitScheduler {

    /** Runs the task once, on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs the task after {@code delay} ticks, then every {@code period} ticks until cancelled. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Calls the task on the next tick; the future gives its result. Do not wait for it on the main thread. */
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
}
