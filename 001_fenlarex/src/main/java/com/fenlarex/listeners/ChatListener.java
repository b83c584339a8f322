/*
 * Forwards in-game chat to Discord when chat sync is enabled. Messages from staff that start with
 * ">" are cancelled and sent to the Discord manager's staff chat instead. All other messages go
 * through the webhook manager when webhooks are enabled and that manager exists, and otherwise
 * through the Discord manager's plain chat send.
 */
package com.fenlarex.listeners;

import com.fenlarex.MCDC;
import com.fenlarex.config.ConfigManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Minecraft chat listener
 */
public class ChatListener implements Listener {
    private final MCDC plugin;
    private final ConfigManager config;
    
    public ChatListener(MCDC plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
    }
    
    /**
     * MONITOR makes this handler run after the other priorities, and ignoreCancelled skips it
     * entirely for chat that an earlier listener already cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (!config.isChatSyncEnabled()) {
            return;
        }

        Player player = event.getPlayer();
        String message = event.getMessage();

        // A leading ">" from a player with mcdc.staff is routed to staff chat and never reaches
        // normal chat sync or the players in game, even if the remainder is empty.
        if (config.isStaffChatEnabled() && message.startsWith(">") && player.hasPermission("mcdc.staff")) {
            event.setCancelled(true);
            // Only the first character is dropped before trimming, so ">> hi " is sent as "> hi".
            String staffMessage = message.substring(1).trim();
            if (!staffMessage.isEmpty()) {
                plugin.getDiscordManager().sendStaffMessage(player.getName(), staffMessage);
            }
            return;
        }

        try {
            // The null check lets config enable webhooks while no webhook manager exists; the
            // message then falls back to the Discord manager.
            if (config.isWebhooksEnabled() && plugin.getWebhookManager() != null) {
                plugin.getWebhookManager().sendPlayerMessage(player, message);
            } else {
                plugin.getDiscordManager().sendChatMessage(player.getName(), message);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to send chat message to Discord!");
            if (config.isDebug()) {
                e.printStackTrace();
            }
        }
    }
}
