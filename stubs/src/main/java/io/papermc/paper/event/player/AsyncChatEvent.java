package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.CancellablePlayerEvent;

/** Stand-in for Paper's AsyncChatEvent: a chat message as a component, with its viewers. */
public class AsyncChatEvent extends CancellablePlayerEvent {
    private final Set<Audience> viewers;
    private final Component originalMessage;
    private Component message;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(player, async);
        this.viewers = viewers;
        this.originalMessage = message;
        this.message = message;
    }

    public Set<Audience> viewers() {
        return viewers;
    }

    public Component message() {
        return message;
    }

    public void message(Component message) {
        this.message = message;
    }

    public Component originalMessage() {
        return originalMessage;
    }
}
