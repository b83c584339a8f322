package org.talmero.discordbans.Managers;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.util.DiscordUtil;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import org.bukkit.Bukkit;

public class Dependencies {

    // если сработала зависимость true
    public boolean checkDiscordSRV() {
        // Reports only whether the plugin is enabled now, not merely installed.
        if (Bukkit.getPluginManager().isPluginEnabled("DiscordSRV")) {
            return true;
        }
        return false;
    }

    // Sends the embed to the channel, with a mention of the player's Discord account above it when
    // DiscordSRV is enabled and has the player linked; otherwise the embed alone.
    public void sendPunishEmbed(TextChannel channel, String playerName, MessageEmbed embed) {
        if (checkDiscordSRV()) {
            // getOfflinePlayer by name resolves a UUID even for a name that never joined,
            // so the lookup can simply find no link.
            String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(playerName).getUniqueId());
            User user = discordId != null ? DiscordUtil.getJda().getUserById(discordId) : null;
            if (user != null) {
                channel.sendMessage(user.getAsMention()).setEmbeds(embed).queue();
                return;
            }
        }
        channel.sendMessageEmbeds(embed).queue();
    }
}
