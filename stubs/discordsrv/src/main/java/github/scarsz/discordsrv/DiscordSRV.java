package github.scarsz.discordsrv;

import github.scarsz.discordsrv.objects.managers.AccountLinkManager;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the DiscordSRV plug-in: its account links come from config.yml. */
public class DiscordSRV extends JavaPlugin {
    private static DiscordSRV plugin;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        plugin = this;
    }

    public static DiscordSRV getPlugin() {
        return plugin;
    }

    public AccountLinkManager getAccountLinkManager() {
        // Builds a new manager on each call, where DiscordSRV returns the one it keeps.
        return new AccountLinkManager(getConfig().getConfigurationSection("links"));
    }
}
