package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Stand-in for Bukkit's EntityPickupItemEvent (the entities here are players). */
public class EntityPickupItemEvent extends Event implements Cancellable {
    private final Player entity;
    private final Item item;
    private boolean cancelled;

    public EntityPickupItemEvent(Player entity, Item item) {
        this.entity = entity;
        this.item = item;
    }

    /**
     * Bukkit returns a LivingEntity here; in this stub it is always the Player picking up.
     */
    public org.bukkit.entity.HumanEntity getEntity() {
        return entity;
    }

    public Item getItem() {
        return item;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
