/*
 * Removes a player's mute when /unmute <player> is run. It checks the mutes table for the name,
 * deletes every mutes row for it, reports back to the sender and announces the unmute as a green
 * embed in the configured punish channel. The order is the same as in the other un-commands: the
 * database change first, then the in-game reply, then the Discord post. The post mentions the
 * player only when checkDiscordSRV() returns true and a linked account is found.
 */
package org.talmero.discordbans.Commands;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.util.DiscordUtil;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.talmero.discordbans.DiscordBans;
import org.talmero.discordbans.Managers.DatabaseManager;
import org.talmero.discordbans.Managers.Dependencies;

public class UnmuteCommand implements CommandExecutor {

    private final JDA jda;
    private final DatabaseManager databaseManager;
    private final Dependencies dependencies;

    public UnmuteCommand(JDA jda, DatabaseManager databaseManager) {
        this.jda = jda;
        this.databaseManager = databaseManager;
        this.dependencies = new Dependencies();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equals("unmute"))
            return false;

        if (args.length < 1) {
            sender.sendMessage("Usage: /unmute <player>");
            return true;

        }

        String target = args[0];

        // The connection is closed by try-with-resources on each of the early returns below as
        // well.
        try (Connection connection = databaseManager.getConnection()) {
            PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM mutes WHERE player = ?");
            preparedStatement.setString(1, target);
            ResultSet resultSet = preparedStatement.executeQuery();

            // One matching row is enough; the DELETE then clears all mutes rows for that name, not
            // just the first.
            if (resultSet.next()) {
                PreparedStatement removeStatement = connection.prepareStatement("DELETE FROM mutes WHERE player = ?");
                removeStatement.setString(1, target);
                removeStatement.executeUpdate();

                String notchangedunmutemessagetoadmin = DiscordBans.config.getString("unmute-message-to-admin");
                String unmutemessagetoadmin = notchangedunmutemessagetoadmin.replace("%player%", target);

                // The confirmation is shown in red here, while the embed below uses green.
                sender.sendMessage(ChatColor.RED + unmutemessagetoadmin);


                String punishChannelId = DiscordBans.config.getString("punish-channel");
                TextChannel punishChannel = jda.getTextChannelById(punishChannelId);

                // Reaching this check means the mute is already deleted, so a bad channel id only
                // costs the announcement.
                if (punishChannel == null) {
                    sender.sendMessage(DiscordBans.config.getString("error-punish-channel-message"));
                    return true;
                }

                String unmuteTitle = DiscordBans.config.getString("unmute-title").replace("%player%", target);
                String punisherTitle = DiscordBans.config.getString("punisher-title");

                EmbedBuilder eb = new EmbedBuilder();
                eb.setTitle(unmuteTitle, null);
                eb.setColor(Color.GREEN);
                eb.addField(punisherTitle, sender.getName(), false);

                // This branch returns straight after queuing, so the plain post after it runs only
                // when checkDiscordSRV() returns false.
                if (dependencies.checkDiscordSRV()) {
                    String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(target).getUniqueId());

                    // Without a linked id or a user that can be resolved, the embed is sent with
                    // no mention.
                    User user = discordId != null ? DiscordUtil.getJda().getUserById(discordId) : null;
                    if (user != null) {
                        String mention = user.getAsMention();
                        punishChannel.sendMessage(mention)
                                .setEmbeds(eb.build())
                                .queue();
                    } else {
                        punishChannel.sendMessageEmbeds(eb.build()).queue();
                    }
                    return true;
                }

                punishChannel.sendMessageEmbeds(eb.build())
                        .queue();
            } else {
                // Nothing is deleted on this path.
                sender.sendMessage(ChatColor.RED + "Player not muted");
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + "Error. Check Console");
            // Besides the stack trace, a warning goes through the plugin's logger; the ChatColor
            // code becomes part of that logged text.
            DiscordBans.logger.warning(ChatColor.RED + "Error occurred while unmutting the player.");
        }
        return true;
    }

}
