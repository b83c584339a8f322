package org.bukkit.inventory;

/** Stand-in for Bukkit's InventoryHolder. */
public interface InventoryHolder {
    Inventory getInventory();
}
