/*
 * Opens one JDBC connection to either SQLite or MySQL, chosen by the configured database type, and
 * creates three tables: player links, chat history and users. It then serves that connection
 * through raw statement helpers and through typed methods for links, chat history and player info.
 * init() must run before any other method, because the shared connection stays null until
 * initSQLite or initMySQL assigns it. All methods use that single connection with no locking of
 * their own. The database type also picks the dialect-specific SQL in createTables and
 * updatePlayerInfo.
 */
package com.fenlarex.database;

import com.fenlarex.config.ConfigManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.plugin.java.JavaPlugin;

public class DatabaseManager {
    
    private final JavaPlugin plugin;
    private final ConfigManager config;
    /**
     * Shared by every query method; null until init succeeds, and only closed by close().
     */
    private Connection connection;
    private String databaseType;
    
    public DatabaseManager(JavaPlugin plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
        // Lowercased once here, so config values such as "SQLite" or "MYSQL" still match the
        // lowercase comparisons in init, createTables and updatePlayerInfo.
        this.databaseType = config.getDatabaseType().toLowerCase();
    }
    
    /**
     * Initialize database connection and create tables
     */
    public void init() {
        // Any failure, including an unknown type, is logged and disables the plugin, which then
        // does not go on with a null or partly set-up connection.
        try {
            // Initialize connection based on type
            if (databaseType.equals("sqlite")) {
                initSQLite();
            } else if (databaseType.equals("mysql")) {
                initMySQL();
            } else {
                throw new RuntimeException("Unknown database type: " + databaseType);
            }
            
            // Create tables
            createTables();
            
            plugin.getLogger().info("Database initialized successfully!");
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize database!");
            e.printStackTrace();
            plugin.getServer().getPluginManager().disablePlugin(plugin);
        }
    }
    
    /**
     * Initialize SQLite database
     */
    private void initSQLite() throws SQLException {
        String path = config.getSQLitePath();
        // The path is used as given: a relative path resolves against the server process's working
        // directory, and the SQLite driver creates the file if it does not exist.
        String url = "jdbc:sqlite:" + path;
        
        connection = DriverManager.getConnection(url);
        plugin.getLogger().info("Connected to SQLite database: " + path);
    }
    
    /**
     * Initialize MySQL database
     */
    private void initMySQL() throws SQLException {
        String host = config.getMySQLHost();
        int port = config.getMySQLPort();
        String database = config.getMySQLDatabase();
        String username = config.getMySQLUsername();
        String password = config.getMySQLPassword();
        
        String url = "jdbc:mysql://" + host + ":" + port + "/" + database;
        
        connection = DriverManager.getConnection(url, username, password);
        plugin.getLogger().info("Connected to MySQL database: " + host + ":" + port);
    }
    
    /**
     * Create database tables
     */
    private void createTables() throws SQLException {
        // Determine AUTO_INCREMENT syntax (SQLite uses AUTOINCREMENT, MySQL uses AUTO_INCREMENT)
        boolean isMySQL = databaseType.equals("mysql");
        String primaryKey = isMySQL ? "INT PRIMARY KEY AUTO_INCREMENT" : "INTEGER PRIMARY KEY AUTOINCREMENT";
        
        // Player links table
        String createLinksTable = "CREATE TABLE IF NOT EXISTS player_links (" +
                "id " + primaryKey + "," +
                "minecraft_uuid VARCHAR(36) UNIQUE NOT NULL," +
                "discord_id BIGINT UNIQUE NOT NULL," +
                "linked_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                ")";
        
