package org.geysermc.floodgate.api;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.Form;

/**
 * Stand-in for Floodgate's API: as with Floodgate's default username prefix, an online player
 * whose name starts with "." plays on Bedrock. A form sent to one is printed.
 */
public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private FloodgateApi() {
    }

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    public boolean isFloodgatePlayer(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        return player != null && player.getName().startsWith(".");
    }

    public boolean sendForm(UUID uuid, Form form) {
        Player player = Bukkit.getPlayer(uuid);
        if (!isFloodgatePlayer(uuid)) return false;
        Bukkit.getLogger().info("[form -> " + player.getName() + "] " + form);
        return true;
    }
}
