/* Stand-in server: the scheduler, run by the main thread once per tick. */
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks by tick: the main thread calls {@link #tick()} 20 times a second. */
final class StandInScheduler implements BukkitScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int lastId;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period below 1 always repeats every tick here; Bukkit's scheduler turns 0 into 1 but
        // runs a negative period only once.
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        add(plugin, future, 0, -1);
        return future;
    }

    private synchronized Task add(Plugin plugin, Runnable runnable, long delay, long period) {
        if (plugin == null || runnable == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(++lastId, plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Runs the tasks that are due; a task's exception is logged. */
    void tick() {
        List<Task> due = new ArrayList<>();
        long now;
        synchronized (this) {
            now = ++currentTick;
            for (Task task : tasks) {
                if (task.nextRun <= now) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable t) {
                ConsoleLog.LOG.warn("Task #" + task.id + " for " + task.plugin.getDescription().getFullName()
                        + " generated an exception", t);
            }
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) {
                    task.nextRun = now + task.period;
                } else {
                    task.cancelled = true;
                    tasks.remove(task);
                }
            }
        }
    }

    /** Cancels the plug-in's tasks; a pending callSyncMethod future is cancelled too. */
    synchronized void cancelTasks(Plugin plugin) {
        for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
            Task task = it.next();
            if (task.plugin == plugin) {
                task.cancelled = true;
                if (task.runnable instanceof Future) {
                    ((Future<?>) task.runnable).cancel(false);
                }
                it.remove();
            }
        }
    }

    private final class Task implements BukkitTask {

        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            synchronized (StandInScheduler.this) {
                cancelled = true;
                tasks.remove(this);
            }
        }
    }
}
