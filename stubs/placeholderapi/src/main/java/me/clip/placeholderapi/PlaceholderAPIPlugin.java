package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the PlaceholderAPI plug-in; PlaceholderAPI fills the placeholders. */
public class PlaceholderAPIPlugin extends JavaPlugin {
}
