package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Stand-in for Bukkit's PlayerRespawnEvent. */
public class PlayerRespawnEvent extends PlayerEvent {
    /**
     * Fixed here; Bukkit lets listeners change it.
     */
    private final Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation) {
        super(player);
        this.respawnLocation = respawnLocation;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }
}
