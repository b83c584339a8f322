/*
 * Records a warning when /warn <player> <reason> is run. It makes sure the warns table exists,
 * inserts the player and reason, reads back the generated id and posts an orange embed with the
 * reason and punisher to the configured punish channel. The sender then gets a success message
 * carrying the new id. After the database work succeeds, CheckWarns.checkWarns is called for the
 * target.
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
import java.util.Arrays;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.talmero.discordbans.DiscordBans;
import org.talmero.discordbans.Managers.CheckWarns;
import org.talmero.discordbans.Managers.DatabaseManager;
import org.talmero.discordbans.Managers.Dependencies;

public class WarnCommand implements CommandExecutor {
    private final JDA jda;
    private final DatabaseManager databaseManager;
    private final CheckWarns checkWarns;
    private final Dependencies dependencies;

    public WarnCommand(JDA jda, DatabaseManager databaseManager) {
        this.jda = jda;
        this.databaseManager = databaseManager;
        this.checkWarns = new CheckWarns(databaseManager);
        this.dependencies = new Dependencies(); // Инициализируем Dependencies
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Unlike the other commands here, the name is compared ignoring case.
        if (command.getName().equalsIgnoreCase("warn")) {
            // A reason is required, so at least two arguments are needed.
            if (args.length < 2) {
                sender.sendMessage("Usage: /warn <player> <reason>");
                return true;
            }

            String target = args[0];
            // Everything after the player name forms the reason: "/warn Steve spam in chat" stores
            // "spam in chat".
            String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

            try (Connection connection = databaseManager.getConnection()) {
                // Runs on every warn so the insert below never meets a missing table; the id
                // column is what /unwarn later targets.
                PreparedStatement createTableStatement = connection.prepareStatement("CREATE TABLE IF NOT EXISTS warns (id INTEGER PRIMARY KEY AUTOINCREMENT, player VARCHAR(50), reason TEXT)");
                createTableStatement.execute();

                PreparedStatement insertStatement = connection.prepareStatement("INSERT INTO warns (player, reason) VALUES (?, ?)");
                insertStatement.setString(1, target);
                insertStatement.setString(2, reason);
                insertStatement.executeUpdate();

                EmbedBuilder eb = new EmbedBuilder();


                String warntitle = DiscordBans.config.getString("warn-title");
                String reasontitle = DiscordBans.config.getString("reason-title");
                String punishertitle = DiscordBans.config.getString("punisher-title");
                String punisher = sender.getName();

                TextChannel punishChannel = jda.getTextChannelById(DiscordBans.config.getString("punish-channel"));

                // Stays -1 when the driver returns no generated key; the embed then has no title
                // and the success message shows -1 as the id.
                int generatedId = -1;
                ResultSet generatedKeys = insertStatement.getGeneratedKeys();
                if (generatedKeys.next()) {
                    generatedId = generatedKeys.getInt(1);
                    // Example: "%player% warned (#%id%)" with Steve and id 7 gives "Steve warned
                    // (#7)".
                    String warntitlechanged = warntitle.replace("%player%", target).replace("%id%", String.valueOf(generatedId));

                    eb.setTitle(warntitlechanged);
                }

                eb.setColor(Color.ORANGE);
                eb.addField(reasontitle, reason, false);
                eb.addField(punishertitle, punisher, false);

                // Unlike in the un-commands, a missing channel does not return early: the warn is
                // already stored, the success message is still sent and CheckWarns still runs.
                if (punishChannel == null) {
                    sender.sendMessage(DiscordBans.config.getString("error-punish-channel-message"));
                } else if (dependencies.checkDiscordSRV()) {
                    // Looks up the linked Discord account through DiscordSRV by the target's UUID;
                    // a null id or an unknown user leads to a post without a mention.
                    String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(target).getUniqueId()); // Получаем ID пользователя по имени игрока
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
                sender.sendMessage(ChatColor.GREEN + DiscordBans.config.getString("success-warn").replace("%player%", target).replace("%id%", String.valueOf(generatedId)));
            } catch (SQLException error) {
                error.printStackTrace();
                sender.sendMessage(ChatColor.RED + "Error. Check Console");
                // Returning here skips the CheckWarns call below.
                return true;
            }
            // The threshold check runs only once the warn is stored.
            CheckWarns.checkWarns(target);
        }

        return true;
    }
}
