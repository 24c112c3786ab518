// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final Plugin plugin;
    final Runnable task;
    final long period;
    final boolean async;
    long next;
    private volatile boolean cancelled;

    BukkitTask(Plugin plugin, Runnable task, long next, long period, boolean async) {
        this.plugin = plugin;
        this.task = task;
        this.next = next;
        this.period = period;
        this.async = async;
    }

    public boolean isCancelled() { return cancelled; }

    public void cancel() { cancelled = true; }
}
