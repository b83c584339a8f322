/*
 * Refuses logins from players with a ban row or an unexpired tempban row, and cancels chat from
 * players with an unexpired mute row. Each event opens a new connection from DatabaseManager. Both
 * handlers go through find, which binds the name and, when asked, the current time, and returns
 * the first row's first two columns.
 */
package org.talmero.discordbans.Events;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.talmero.discordbans.DiscordBans;
import org.talmero.discordbans.Managers.DatabaseManager;

/**
 * Keeps banned and temporarily banned players out and blocks the chat of muted players, telling
 * each why with the messages of config.yml.
 */
public class EventListener implements Listener {

    private final DatabaseManager databaseManager;

    public EventListener(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        String player = event.getPlayer().getName();
        try (Connection connection = databaseManager.getConnection()) {
            // Bans are checked before tempbans, so a player with both gets the permanent message.
            // COLLATE NOCASE makes a row stored as bob refuse Bob.
            if (find(connection, "SELECT * FROM bans WHERE player = ? COLLATE NOCASE", player, false) != null) {
                event.disallow(PlayerLoginEvent.Result.KICK_BANNED, DiscordBans.config.getString("message-baned"));
            } else if (find(connection, "SELECT * FROM tempbans WHERE player = ? COLLATE NOCASE AND end_duration > ?", player, true) != null) {
                event.disallow(PlayerLoginEvent.Result.KICK_BANNED, DiscordBans.config.getString("message-tempbaned"));
            }
        } catch (SQLException e) {
            DiscordBans.logger.warning("Can't check the bans of " + player + ": " + e.getMessage());
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        String player = event.getPlayer().getName();
        try (Connection connection = databaseManager.getConnection()) {
            // mute[0] is the duration text, such as 2s, and mute[1] the reason; both are filled
            // into the configured message.
            String[] mute = find(connection, "SELECT duration, reason FROM mutes WHERE player = ? COLLATE NOCASE AND end_duration > ?", player, true);
            if (mute != null) {
                event.setCancelled(true);
                event.getPlayer().sendMessage(ChatColor.RED + DiscordBans.config.getString("mute-message")
                        .replace("%player%", player).replace("%duration%", mute[0]).replace("%reason%", mute[1]));
            }
        } catch (SQLException e) {
            DiscordBans.logger.warning("Can't check the mute of " + player + ": " + e.getMessage());
        }
    }

    // The first two columns of the player's first row, or null when there is none; the time
    // limit, where the query has one, is now.
    private String[] find(Connection connection, String query, String player, boolean now) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, player);
            // When now is true, the query must take the time as its second placeholder; queries
            // without one pass false.
            if (now) statement.setLong(2, System.currentTimeMillis());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? new String[] {resultSet.getString(1), resultSet.getString(2)} : null;
            }
        }
    }
}
