package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's InventoryClickEvent. */
public class InventoryClickEvent extends InventoryEvent {
    private final int rawSlot;
    private final InventoryAction action;
    private final int hotbarKey;

    public InventoryClickEvent(InventoryView view, int rawSlot, InventoryAction action, int hotbarKey) {
        super(view);
        this.rawSlot = rawSlot;
        this.action = action;
        this.hotbarKey = hotbarKey;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public InventoryAction getAction() {
        return action;
    }

    public int getHotbarButton() {
        return hotbarKey;
    }

    public ItemStack getCurrentItem() {
        return rawSlot < 0 ? null : transaction.getItem(rawSlot);
    }

    public ItemStack getCursor() {
        return getWhoClicked().getItemOnCursor();
    }
}
