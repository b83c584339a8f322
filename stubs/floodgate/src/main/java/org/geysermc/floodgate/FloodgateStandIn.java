package org.geysermc.floodgate;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the Floodgate plug-in; FloodgateApi answers for it. */
public class FloodgateStandIn extends JavaPlugin {
}
