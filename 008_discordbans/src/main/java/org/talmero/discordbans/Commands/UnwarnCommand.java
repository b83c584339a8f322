/*
 * Deletes one warning, chosen by its numeric id and player name, when /unwarn <player> <warn_id>
 * is run, then confirms to the sender and posts a green embed to the configured punish channel.
 * The id is parsed before any database access, so bad input is answered without opening a
 * connection. A warn is removed only when both its id and its player match. The Discord post
 * follows the same mention logic as the other punishment commands and depends on the Dependencies
 * helper.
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
import org.bukkit.entity.Player;
import org.talmero.discordbans.DiscordBans;
import org.talmero.discordbans.Managers.DatabaseManager;
import org.talmero.discordbans.Managers.Dependencies;

public class UnwarnCommand implements CommandExecutor {

    private final JDA jda;
    private final DatabaseManager databaseManager;
    private final Dependencies dependencies;

    public UnwarnCommand(JDA jda, DatabaseManager databaseManager) {
        this.jda = jda;
        this.databaseManager = databaseManager;
        this.dependencies = new Dependencies();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any other command name falls through to the final return true instead of returning
        // false.
        if (command.getName().equals("unwarn")) {
            // Exactly two arguments are required; both "/unwarn Steve 3 spam" and "/unwarn Steve"
            // get the usage line.
            if (args.length != 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /unwarn <player> <warn_id>");
                return true;
            }

            String target = args[0];
            int warnId;
            try {
                // "3" parses to 3; "abc" or a value outside the int range throws and sends the
                // invalid-warn-id text.
                warnId = Integer.parseInt(args[1]);

            } catch (NumberFormatException e) {
                String invalidid = DiscordBans.config.getString("invalid-warn-id");
                sender.sendMessage(ChatColor.RED + invalidid);
                return true;
            }

            try (Connection connection = databaseManager.getConnection()) {
                // Matching on both columns means that warn 3 belonging to another player is not
                // found for Steve, and the no-info message is sent instead.
                PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM warns WHERE id = ? AND player = ?");
                preparedStatement.setInt(1, warnId);
                preparedStatement.setString(2, target);
                ResultSet resultSet = preparedStatement.executeQuery();

                if (resultSet.next()) {
                    PreparedStatement removeStatement = connection.prepareStatement("DELETE FROM warns WHERE id = ? AND player = ?");
                    removeStatement.setInt(1, warnId);
                    removeStatement.setString(2, target);
                    removeStatement.executeUpdate();

                    // Example: "Removed warn %id% from %player%" with Steve and 3 becomes "Removed
                    // warn 3 from Steve".
                    String sucessunwarn = DiscordBans.config.getString("success-unwarn")
                            .replace("%player%", target)
                            .replace("%id%", String.valueOf(warnId));

                    sender.sendMessage(ChatColor.GREEN + sucessunwarn);

                    EmbedBuilder eb = new EmbedBuilder();

                    String unwarn = DiscordBans.config.getString("unwarn-title");
                    // The player placeholder is widened to carry the id, so "%player% unwarned"
                    // becomes "Steve (#3) unwarned".
                    String unwarntitle = unwarn.replace("%player%", target + " (#" + warnId + ")");
                    String punisherTitle = DiscordBans.config.getString("punisher-title");

                    TextChannel punishChannel = jda.getTextChannelById(DiscordBans.config.getString("punish-channel"));

                    // By now the warn row is gone, so a missing channel only skips the Discord
                    // post.
                    if (punishChannel == null) {
                        sender.sendMessage(DiscordBans.config.getString("error-punish-channel-message"));
                        return true;
                    }

                    String punisher = sender.getName();

                    eb.setTitle(unwarntitle);
                    eb.setColor(Color.GREEN);

                    // Senders that are not players, such as the console, are shown as "Console"
                    // rather than by their own name.
                    if (sender instanceof Player) {
                        eb.addField(punisherTitle, punisher, false);
                    } else {
                        eb.addField(punisherTitle, "Console", false);
                    }

                    // Returns right after queuing; the plain post below runs only when
                    // checkDiscordSRV() returns false.
                    if (dependencies.checkDiscordSRV()) {
                        String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(target).getUniqueId());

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
                    // Uses the same placeholders as the success text, so the sender sees which
                    // name and id found nothing.
                    String noinformation = DiscordBans.config.getString("no-info-about-warns")
                            .replace("%player%", target)
                            .replace("%id%", String.valueOf(warnId));

                    sender.sendMessage(ChatColor.RED + noinformation);
                }
                return true;
            } catch (SQLException e) {
                // The reply is generic; the details reach the console through the stack trace.
                sender.sendMessage(ChatColor.RED + "Error. Check Console");
                e.printStackTrace();
                return true;
            }
        }

        return true;
    }

}
