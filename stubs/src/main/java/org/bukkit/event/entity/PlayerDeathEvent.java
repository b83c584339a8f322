package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's PlayerDeathEvent: the drops, the items kept and the death message. */
public class PlayerDeathEvent extends Event {
    private final Player player;
    private final List<ItemStack> drops;
    private final List<ItemStack> itemsToKeep = new ArrayList<>();
    /**
     * Final here, whereas Bukkit lets listeners change the death message with setDeathMessage.
     */
    private final String deathMessage;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, String deathMessage) {
        this.player = player;
        this.drops = drops;
        this.deathMessage = deathMessage;
    }

    public Player getEntity() {
        return player;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public List<ItemStack> getItemsToKeep() {
        return itemsToKeep;
    }

    public String getDeathMessage() {
        return deathMessage;
    }
}
