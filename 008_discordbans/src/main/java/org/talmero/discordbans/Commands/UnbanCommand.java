/*
 * Lifts a player's ban when /unban <player> is run. It looks the name up in the bans and tempbans
 * tables, deletes that player's rows from bans, tempbans and warns on one connection, then tells
 * the sender and posts a green embed to the Discord channel set by the punish-channel config key.
 * The JDA instance and DatabaseManager come in through the constructor. The Dependencies helper is
 * built here and is only consulted to decide whether the post can mention the player's linked
 * Discord account. All lookups match the exact name string given as the first argument.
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

public class UnbanCommand implements CommandExecutor {

    /**
     * Bot client used only to resolve the punish channel by its configured id; mentions of linked
     * users go through DiscordSRV's own JDA instead.
     */
    private final JDA jda;
    private final DatabaseManager databaseManager;
    private final Dependencies dependencies;

    public UnbanCommand(JDA jda, DatabaseManager databaseManager) {
        this.jda = jda;
        this.databaseManager = databaseManager;
        this.dependencies = new Dependencies();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false lets Bukkit answer with the command's usage text; this executor only
        // acts on the name "unban".
        if (!command.getName().equals("unban"))
            return false;

        // Only args[0] is read, so "/unban Steve extra" acts on Steve and ignores the rest.
        if (args.length < 1) {
            sender.sendMessage("Usage: /unban <player>");
            return true;
        }

        String target = args[0];

        // try-with-resources closes the connection on every return path inside, including the
        // early return when the channel is missing.
        try (Connection connection = databaseManager.getConnection()) {
            // Both placeholders get the same name, one for each SELECT of the UNION ALL; only the
            // first row is read, so a name found in both tables is handled the same as one found
            // in either.
            PreparedStatement preparedStatement = connection.prepareStatement(
                    "SELECT player FROM bans WHERE player = ? UNION ALL SELECT player FROM tempbans WHERE player = ?");
            preparedStatement.setString(1, target);
            preparedStatement.setString(2, target);
            ResultSet resultSet = preparedStatement.executeQuery();

            // A row in bans or tempbans opens the cleanup; a player with only warns gets
            // "Player not banned" and nothing is deleted.
            if (resultSet.next()) {
                // Runs whenever a ban of either kind was found, so for a player with only a
                // tempban this delete simply affects zero rows.
                PreparedStatement removeStatement = connection.prepareStatement("DELETE FROM bans WHERE player = ?");
                removeStatement.setString(1, target);
                removeStatement.executeUpdate();

                // Temp bans and warns are cleared after the permanent ban row, if any, is gone; each
                // SELECT just decides whether its DELETE runs.
                PreparedStatement tempBanStatement = connection.prepareStatement("SELECT * FROM tempbans WHERE player = ?");
                tempBanStatement.setString(1, target);

                ResultSet tempBanResultSet = tempBanStatement.executeQuery();
                if (tempBanResultSet.next()) {
                    PreparedStatement removeTempBanStatement = connection.prepareStatement("DELETE FROM tempbans WHERE player = ?");
                    removeTempBanStatement.setString(1, target);
                    removeTempBanStatement.executeUpdate();
                }

                PreparedStatement unWarnStatement = connection.prepareStatement("SELECT * FROM warns WHERE player = ?");
                unWarnStatement.setString(1, target);

                ResultSet unwarnSet = unWarnStatement.executeQuery();
                if (unwarnSet.next()) {
                    PreparedStatement removeWarnsStatement = connection.prepareStatement("DELETE FROM warns WHERE player = ?");
                    removeWarnsStatement.setString(1, target);
                    removeWarnsStatement.executeUpdate();
                }

                String unbanmessagetoadmin = DiscordBans.config.getString("unban-message-to-admin");
                // Example: with "%player% has been unbanned" configured and target Steve, the
                // sender sees "Steve has been unbanned" in green.
                String unbanmessageadmin = unbanmessagetoadmin.replace("%player%", target);
                sender.sendMessage(ChatColor.GREEN + unbanmessageadmin);

                String punishChannelId = DiscordBans.config.getString("punish-channel");
                TextChannel punishChannel = jda.getTextChannelById(punishChannelId);

                // The database rows are already deleted by this point, so a missing or wrong
                // punish-channel id only skips the Discord post; the unban itself stands.
                if (punishChannel == null) {
                    sender.sendMessage(DiscordBans.config.getString("error-punish-channel-message"));
                    return true;
                }

                String unbanTitle = DiscordBans.config.getString("unban-title").replace("%player%", target);
                String punisherTitle = DiscordBans.config.getString("punisher-title");

                EmbedBuilder eb = new EmbedBuilder();
                eb.setTitle(unbanTitle, null);
                eb.setColor(Color.GREEN);
                // The punisher field carries sender.getName() for players and the console alike.
                eb.addField(punisherTitle, sender.getName(), false);

                if (dependencies.checkDiscordSRV()) {
                    // Bukkit resolves the name to an offline player's UUID, and DiscordSRV maps
                    // that UUID to a linked Discord id, or null when no link exists.
                    String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(target).getUniqueId());

                    // A null id or a user that can't be found leaves user null, and the embed is
                    // then posted without a mention.
                    User user = discordId != null ? DiscordUtil.getJda().getUserById(discordId) : null;
                    if (user != null) {
                        String mention = user.getAsMention();
                        punishChannel.sendMessage(mention)
                                .setEmbeds(eb.build())
                                .queue();
                    } else {
                        punishChannel.sendMessageEmbeds(eb.build()).queue();
                    }
                } else {
                    punishChannel.sendMessageEmbeds(eb.build())
                            .queue();
                }
            } else {
                sender.sendMessage(ChatColor.RED + "Player not banned");
            }
            return true;
        } catch (SQLException e) {
            // The stack trace goes to the server console while the sender gets only a short red
            // message; true is still returned so Bukkit adds no usage text.
            e.printStackTrace();
            sender.sendMessage(ChatColor.RED + "Error occurred while unbanning the player.");
        }
        return true;
    }

}
