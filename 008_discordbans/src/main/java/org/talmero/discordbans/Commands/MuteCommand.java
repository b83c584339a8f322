/*
 * Handles /mute by turning a duration such as 1d12h into milliseconds and storing the target, raw
 * duration, reason and absolute end time in a mutes table. It then informs the sender and the
 * online target and posts an orange embed to the configured Discord channel. The end time is epoch
 * milliseconds, so anything reading the row only needs the current clock to decide whether it has
 * passed. parseDurationToMillis is the only check on the duration; any result of zero or less
 * aborts before the database is touched. The Discord part follows the ban command, including the
 * optional DiscordSRV mention.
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
 * Constructed with the JDA client and DatabaseManager it uses on every call.
 */
public class MuteCommand implements CommandExecutor {

    private final JDA jda;
    private final DatabaseManager databaseManager;
    private final Dependencies dependencies;

    public MuteCommand(JDA jda, DatabaseManager databaseManager) {
        this.jda = jda;
        this.databaseManager = databaseManager;
        this.dependencies = new Dependencies();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equals("mute")) {
            // Needs the player, a duration and at least one reason word; reason words start at
            // index 2.
            if (args.length < 3) {
                sender.sendMessage(ChatColor.RED + "Usage: /mute <player> <duration> <reason>");
                return true;
            }
            String punisher = sender.getName();
            String targetNick = args[0];
            // Kept as typed for the duration column, the messages and the embed; only the parsed
            // value decides the end time.
            String duration = args[1];
            String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

            // End time is absolute epoch milliseconds, e.g. "1h" gives now + 3,600,000. An
            // unparsable duration gives 0 and is refused.
            long durationMillis = parseDurationToMillis(duration);
            // Also rejects a parsed zero such as "0m", which would otherwise store a mute that is
            // already over.
            if (durationMillis <= 0) {
                sender.sendMessage(ChatColor.RED + "Usage: /mute <player> <duration> <reason>");
                return true;
            }
            long endTimeMillis = System.currentTimeMillis() + durationMillis;

            try (Connection connection = databaseManager.getConnection()) {
                PreparedStatement createTableStatement = connection.prepareStatement(
                        "CREATE TABLE IF NOT EXISTS mutes (player VARCHAR(50), duration VARCHAR(20), reason TEXT, end_duration BIGINT)");
                createTableStatement.execute();

                PreparedStatement insertStatement = connection.prepareStatement(
                        "INSERT INTO mutes (player, duration, reason, end_duration) VALUES (?, ?, ?, ?)");
                insertStatement.setString(1, targetNick);
                insertStatement.setString(2, duration);
                insertStatement.setString(3, reason);
                insertStatement.setLong(4, endTimeMillis);
                insertStatement.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
                // Failure is logged and reported, and no message or embed follows.
                DiscordBans.logger.warning(ChatColor.RED + "An error occurred while processing the tempmute.");
                sender.sendMessage(ChatColor.RED + "Error. Check console");
                return true;
            }

            String messagetoadmin = DiscordBans.config.getString("mute-message-to-admin");
            String messagechangedtoadmin = messagetoadmin.replace("%player%", targetNick).replace("%duration%", duration).replace("%reason%", reason);
            sender.sendMessage(ChatColor.GREEN + messagechangedtoadmin);

            String mutemessagenotchanged = DiscordBans.config.getString("mute-message");
            String mutemessagechanged = mutemessagenotchanged.replace("%player%", targetNick).replace("%duration%", duration).replace("%reason%", reason);

            // Only online players are told; the mute itself exists only as the stored row.
            if (Bukkit.getPlayerExact(targetNick) != null) {
                Bukkit.getPlayerExact(targetNick).sendMessage(ChatColor.RED + mutemessagechanged);
            }
            String punishChannelId = DiscordBans.config.getString("punish-channel");
            TextChannel punishChannel = jda.getTextChannelById(punishChannelId);

            // Titles are read before the channel check, so they are fetched even when no embed is
            // sent.
            String title = DiscordBans.config.getString("mute-title");
            String muteTitle = title.replace("%player%", targetNick);
            String durationTitle = DiscordBans.config.getString("duration-title");
            String reasontitle = DiscordBans.config.getString("reason-title");
            String punishertitle = DiscordBans.config.getString("punisher-title");

            if (punishChannel != null) {
                EmbedBuilder eb = new EmbedBuilder();
                eb.setTitle(muteTitle, null);
                eb.setColor(Color.ORANGE);
                eb.addField(durationTitle, duration, false);
                eb.addField(reasontitle, reason, false);
                // A console or command-block sender is shown as "Console" instead of its name.
                if (sender instanceof Player) {
                    eb.addField(punishertitle, punisher, false);
                } else {
                    eb.addField(punishertitle, "Console", false);
                }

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
            return true;
        }
        return true;
    }

    /**
     * Sums every number-unit pair, e.g. "1d12h" splits to [1, d, 12, h] and gives 86,400,000 +
     * 43,200,000 = 129,600,000; malformed input returns 0 rather than throwing.
     */
    private long parseDurationToMillis(String duration) {
        try {
            // Splits e.g. "1d12h" into alternating number and unit parts
            String[] parts = duration.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
            long millis = 0;
            for (int i = 0; i < parts.length; i += 2) {
                // The int is widened before multiplying, so "30d" yields 2,592,000,000 without
                // overflowing int; a number beyond int range throws and returns 0.
                int value = Integer.parseInt(parts[i]);
                // A trailing number with no unit, as in "90" or "1h30", makes i + 1 run past the
                // array and ends in 0; units are case-insensitive, so "1H" works.
                String unit = parts[i + 1].toLowerCase();
                switch (unit) {
                    // "ms" arrives as one part because the split only breaks between digits and
                    // non-digits.
                    case "ms" -> millis += value;
                    case "s" -> millis += (long) value * 1000;
                    case "m" -> millis += (long) value * 1000 * 60;
                    case "h" -> millis += (long) value * 1000 * 60 * 60;
                    case "d" -> millis += (long) value * 1000 * 60 * 60 * 24;
                    // An unknown unit such as "w" discards any sum built so far.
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
