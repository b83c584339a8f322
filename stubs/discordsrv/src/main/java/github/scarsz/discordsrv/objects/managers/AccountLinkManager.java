package github.scarsz.discordsrv.objects.managers;

import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Stand-in for DiscordSRV's account links: player name to Discord id, matched by offline UUID. */
public class AccountLinkManager {
    private final ConfigurationSection links;

    public AccountLinkManager(ConfigurationSection links) {
        this.links = links;
    }

    public String getDiscordId(UUID uuid) {
        if (links == null) return null;
        for (String name : links.getKeys(false)) {
            if (Player.offlineUuid(name).equals(uuid)) return links.getString(name);
        }
        return null;
    }
}
