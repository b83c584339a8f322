package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's BukkitRunnable: a task that schedules and cancels itself. */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    /**
     * Before the runnable is scheduled this returns false, unlike Bukkit's BukkitRunnable, which
     * throws IllegalStateException.
     */
    public synchronized boolean isCancelled() {
        return task != null && task.isCancelled();
    }

    public synchronized void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return setup(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period));
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin) {
        return setup(Bukkit.getScheduler().runTaskAsynchronously(plugin, this));
    }

    public synchronized BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return setup(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period));
    }

    private BukkitTask setup(BukkitTask scheduled) {
        if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        task = scheduled;
        return scheduled;
    }
}
