package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.nio.charset.StandardCharsets;

import org.bukkit.entity.Player;

/**
 * Talks to the Kingdoms client mod over the plug-in channel kingdoms:menu, which a client with
 * the mod listens on.
 */
public class JavaModBridgeManager {

    public static final String CHANNEL = "kingdoms:menu";

    private final Main plugin;

    public JavaModBridgeManager(Main plugin) {
        this.plugin = plugin;
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
    }

    /** Asks the mod to open its menu; false when the player's client has no mod. */
    public boolean openModMenu(Player player) {
        if (player == null || !player.getListeningPluginChannels().contains(CHANNEL)) return false;
        player.sendPluginMessage(plugin, CHANNEL, "open_menu".getBytes(StandardCharsets.UTF_8));
        return true;
    }
}
