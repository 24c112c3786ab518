// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** Tasks counted in ticks: tick() runs the due ones on the calling (main) thread, async ones on a pool. */
public class BukkitScheduler {
    private final Server server;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public BukkitScheduler(Server server) { this.server = server; }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, 0, false); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0, false); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period, false);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period, true);
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask task : tasks) if (task.plugin == plugin) task.cancel();
    }

    /**
     * Tasks of a disabled plug-in are accepted here; Bukkit throws IllegalPluginAccessException
     * for them.
     */
    private synchronized BukkitTask add(Plugin plugin, Runnable task, long delay, long period, boolean async) {
        BukkitTask added = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period, async);
        tasks.add(added);
        return added;
    }

    /** One tick. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (BukkitTask task : tasks) if (task.next <= currentTick) due.add(task);
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            // A period of zero or less runs the task once here; Bukkit's scheduler repeats a timer
            // with period 0 every tick.
            if (task.period > 0) task.next += task.period;
            else task.cancel();
            if (task.async) pool.execute(() -> run(task));
            else run(task);
        }
        synchronized (this) {
            tasks.removeIf(BukkitTask::isCancelled);
        }
    }

    private void run(BukkitTask task) {
        try {
            task.task.run();
        } catch (Throwable t) {
            server.getLogger().log(Level.WARNING, "A task threw", t);
        }
    }
}
