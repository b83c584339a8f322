/*
 * Bukkit's ConsoleCommandSender is an interface, not a class as here.
 */
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;

/** Stand-in for the server console as a command sender: what it is sent is logged. */
public class ConsoleCommandSender implements CommandSender {

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n")) Bukkit.getLogger().info(ChatColor.stripColor(line));
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public Server getServer() {
        return Bukkit.getServer();
    }
}
