package me.clip.placeholderapi;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Stand-in for PlaceholderAPI: fills %player_name%, %player_uuid%, %player_level%,
 * %player_world%, %player_gamemode%, %server_online% and %server_max_players%.
 */
public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) {
        if (text == null) return null;
        // Fills only these names by plain replacement, where PlaceholderAPI resolves placeholders
        // through registered expansions.
        return text.replace("%player_name%", player.getName())
                .replace("%player_uuid%", player.getUniqueId().toString())
                .replace("%player_level%", String.valueOf(player.getLevel()))
                .replace("%player_world%", player.getWorld().getName())
                .replace("%player_gamemode%", player.getGameMode().name())
                .replace("%server_online%", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("%server_max_players%", String.valueOf(Bukkit.getMaxPlayers()));
    }
}
