/*
 * BungeeCord plugin entry point that only prints a load message when enabled.
 */
package net.dv8tion.jda;

import net.md_5.bungee.api.plugin.Plugin;

public class BungeeJDA extends Plugin {
	
	@Override
	public void onEnable() {
		System.out.println("Loaded DNBotty Libraries!");
	}

}
