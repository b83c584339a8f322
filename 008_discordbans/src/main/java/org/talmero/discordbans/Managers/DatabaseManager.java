package org.talmero.discordbans.Managers;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.talmero.discordbans.DiscordBans;

/**
 * Opens connections to the plugin's SQLite database (database.db in the data folder). Every call
 * to getConnection opens a new connection, since every caller closes the one it gets.
 */
public class DatabaseManager {

    private final DiscordBans plugin;
    private final String url;

    public DatabaseManager(DiscordBans plugin) {
        this.plugin = plugin;
        plugin.getDataFolder().mkdirs();
        this.url = "jdbc:sqlite:" + new File(plugin.getDataFolder(), "database.db").getAbsolutePath();
        createTables();
    }

    // The tables the commands create on demand, made at start so every command finds them.
    private void createTables() {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS bans (player VARCHAR(50), reason TEXT)");
            statement.execute("CREATE TABLE IF NOT EXISTS tempbans (player VARCHAR(50), duration VARCHAR(20), reason TEXT, end_duration BIGINT)");
            statement.execute("CREATE TABLE IF NOT EXISTS mutes (player VARCHAR(50), duration VARCHAR(20), reason TEXT, end_duration BIGINT)");
            statement.execute("CREATE TABLE IF NOT EXISTS warns (id INTEGER PRIMARY KEY AUTOINCREMENT, player VARCHAR(50), reason TEXT)");
        } catch (SQLException e) {
            plugin.getLogger().severe("Can't create the database tables: " + e.getMessage());
        }
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url);
    }
}