        // Chat history table
        String createChatTable = "CREATE TABLE IF NOT EXISTS chat_history (" +
                "id " + primaryKey + "," +
                "source VARCHAR(20) NOT NULL," +
                "player_name VARCHAR(16) NOT NULL," +
                "message TEXT NOT NULL," +
                "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                ")";
        
        // Users table
        String createUsersTable = "CREATE TABLE IF NOT EXISTS users (" +
                "id " + primaryKey + "," +
                "minecraft_uuid VARCHAR(36) UNIQUE NOT NULL," +
                "minecraft_name VARCHAR(16) NOT NULL," +
                "discord_id BIGINT," +
                "first_join TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                "last_join TIMESTAMP" +
                ")";
        
        // Execute table creation
        executeUpdate(createLinksTable);
        // CREATE TABLE IF NOT EXISTS makes these calls harmless on every start, but an existing
        // table is never altered, so a column change made here will not reach databases that were
        // already created.
        executeUpdate(createChatTable);
        executeUpdate(createUsersTable);
        
        plugin.getLogger().info("Database tables created/verified!");
    }
    
    /**
     * Execute UPDATE/INSERT/DELETE query
     */
    public void executeUpdate(String sql) throws SQLException {
        // try-with-resources closes the statement after each call; the SQL text runs as given,
        // with no parameter binding.
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }
    
    /**
     * Execute SELECT query
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        // The statement closes itself when the caller closes the returned ResultSet; closing it
        // here would also close the ResultSet.
        Statement statement = connection.createStatement();
        statement.closeOnCompletion();
        return statement.executeQuery(sql);
    }
    
    /**
     * Prepare a statement
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // The caller owns the returned statement and must close it; each typed method below does
        // this with try-with-resources.
        return connection.prepareStatement(sql);
    }
    
    /**
     * Get the connection
     */
    public Connection getConnection() {
        // Returns the shared connection, which is null before init succeeds; closing it through
        // this reference also stops every method of this class from working.
        return connection;
    }
    
    /**
     * Close database connection
     */
    public void close() {
        try {
            // The null check covers an init that never ran or that failed, and isClosed keeps a
            // second call from closing twice, so close() can be called repeatedly.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                plugin.getLogger().info("Database connection closed");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error closing database connection!");
            e.printStackTrace();
        }
    }
    
    // ==================== Player Link Methods ====================
    
    /**
     * Link a Minecraft player to a Discord user
     */
    public void linkPlayer(String minecraftUUID, long discordId) throws SQLException {
        // Both columns are UNIQUE, so linking an already linked UUID or Discord ID fails with an
        // SQLException that reaches the caller; no row is ever overwritten.
        String sql = "INSERT INTO player_links (minecraft_uuid, discord_id) VALUES (?, ?)";
        
        try (PreparedStatement stmt = prepareStatement(sql)) {
            stmt.setString(1, minecraftUUID);
            stmt.setLong(2, discordId);
            stmt.executeUpdate();
        }
    }
    
    /**
     * Unlink a Minecraft player from Discord
     */
    public void unlinkPlayer(String minecraftUUID) throws SQLException {
        // Removing a UUID that has no link affects zero rows and raises no error.
        String sql = "DELETE FROM player_links WHERE minecraft_uuid = ?";
        
        try (PreparedStatement stmt = prepareStatement(sql)) {
            stmt.setString(1, minecraftUUID);
            stmt.executeUpdate();
        }
    }
    
    /**
     * Get Discord ID linked to a Minecraft account
     */
    public Long getLinkedDiscordId(String minecraftUUID) throws SQLException {
        String sql = "SELECT discord_id FROM player_links WHERE minecraft_uuid = ?";
        
        try (PreparedStatement stmt = prepareStatement(sql)) {
            stmt.setString(1, minecraftUUID);
            ResultSet rs = stmt.executeQuery();
            
            // Because minecraft_uuid is unique, at most one row matches; a boxed Long is returned
            // so that null can mean "not linked", kept apart from an ID of 0.
            if (rs.next()) {
                return rs.getLong("discord_id");
            }
        }
        
        return null;
    }
    
    /**
     * Get Minecraft UUID linked to a Discord user
     */
    public String getLinkedMinecraftUUID(long discordId) throws SQLException {
        String sql = "SELECT minecraft_uuid FROM player_links WHERE discord_id = ?";
        
        try (PreparedStatement stmt = prepareStatement(sql)) {
            stmt.setLong(1, discordId);
            ResultSet rs = stmt.executeQuery();
            
            if (rs.next()) {
                // discord_id is unique too, so this is the only possible match.
                return rs.getString("minecraft_uuid");
            }
        }
        
        return null;
    }
    
    // ==================== Chat History Methods ====================
    
    /**
     * Save a chat message to history
     */
    public void saveChatMessage(String source, String playerName, String message) throws SQLException {
        // The id and timestamp columns are filled by their defaults; DiscordManager passes
        // "MINECRAFT" as the source.
        String sql = "INSERT INTO chat_history (source, player_name, message) VALUES (?, ?, ?)";
        
        try (PreparedStatement stmt = prepareStatement(sql)) {
            stmt.setString(1, source);
            stmt.setString(2, playerName);
            stmt.setString(3, message);
            stmt.executeUpdate();
        }
    }
    
    /**
     * Update player information
     */
    public void updatePlayerInfo(String uuid, String name) throws SQLException {
        // MySQL upsert keyed on the unique minecraft_uuid: a new UUID inserts a row whose
        // first_join takes its column default, and a known UUID only updates name and last_join,
        // so first_join is kept.
        String sql = "INSERT INTO users (minecraft_uuid, minecraft_name, last_join) " +
                "VALUES (?, ?, CURRENT_TIMESTAMP) " +
                "ON DUPLICATE KEY UPDATE minecraft_name = ?, last_join = CURRENT_TIMESTAMP";
        
        // For SQLite
        if (databaseType.equals("sqlite")) {
            // INSERT OR REPLACE deletes the conflicting row and inserts a new one, so first_join
            // is copied from the old row by a subselect, which runs before the delete. For a new
            // UUID the subselect yields NULL, and that explicit NULL overrides the column default.
            sql = "INSERT OR REPLACE INTO users (minecraft_uuid, minecraft_name, last_join, first_join) " +
                    "VALUES (?, ?, CURRENT_TIMESTAMP, (SELECT first_join FROM users WHERE minecraft_uuid = ?))";
            
            try (PreparedStatement stmt = prepareStatement(sql)) {
                stmt.setString(1, uuid);
                stmt.setString(2, name);
                stmt.setString(3, uuid);
                stmt.executeUpdate();
                
                // Update first_join if needed
                String updateFirstJoin = "UPDATE users SET first_join = CURRENT_TIMESTAMP WHERE minecraft_uuid = ? AND first_join IS NULL";
                // For a new player, first_join is NULL after the replace, so this sets it to now.
                // For a returning player, first_join was carried over and is not null, so the
                // statement changes nothing.
                try (PreparedStatement stmt2 = prepareStatement(updateFirstJoin)) {
                    stmt2.setString(1, uuid);
                    stmt2.executeUpdate();
                }
            }
        } else {
            // MySQL
            try (PreparedStatement stmt = prepareStatement(sql)) {
                stmt.setString(1, uuid);
                stmt.setString(2, name);
                // The third placeholder belongs to the ON DUPLICATE KEY UPDATE clause, so it takes
                // the name again, not the UUID.
                stmt.setString(3, name);
                stmt.executeUpdate();
            }
        }
    }
}
