package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in for Bukkit's HumanEntity. */
public interface HumanEntity {
    String getName();

    UUID getUniqueId();

    PlayerInventory getInventory();

    InventoryView getOpenInventory();

    void closeInventory();

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);

    GameMode getGameMode();
}
