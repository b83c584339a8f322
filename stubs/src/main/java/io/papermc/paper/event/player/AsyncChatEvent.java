package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.CancellablePlayerEvent;

/** Stand-in for Paper's AsyncChatEvent: a chat message as a component, with its viewers. */
public class AsyncChatEvent extends CancellablePlayerEvent {
    private final Set<Audience> viewers;
    /**
     * The message is fixed at creation; Paper's event also lets listeners replace it and its
     * renderer.
     */
    private final Component message;

    public AsyncChatEvent(Player player, Set<Audience> viewers, Component message) {
        super(player);
        this.viewers = viewers;
        this.message = message;
    }

    public Set<Audience> viewers() {
        return viewers;
    }

    public Component message() {
        return message;
    }
}
