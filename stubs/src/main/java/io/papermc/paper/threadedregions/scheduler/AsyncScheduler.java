package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's AsyncScheduler: runs a task at once on the async pool. */
public class AsyncScheduler {
    private final ExecutorService pool;

    public AsyncScheduler(ExecutorService pool) {
        this.pool = pool;
    }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        // The returned task offers only getOwningPlugin, where Paper's ScheduledTask also has
        // cancel and execution-state methods.
        ScheduledTask scheduled = () -> plugin;
        pool.execute(() -> {
            try {
                task.accept(scheduled);
            } catch (Throwable e) {
                Bukkit.getLogger().log(Level.WARNING, "Async task for " + plugin.getName() + " generated an exception", e);
            }
        });
        return scheduled;
    }
}
