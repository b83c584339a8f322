/*
 * Keeps short-lived six-digit codes, each tying a Discord user id to a Minecraft player UUID until
 * that player confirms it. generateCode stores a pending entry and schedules its removal.
 * verifyCode checks the code against the confirming player, writes the link to the database and
 * drops the code.
 */
package com.fenlarex.discord;

import com.fenlarex.MCDC;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Manages temporary linking codes.
 */
public class LinkManager {

    private final MCDC plugin;
    /**
     * Keyed by the code string, so a new code that equals a pending one replaces the earlier
     * entry.
     */
    private final Map<String, PendingLink> pendingLinks = new HashMap<>();
    private final Random random = new SecureRandom();

    public LinkManager(MCDC plugin) {
        this.plugin = plugin;
    }

    /**
     * Generate a unique linking code for a player.
     */
    public String generateCode(long discordId, UUID uuid) {
        // nextInt gives 0 to 999999, and %06d pads it to six digits: 4217 becomes "004217".
        String code = String.format("%06d", random.nextInt(1000000));
        pendingLinks.put(code, new PendingLink(discordId, uuid));
        
        // Expiration task (5 minutes)
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // 20 * 60 * 5 = 6000 ticks, which is five minutes at the nominal 20 ticks per second.
            pendingLinks.remove(code);
        }, 20 * 60 * 5);

        return code;
    }

    /**
     * Verify a code and link accounts.
     */
    public boolean verifyCode(Player player, String code) {
        PendingLink link = pendingLinks.get(code);
        // The code must exist and belong to this player's UUID; a code entered by another player
        // is rejected and stays pending.
        if (link != null && link.uuid.equals(player.getUniqueId())) {
            try {
                plugin.getDatabaseManager().linkPlayer(player.getUniqueId().toString(), link.discordId);
                // Removed only after the database write succeeds; on failure the code stays until
                // it expires.
                pendingLinks.remove(code);
                return true;
            } catch (Exception e) {
                plugin.getLogger().severe("Error linking player: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Get the Discord ID associated with a code.
     */
    public Long getDiscordIdForCode(String code) {
        PendingLink link = pendingLinks.get(code);
        // Returns null for an unknown or expired code and does not check which player the code
        // belongs to.
        return link != null ? link.discordId : null;
    }

    private static class PendingLink {
        final long discordId;
        final UUID uuid;

        PendingLink(long discordId, UUID uuid) {
            this.discordId = discordId;
            this.uuid = uuid;
        }
    }
}
