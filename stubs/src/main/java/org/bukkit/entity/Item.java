package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** Stand-in for a dropped item entity. */
public class Item {
    private final ItemStack stack;
    private final Location location;
    private boolean removed;

    public Item(ItemStack stack, Location location) {
        this.stack = stack;
        this.location = location;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public Location getLocation() {
        return location;
    }

    /** Removes the item entity from its world. */
    public void remove() {
        removed = true;
    }

    public boolean isDead() {
        return removed;
    }
}
