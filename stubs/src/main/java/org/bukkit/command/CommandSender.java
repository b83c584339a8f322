package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Server;

/** Stand-in for Bukkit's CommandSender (an Adventure audience, as on Paper). */
public interface CommandSender extends Audience {
    void sendMessage(String message);

    String getName();

    boolean isOp();

    boolean hasPermission(String permission);

    Server getServer();
}
