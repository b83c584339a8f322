package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's InventoryClickEvent. */
public class InventoryClickEvent extends InventoryEvent {
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarKey;
    private ItemStack current;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click,
            InventoryAction action, int hotbarKey) {
        super(view);
        this.slotType = type;
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
        this.hotbarKey = hotbarKey;
    }

    public InventoryType.SlotType getSlotType() {
        return slotType;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public int getSlot() {
        return rawSlot < 0 ? rawSlot : transaction.convertSlot(rawSlot);
    }

    public Inventory getClickedInventory() {
        return transaction.getInventory(rawSlot);
    }

    public ClickType getClick() {
        return click;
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
