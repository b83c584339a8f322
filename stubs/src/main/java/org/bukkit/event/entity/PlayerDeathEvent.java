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
    private String deathMessage;
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, String deathMessage) {
        this.player = player;
        this.drops = drops;
        this.deathMessage = deathMessage;
    }

    public Player getEntity() {
        return player;
    }

    public Player getPlayer() {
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

    public void setDeathMessage(String deathMessage) {
        this.deathMessage = deathMessage;
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }

    public void setKeepInventory(boolean keepInventory) {
        this.keepInventory = keepInventory;
    }
}
