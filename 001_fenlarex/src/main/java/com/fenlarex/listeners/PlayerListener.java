/*
 * Reports player joins, quits, deaths and advancements to Discord through the plugin's Discord
 * manager, and stores each joining player's UUID and name through the database manager. Players
 * with any true "vanished" metadata value get no Discord notification, but joins still update the
 * database and bot status. Each handler catches its own exceptions, so one failed step ends only
 * that handler's remaining work.
 */
package com.fenlarex.listeners;

import com.fenlarex.MCDC;
import com.fenlarex.config.ConfigManager;

import java.util.UUID;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;

/**
 * Player event listener
 */
public class PlayerListener implements Listener {
    private final MCDC plugin;
    private final ConfigManager config;
    
    public PlayerListener(MCDC plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String playerName = player.getName();
        
        try {
            // This runs before the status update and notification, so a database failure skips
            // both of them and the join log line.
            plugin.getDatabaseManager().updatePlayerInfo(uuid.toString(), playerName);
            // The status is refreshed for every join, vanished or not; only the notification
            // checks vanish.
            plugin.getDiscordManager().updateBotStatus();
            
            if (config.isNotificationsEnabled() && !isVanished(player)) {
                plugin.getDiscordManager().sendPlayerJoinNotification(player);
            }
            
            plugin.getLogger().info(playerName + " joined the server");
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling player join!");
            e.printStackTrace();
        }
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getName();
        
        try {
            // The leaving player is still listed until the quit is over.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> plugin.getDiscordManager().updateBotStatus(), 1L);
            if (config.isNotificationsEnabled() && !isVanished(player)) {
                plugin.getDiscordManager().sendPlayerLeaveNotification(player);
            }
            
            plugin.getLogger().info(playerName + " left the server");
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling player quit!");
            e.printStackTrace();
        }
    }
    
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        String deathMessage = event.getDeathMessage();
        
        try {            
            // Bukkit allows a null death message, and such a death is not reported.
            if (config.isDeathMessageEnabled() && deathMessage != null && !isVanished(player)) {
                plugin.getDiscordManager().sendPlayerDeathNotification(player, deathMessage);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error handling player death!");
            e.printStackTrace();
        }
    }

    @EventHandler
    public void onPlayerAdvancement(PlayerAdvancementDoneEvent event) {
        Advancement advancement = event.getAdvancement();
        Player player = event.getPlayer();
        // The vanish check comes before the try block, so hidden players never reach the
        // reflection calls.
        if (isVanished(player)) return;

        try {
            // Use reflection to access getDisplay and getTitle
            Object display = advancement.getClass().getMethod("getDisplay").invoke(advancement);
            // An advancement with no display produces no message.
            if (display == null) return;

            Object titleObj = display.getClass().getMethod("getTitle").invoke(display);
            // The text is whatever the returned title object's toString gives. A null title throws
            // here, the catch below absorbs it, and nothing is sent.
            String title = titleObj.toString();

            String message = String.format("**%s** has completed the advancement **[%s]**!", 
                player.getName(), 
                title
            );

            // "achievement" is the notification type handed to the Discord manager.
            plugin.getDiscordManager().sendNotification(message, "achievement");
        } catch (Exception e) {
            // Fail silently
        }
    }

    /**
     * Checks every metadata value stored under "vanished", whichever plugin set it. One true value
     * is enough, and a player with no values counts as visible.
     */
    private boolean isVanished(Player player) {
        for (MetadataValue value : player.getMetadata("vanished")) {
            if (value.asBoolean()) return true;
        }
        return false;
    }
}
