/*
 * Stores three per-player on/off preferences, tpa, chat and logshop, as byte flags in the player's
 * persistent data container, so no plugin file is involved. Each toggle reads the current flag,
 * writes the opposite as 1 or 0, asks the client to refresh its command list, and returns the new
 * value.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public class PlayerPreferenceManager {

    private final NamespacedKey tpaDisabledKey;
    private final NamespacedKey chatDisabledKey;
    private final NamespacedKey logshopDisabledKey;

    public PlayerPreferenceManager(Main plugin) {
        this.tpaDisabledKey = new NamespacedKey(plugin, "pref_tpa_disabled");
        this.chatDisabledKey = new NamespacedKey(plugin, "pref_chat_disabled");
        this.logshopDisabledKey = new NamespacedKey(plugin, "pref_logshop_disabled");
    }

    public boolean isTpaDisabled(Player p) {
        return readFlag(p, tpaDisabledKey);
    }

    public boolean toggleTpaDisabled(Player p) {
        return toggleFlag(p, tpaDisabledKey);
    }

    public boolean isChatDisabled(Player p) {
        return readFlag(p, chatDisabledKey);
    }

    public boolean toggleChatDisabled(Player p) {
        return toggleFlag(p, chatDisabledKey);
    }

    public boolean isLogshopDisabled(Player p) {
        return readFlag(p, logshopDisabledKey);
    }

    public boolean toggleLogshopDisabled(Player p) {
        return toggleFlag(p, logshopDisabledKey);
    }

    /**
     * A missing flag reads as false, so the first toggle on a new player stores 1 and returns
     * true; a null player returns false and nothing is written.
     */
    private boolean toggleFlag(Player p, NamespacedKey key) {
        if (p == null) return false;
        boolean newVal = !readFlag(p, key);
        p.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) (newVal ? 1 : 0));
        try {
            // Refreshes the command list the client sees after a change, so the new state can show
            // up in command suggestions; any error is swallowed so the flag is still kept.
            p.updateCommands();
        } catch (Throwable ignored) {
        }
        return newVal;
    }

    /**
     * Only a stored byte of exactly 1 counts as set; absent or any other value means false.
     */
    private boolean readFlag(Player p, NamespacedKey key) {
        if (p == null) return false;
        Byte value = p.getPersistentDataContainer().get(key, PersistentDataType.BYTE);
        return value != null && value == (byte) 1;
    }
}
