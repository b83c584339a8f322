package org.talmero.discordbans.Managers;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.util.DiscordUtil;

import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.talmero.discordbans.DiscordBans;

/**
 * Holds its collaborators in static fields, so checkWarns only works after an instance has been
 * constructed; each new instance replaces the shared database manager.
 */
public class CheckWarns {

    private static DatabaseManager databaseManager;

    private static Dependencies dependencies;

    // конструктор
    public CheckWarns(DatabaseManager databaseManager) {
        CheckWarns.databaseManager = databaseManager;
        dependencies = new Dependencies();
    }

    // функция с проверкой по 3 предупреждению
    public static void checkWarns(String target) {
        // The connection is closed by try-with-resources, but the statements and result set opened
        // on it are not closed individually.
        try (Connection connection = databaseManager.getConnection()) {
            String countQuery = "SELECT COUNT(*) FROM warns WHERE player = ?";
            PreparedStatement countStatement = connection.prepareStatement(countQuery);
            countStatement.setString(1, target);
            ResultSet resultSet = countStatement.executeQuery();
            if (resultSet.next()) { // проверка, если resultSet возвращает какие нибудь значения (количество предупреждений)
                int warningCount = resultSet.getInt(1); // получаем значение и заносим его в int
                // Any count of 3 or more triggers a ban, unless the player already has a bans row.
                PreparedStatement bannedStatement = connection.prepareStatement("SELECT player FROM bans WHERE player = ?");
                bannedStatement.setString(1, target);
                if (warningCount >= 3 && !bannedStatement.executeQuery().next()) { // если количество предупреждений больше либо равно 3
                    // выполнение sql запроса на создание таблицы bans, если такой не существует, далее вносить туда новые
                    PreparedStatement createTableStatement = connection.prepareStatement("CREATE TABLE IF NOT EXISTS bans (player VARCHAR(50), reason TEXT)");
                    createTableStatement.execute();
                    PreparedStatement insertStatement = connection.prepareStatement("INSERT INTO bans (player, reason) VALUES (?, ?)");
                    insertStatement.setString(1, target);
                    insertStatement.setString(2, "3 warns");
                    insertStatement.executeUpdate(); // добавление записи в бд
                    // If the configured id does not match a channel, the ban row is already stored
                    // and only the announcement is skipped.
                    String punishChannelId = DiscordBans.config.getString("punish-channel"); // получаем id канала для отправки сообщения
                    TextChannel punishChannel = DiscordBans.jda.getTextChannelById(punishChannelId); // получаем канал в дискорде по id
                    // выполняем если канал найден
                    if (punishChannel != null) {
                        // Automatic bans have no human punisher, so the embed shows a fixed name.
                        String punisher = "CONSOLE";
                        String reason = DiscordBans.config.getString("3-warns-reason-ban"); // причина
                        // строим сообщение
                        EmbedBuilder eb = new EmbedBuilder();
                        // A missing ban-title key makes getString return null and this line
                        // throws, after the ban row was inserted.
                        String title = DiscordBans.config.getString("ban-title").replace("%player%", target);
                        String reasonTitle = DiscordBans.config.getString("reason-title");
                        String punisherTitle = DiscordBans.config.getString("punisher-title");
                        eb.setTitle(title, null);
                        eb.setColor(Color.RED);
                        eb.addField(reasonTitle, reason, false);
                        eb.addField(punisherTitle, punisher, false);
                        // кикаем игрока, если он онлайн
                        if (Bukkit.getPlayerExact(target) != null) {
                            Bukkit.getPlayerExact(target).kick();
                        }
                        // проверка разных зависимостей
                        if (dependencies.checkDiscordSRV()) {
                            // getOfflinePlayer by name may resolve a UUID that was never linked,
                            // in which case getDiscordId yields null.
                            String discordId = DiscordSRV.getPlugin().getAccountLinkManager().getDiscordId(Bukkit.getOfflinePlayer(target).getUniqueId()); // получаем дс id игрока который получил бан
                            User user = discordId != null ? DiscordUtil.getJda().getUserById(discordId) : null; // получаем сам класс discord пользователя
                            if (user != null) {
                                String mention = user.getAsMention(); // получаем его как тег <@userid>
                                punishChannel.sendMessage(mention).setEmbeds(eb.build()).queue(); // отправка сообщения с тегом и эмбедом в поставленный канал
                            } else {
                                punishChannel.sendMessageEmbeds(eb.build()).queue(); // аккаунт не привязан или не найден, отправка только эмбеда
                            }
                        } else {
                            punishChannel.sendMessageEmbeds(eb.build()).queue(); // отправка эмбеда
                        }
                    } else {
                        DiscordBans.logger.warning("Can't send message to discord channel. Check Bot Permissions"); // ошибка если не удалось найти канал
                    }
                }
            }
        } catch (SQLException error) {
            error.printStackTrace();
        }
    }
}
