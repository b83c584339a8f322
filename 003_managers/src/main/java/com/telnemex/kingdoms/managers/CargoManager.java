package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Players' roles (cargos) from cargos.yml in the data folder, by UUID or by player name, e.g.
 * "Steve: ouro". A player without an entry has none.
 */
public class CargoManager {

    private final Main plugin;
    private final File file;

    public CargoManager(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "cargos.yml");
    }

    public String getCargo(UUID uuid) {
        YamlConfiguration cargos = YamlConfiguration.loadConfiguration(file);
        Player player = plugin.getServer().getPlayer(uuid);
        return cargos.getString(uuid.toString(), player == null ? null : cargos.getString(player.getName()));
    }
}
