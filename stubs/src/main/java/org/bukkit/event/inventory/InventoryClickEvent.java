package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's InventoryClickEvent. */
public class InventoryClickEvent extends InventoryEvent {
    private final int rawSlot;
    private final InventoryAction action;
    private final int hotbarKey;
    private ItemStack current;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click,
            InventoryAction action, int hotbarKey) {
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
        return current != null ? current : rawSlot < 0 ? null : transaction.getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack item) {
        current = item;
        if (rawSlot >= 0) transaction.setItem(rawSlot, item);
    }

    public ItemStack getCursor() {
        return getWhoClicked().getItemOnCursor();
    }
}
