/*
 * Bukkit plugin entry point that only prints a load message when enabled.
 */
package net.dv8tion.jda;

import org.bukkit.plugin.java.JavaPlugin;

public class SpigotJDA extends JavaPlugin {

	@Override
	public void onEnable() {
		System.out.println("Loaded DNBotty Libraries!");
	}
	
}
