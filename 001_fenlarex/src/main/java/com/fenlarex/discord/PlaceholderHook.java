/*
 * Expands PlaceholderAPI placeholders for a player, but only when that plugin is enabled and
 * placeholders are turned on in config.
 */
package com.fenlarex.discord;

import com.fenlarex.MCDC;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Hook into PlaceholderAPI to parse placeholders.
 */
public class PlaceholderHook {

    private final boolean enabled;

    public PlaceholderHook(MCDC plugin) {
        // Decided once at construction; later changes to the plugin's state or to the config have
        // no effect on this instance.
        this.enabled = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") 
                       && plugin.getConfigManager().isPlaceholdersEnabled();

        if (enabled) {
            plugin.getLogger().info("✓ PlaceholderAPI hook enabled");
        }
    }

    /**
     * Replace placeholders in a string for a specific player.
     */
    public String parse(Player player, String text) {
        // A null player, or null or empty text, is passed back unchanged.
        if (!enabled || player == null || text == null || text.isEmpty()) {
            return text;
        }

        return PlaceholderAPI.setPlaceholders(player, text);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
