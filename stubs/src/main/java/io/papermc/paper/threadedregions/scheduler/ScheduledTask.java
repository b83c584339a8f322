package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's ScheduledTask. */
public interface ScheduledTask {
    Plugin getOwningPlugin();
}
