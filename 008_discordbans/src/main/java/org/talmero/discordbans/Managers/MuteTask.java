/*
 * Deletes every mute row whose end_duration is at or before now, opening its own connection each
 * run and logging rather than throwing when SQL fails.
 */
package org.talmero.discordbans.Managers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.bukkit.scheduler.BukkitRunnable;
import org.talmero.discordbans.DiscordBans;

/**
 * Lifts the mutes whose end time has passed; DiscordBans runs it every 10 seconds.
 */
public class MuteTask extends BukkitRunnable {

    private final DatabaseManager databaseManager;

    public MuteTask(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    @Override
    public void run() {
        try (Connection connection = databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM mutes WHERE end_duration <= ?")) {
            // The <= here and the > in EventListener split rows cleanly: a row is either still in
            // force or ready to delete, never both.
            statement.setLong(1, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException e) {
            DiscordBans.logger.warning("Can't lift the expired mutes: " + e.getMessage());
        }
    }
}
