package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Stand-in for Bukkit's InventoryEvent, cancellable as its interaction events are. */
public abstract class InventoryEvent extends Event implements Cancellable {
    protected final InventoryView transaction;
    private boolean cancelled;

    protected InventoryEvent(InventoryView transaction) {
        this.transaction = transaction;
    }

    public InventoryView getView() {
        return transaction;
    }

    public Inventory getInventory() {
        return transaction.getTopInventory();
    }

    public HumanEntity getWhoClicked() {
        return transaction.getPlayer();
    }

    /**
     * Bukkit cannot cancel InventoryCloseEvent; here every subclass, closing included, has this
     * flag.
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
