/*
 * Handles /tempban: parses a duration like 1h30m into milliseconds and writes the target, raw
 * duration, reason and ban end time into a tempbans table. It then confirms to the sender, posts
 * an orange embed to the configured Discord channel and finally kicks the target if online. The
 * usage, duration and database checks each return early, so later stages run only when earlier
 * ones passed. Unlike the permanent ban, the kick comes after the Discord message is queued and
 * carries a configured message. The duration parser matches the one in the mute command.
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
 * Built once at plugin enable; all calls share its JDA client, database manager and Dependencies
 * instance.
 */
public class TempBanCommand implements CommandExecutor {

    private final JDA jda;
    private final DatabaseManager databaseManager;
    private final Dependencies dependencies;

    public TempBanCommand(JDA jda, DatabaseManager databaseManager) {
        this.jda = jda;
        this.databaseManager = databaseManager;
        this.dependencies = new Dependencies();

    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equals("tempban")) {
            // Three arguments at minimum: player, duration and a reason of one or more words.
            if (args.length < 3) {
                sender.sendMessage(ChatColor.RED + "Usage: /tempban <player> <duration> <reason>");
                return true;
            }

            String punisher = sender.getName();
            String targetNick = args[0];
            String duration = args[1];
            // Reason words begin at index 2, so /tempban Steve 1d x-ray use gives "x-ray use".
            String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

            // Epoch milliseconds at which the ban ends, e.g. "2d" gives now + 172,800,000. An
            // unparsable duration gives 0 and is refused.
            long durationMillis = parseDurationToMillis(duration);
            // Also refuses a zero total such as "0h", which would end the ban at the moment it
            // starts.
            if (durationMillis <= 0) {
                sender.sendMessage(ChatColor.RED + "Usage: /tempban <player> <duration> <reason>");
                return true;
            }
            long endTimeMillis = System.currentTimeMillis() + durationMillis;

            try (Connection connection = databaseManager.getConnection()) {
                PreparedStatement createTableStatement = connection.prepareStatement(
                        "CREATE TABLE IF NOT EXISTS tempbans (player VARCHAR(50), duration VARCHAR(20), reason TEXT, end_duration BIGINT)");
                createTableStatement.execute();

                PreparedStatement insertStatement = connection.prepareStatement(
                        "INSERT INTO tempbans (player, duration, reason, end_duration) VALUES (?, ?, ?, ?)");
                insertStatement.setString(1, targetNick);
                insertStatement.setString(2, duration);
                insertStatement.setString(3, reason);
                insertStatement.setLong(4, endTimeMillis);
                insertStatement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
                // Returning here skips the confirmation, the embed and the kick.
                sender.sendMessage(ChatColor.RED + "An error occurred while processing the tempban.");
                return true;
            }

            String tempbanmessagetoadmin = DiscordBans.config.getString("tempban-message-to-admin");
            // Placeholders %player%, %reason% and %duration% are filled with the raw arguments.
            String tempbanmessageadmin = tempbanmessagetoadmin.replace("%player%", targetNick).replace("%reason%", reason).replace("%duration%", duration);
            sender.sendMessage(ChatColor.GREEN + tempbanmessageadmin);

            String punishChannelId = DiscordBans.config.getString("punish-channel");
            TextChannel punishChannel = jda.getTextChannelById(punishChannelId);

            String title = DiscordBans.config.getString("tempban-title");
            String tempBanTitle = title.replace("%player%", targetNick);
            String durationTitle = DiscordBans.config.getString("duration-title");
            String reasontitle = DiscordBans.config.getString("reason-title");
            String punishertitle = DiscordBans.config.getString("punisher-title");

            if (punishChannel != null) {
                EmbedBuilder eb = new EmbedBuilder();
                eb.setTitle(tempBanTitle, null);
                eb.setColor(Color.ORANGE);
                eb.addField(durationTitle, duration, false);
                eb.addField(reasontitle, reason, false);
                // Non-player senders appear as "CONSOLE" in the punisher field.
                if (sender instanceof Player) {
                    eb.addField(punishertitle, punisher, false);
                } else {
                    eb.addField(punishertitle, "CONSOLE", false);
                }
                // Only with DiscordSRV is the linked account looked up; the target's UUID comes
                // from its name via getOfflinePlayer.
                if (dependencies.checkDiscordSRV()) {
                    String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(targetNick).getUniqueId());
                    // Unlinked players have no Discord id; send the embed without a mention then
                    User user = discordId != null ? DiscordUtil.getJda().getUserById(discordId) : null;
                    if (user != null) {
                        String mention = user.getAsMention();
                        punishChannel.sendMessage(mention).setEmbeds(eb.build()).queue();
                    } else {
                        punishChannel.sendMessageEmbeds(eb.build()).queue();
                    }
                } else {
                    punishChannel.sendMessageEmbeds(eb.build()).queue();
                }
            } else {
                String errorpunish = DiscordBans.config.getString("error-punish-channel-message");
                sender.sendMessage(errorpunish);
            }
            // Looked up again here after the Discord message is queued; a target who is not online
            // is only stored and announced.
            Player targetPlayer = Bukkit.getPlayerExact(targetNick);
            if (targetPlayer != null) {
                String banplayermessage = DiscordBans.config.getString("message-tempbaned");
                // The kick text is used as configured, without player or duration placeholders.
                targetPlayer.kickPlayer(banplayermessage);
            }
            return true;
        }
        return true;
    }

    /**
     * Returns the total length in milliseconds, e.g. "1h30m" splits to [1, h, 30, m] and gives
     * 3,600,000 + 1,800,000 = 5,400,000.
     */
    private long parseDurationToMillis(String duration) {
        try {
            // Splits e.g. "1d12h" into alternating number and unit parts
            String[] parts = duration.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
            long millis = 0;
            // Even indices hold numbers and odd ones units, so the loop reads one pair per step.
            for (int i = 0; i < parts.length; i += 2) {
                int value = Integer.parseInt(parts[i]);
                String unit = parts[i + 1].toLowerCase();
                // Units are lowercased first, so "2D" and "2d" are equal; "m" always means
                // minutes.
                switch (unit) {
                    case "ms" -> millis += value;
                    case "s" -> millis += (long) value * 1000;
                    case "m" -> millis += (long) value * 1000 * 60;
                    case "h" -> millis += (long) value * 1000 * 60 * 60;
                    case "d" -> millis += (long) value * 1000 * 60 * 60 * 24;
                    // An unrecognised unit returns 0 at once, even if earlier pairs were valid.
                    default -> {
                        return 0;
                    }
                }
            }
            return millis;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
