/*
 * Keeps each player's PvP on/off setting in a map mirrored to player-pvp.yml under players.<uuid>.
 * Only choices that differ from the configured default (pvpState.defaultEnabled, true when unset)
 * are kept, so players who never chose follow the default, even when it changes. Each change
 * rewrites the whole file, and reload rereads it, replacing the map.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;

public class PlayerPvpManager {
    private final Main plugin;
    private final File dataFile;
    // Only players whose setting differs from the default are stored
    private final Map<UUID, Boolean> pvpByPlayer = new ConcurrentHashMap<>();
    private YamlConfiguration config;

    public PlayerPvpManager(Main plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "player-pvp.yml");
        load();
    }

    public boolean isPvpEnabled(UUID player) {
        if (player == null) {
            return isPvpEnabledByDefault();
        }
        // Players with no entry get the current default, read fresh from the config on each call.
        return pvpByPlayer.getOrDefault(player, isPvpEnabledByDefault());
    }

    public void setPvpEnabled(UUID player, boolean enabled) {
        if (player == null) {
            return;
        }
        // With the default true, setting true removes the entry and setting false stores false; a
        // later switch of the default to false makes that stored false redundant but it is kept.
        if (enabled == isPvpEnabledByDefault()) {
            pvpByPlayer.remove(player);
        } else {
            pvpByPlayer.put(player, enabled);
        }
        saveIfNeeded();
    }

    public boolean isPvpEnabledByDefault() {
        return plugin.getConfig().getBoolean("pvpState.defaultEnabled", true);
    }

    public void reload() {
        load();
    }

    public void saveIfNeeded() {
        if (config == null) {
            config = new YamlConfiguration();
        }
        // The section is cleared before rewriting so that entries removed from the map also vanish
        // from the file.
        config.set("players", null);
        for (Map.Entry<UUID, Boolean> entry : pvpByPlayer.entrySet()) {
            config.set("players." + entry.getKey(), entry.getValue());
        }
        try {
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar player-pvp.yml: " + e.getMessage());
        }
    }

    /**
     * The map is cleared first so a reload does not keep stale entries; keys that are not valid
     * UUIDs are skipped.
     */
    private void load() {
        pvpByPlayer.clear();
        config = YamlConfiguration.loadConfiguration(dataFile);
        if (!config.isConfigurationSection("players")) {
            return;
        }
        for (String key : config.getConfigurationSection("players").getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                pvpByPlayer.put(id, config.getBoolean("players." + key, isPvpEnabledByDefault()));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
