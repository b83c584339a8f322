package net.milkbowl.vault;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Vault plug-in with a permission plug-in behind it: registers a Permission
 * service whose primary group of a player is the group they joined with (join NAME group=G).
 */
public class VaultStandIn extends JavaPlugin {
    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Permission.class, new Permission() {
            @Override
            public String getPrimaryGroup(Player player) {
                return player.getGroup();
            }
        }, this, ServicePriority.Normal);
    }
}
