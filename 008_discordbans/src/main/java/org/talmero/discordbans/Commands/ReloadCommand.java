/*
 * Reloads the shared config for the /discordbansreload command and reports the outcome to the
 * sender in green or red.
 */
package org.talmero.discordbans.Commands;

import java.io.IOException;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.talmero.discordbans.DiscordBans;

/**
 * Handles /discordbansreload: reads config.yml again, so edits are in force without a restart.
 */
public class ReloadCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            DiscordBans.config.reload();
            sender.sendMessage(ChatColor.GREEN + "DiscordBans config reloaded");
        } catch (IOException e) {
            sender.sendMessage(ChatColor.RED + "Can't reload config.yml: " + e.getMessage());
        }
        // Returns true even on failure, so Bukkit does not print the usage text; the red message
        // already tells the sender what went wrong.
        return true;
    }
}
