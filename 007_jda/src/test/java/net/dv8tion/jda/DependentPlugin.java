package net.dv8tion.jda;

import net.dv8tion.jda.api.EmbedBuilder;

import org.bukkit.plugin.java.JavaPlugin;

/** A plug-in that depends on the JDA library plug-in and uses its classes (for JDAPluginIT). */
public class DependentPlugin extends JavaPlugin {
	@Override
	public void onEnable() {
		getLogger().info("Built embed: " + new EmbedBuilder().setTitle("JDA works").build().getTitle());
	}
}
