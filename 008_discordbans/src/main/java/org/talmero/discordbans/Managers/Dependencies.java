/*
 * Reports whether the DiscordSRV plugin is enabled, so callers can use its account links
 * optionally.
 */
package org.talmero.discordbans.Managers;

import org.bukkit.Bukkit;

public class Dependencies {

    // если сработала зависимость true
    public boolean checkDiscordSRV() {
        // A DiscordSRV that is installed but disabled counts as absent here.
        if (Bukkit.getPluginManager().isPluginEnabled("DiscordSRV")) {
            return true;
        }
        return false;
    }
}
