package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

/** Stand-in for Bukkit's Inventory: a fixed number of slots owned by a holder. */
public class Inventory {
    protected final ItemStack[] slots;
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;

    public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return slots.length;
    }

    public InventoryType getType() {
        return type;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getItem(int index) {
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public ItemStack[] getStorageContents() {
        return getContents();
    }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    public void clear(int index) {
        slots[index] = null;
    }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (slots[i] == null) return i;
        return -1;
    }

    protected int storageSize() {
        return slots.length;
    }

    /** Adds the items, stacking onto similar ones first; what does not fit is returned. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            // A null element throws NullPointerException here; Bukkit rejects null items with
            // IllegalArgumentException.
            ItemStack item = items[n].clone();
            for (int i = 0; i < storageSize() && item.getAmount() > 0; i++) {
                if (slots[i] != null && slots[i].isSimilar(item)) {
                    int move = Math.min(item.getAmount(), slots[i].getMaxStackSize() - slots[i].getAmount());
                    if (move > 0) {
                        slots[i].setAmount(slots[i].getAmount() + move);
                        item.setAmount(item.getAmount() - move);
                    }
                }
            }
            while (item.getAmount() > 0) {
                int free = firstEmpty();
                if (free < 0) {
                    leftover.put(n, item);
                    break;
                }
                ItemStack put = item.clone();
                put.setAmount(Math.min(item.getAmount(), item.getMaxStackSize()));
                slots[free] = put;
                item.setAmount(item.getAmount() - put.getAmount());
            }
        }
        return leftover;
    }

    public boolean contains(org.bukkit.Material material) {
        for (ItemStack item : slots) if (item != null && item.getType() == material) return true;
        return false;
    }
}
