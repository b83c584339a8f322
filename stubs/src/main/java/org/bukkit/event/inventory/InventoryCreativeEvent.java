package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's InventoryCreativeEvent: taking an item from the creative inventory. */
public class InventoryCreativeEvent extends InventoryClickEvent {
    private ItemStack item;

    public InventoryCreativeEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ItemStack newItem) {
        super(view, type, rawSlot, ClickType.CREATIVE, InventoryAction.PLACE_ALL, -1);
        this.item = newItem;
    }

    @Override
    public ItemStack getCursor() {
        return item;
    }

    public void setCursor(ItemStack item) {
        this.item = item;
    }
}
