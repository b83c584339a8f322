/*
 * Treats the base slot array as hotbar, storage, armour and off hand; unlike Bukkit,
 * setHeldItemSlot accepts any number instead of rejecting slots outside 0-8.
 */
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * Stand-in for a player's inventory: slots 0-8 hotbar, 9-35 storage, 36-39 armour (boots to
 * helmet), 40 off hand.
 */
public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory(HumanEntity owner) {
        super(owner instanceof InventoryHolder holder ? holder : null, InventoryType.PLAYER, 41, "Inventory");
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOfRange(slots, 0, 36);
    }

    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(slots, 36, 40);
    }

    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) setItem(36 + i, items != null && i < items.length ? items[i] : null);
    }

    public ItemStack[] getExtraContents() {
        return new ItemStack[] {slots[40]};
    }

    public void setExtraContents(ItemStack[] items) {
        setItem(40, items != null && items.length > 0 ? items[0] : null);
    }

    public ItemStack getItemInOffHand() {
        return slots[40] == null ? new ItemStack(org.bukkit.Material.AIR) : slots[40];
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    public ItemStack getItemInMainHand() {
        return slots[heldItemSlot] == null ? new ItemStack(org.bukkit.Material.AIR) : slots[heldItemSlot];
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        heldItemSlot = slot;
    }
}
