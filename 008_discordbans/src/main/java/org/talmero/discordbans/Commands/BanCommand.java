/*
 * Handles /ban by storing the target name and reason in a bans table, then confirming to the
 * sender, kicking the target if online and announcing the ban in a configured Discord channel as a
 * red embed. The table is created on demand on each call. The method returns early on a usage
 * error or SQL failure, so nothing is announced or kicked unless the row was written. When
 * Dependencies reports DiscordSRV, the target's linked Discord account is looked up by UUID and
 * mentioned above the embed.
 */
package org.talmero.discordbans.Commands;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.util.DiscordUtil;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.talmero.discordbans.DiscordBans;
import org.talmero.discordbans.Managers.DatabaseManager;
import org.talmero.discordbans.Managers.Dependencies;

/**
 * One instance is registered for the command; the JDA client and database manager are captured at
 * construction and reused on every call.
 */
public class BanCommand implements CommandExecutor {

    private final JDA jda;
    private final DatabaseManager databaseManager;
    private final Dependencies dependencies;

    public BanCommand(JDA jda, DatabaseManager databaseManager) {
        this.jda = jda;
        this.databaseManager = databaseManager;
        this.dependencies = new Dependencies();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any other command name falls through to return true, so Bukkit never prints its own
        // usage text for this executor.
        if (command.getName().equals("ban")) {
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /ban <player> <reason>");
                return true;
            }

            String punisher = sender.getName();
            String targetNick = args[0];
            // Null when no online player has exactly this name; the ban is still stored for an
            // offline target.
            Player target = Bukkit.getPlayerExact(targetNick);
            // Everything after the name is the reason, e.g. args [Steve, griefing, spawn] gives
            // "griefing spawn".
            String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

            try (Connection connection = databaseManager.getConnection()) {
                // Runs before the insert so the first ban works on an empty database; the
                // connection is closed when the try block ends.
                PreparedStatement createTableStatement = connection.prepareStatement(
                        "CREATE TABLE IF NOT EXISTS bans (player VARCHAR(50), reason TEXT)");
                createTableStatement.execute();

                PreparedStatement insertStatement = connection.prepareStatement(
                        "INSERT INTO bans (player, reason) VALUES (?, ?)");
                insertStatement.setString(1, targetNick);
                insertStatement.setString(2, reason);
                insertStatement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
                sender.sendMessage(ChatColor.RED + "An error occurred while banning the player.");
                return true;
            }

            String notChangedMessageToAdmin = DiscordBans.config.getString("ban-message-to-admin");
            String banMessageToAdmin = notChangedMessageToAdmin.replace("%player%", targetNick).replace("%reason%", reason);
            sender.sendMessage(ChatColor.GREEN + banMessageToAdmin);

            String punishChannelId = DiscordBans.config.getString("punish-channel");
            TextChannel punishChannel = jda.getTextChannelById(punishChannelId);
            // This only warns; the embed is still queued below whenever the channel exists.
            if (punishChannel != null && !punishChannel.canTalk()) {
                sender.sendMessage(ChatColor.RED + "Error. Check Console");
                DiscordBans.logger.warning("Can't send a message to the Discord channel. Check Bot Permissions");
            }

            if (target != null) {
                Bukkit.getPlayerExact(targetNick).kick();
            }

            if (punishChannel != null) {
                EmbedBuilder embedBuilder = new EmbedBuilder();
                String title = DiscordBans.config.getString("ban-title").replace("%player%", targetNick);
                String reasonTitle = DiscordBans.config.getString("reason-title");
                String punisherTitle = DiscordBans.config.getString("punisher-title");
                embedBuilder.setTitle(title, null);
                embedBuilder.setColor(Color.RED);
                embedBuilder.addField(reasonTitle, reason, false);
                embedBuilder.addField(punisherTitle, punisher, false);

                // Without DiscordSRV the linked-account lookup is skipped and the embed is sent
                // alone.
                if (dependencies.checkDiscordSRV()) {
                    String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(targetNick).getUniqueId());
                    // Unlinked players have no Discord id; send the embed without a mention then
                    User user = discordId != null ? DiscordUtil.getJda().getUserById(discordId) : null;
                    if (user != null) {
                        String mention = user.getAsMention();
                        // The mention goes in the message text, not the embed, and queue() sends
                        // asynchronously.
                        punishChannel.sendMessage(mention).setEmbeds(embedBuilder.build()).queue();
                    } else {
                        punishChannel.sendMessageEmbeds(embedBuilder.build()).queue();
                    }
                } else {
                    punishChannel.sendMessageEmbeds(embedBuilder.build()).queue();
                }
            } else {
                // Reached when the configured id does not resolve to a channel in the bot's cache;
                // the ban itself was already stored.
                String errorPunish = DiscordBans.config.getString("error-punish-channel-message");
                sender.sendMessage(errorPunish);
            }
            return true;
        }
        return true;
    }
}
