package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's InventoryCreativeEvent: taking an item from the creative inventory. */
public class InventoryCreativeEvent extends InventoryClickEvent {
    private final ItemStack item;

    public InventoryCreativeEvent(InventoryView view, int rawSlot, ItemStack newItem) {
        super(view, rawSlot, InventoryAction.PLACE_ALL, -1);
        this.item = newItem;
    }

    @Override
    public ItemStack getCursor() {
        return item;
    }
}
