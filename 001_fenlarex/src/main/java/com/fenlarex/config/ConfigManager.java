/*
 * Gives typed, defaulted access to the plugin's config.yml. The FileConfiguration is fetched once
 * in the constructor, and each getter reads its path at call time, returning a built-in default
 * when the path is absent. Discord ids pass through a lenient parser that turns bad values into 0,
 * and the list and map getters build a fresh collection on every call, skipping or normalising
 * entries as they go.
 */
package com.fenlarex.config;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Typed access to config.yml. Discord ids are read as text, quoted or not; an id that is missing
 * or not a number reads as 0.
 */
public class ConfigManager {

    private final JavaPlugin plugin;
    private final FileConfiguration config;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    /**
     * Reads the value as a string, which also covers unquoted YAML numbers because Bukkit's
     * getString converts non-string values. It trims the text and parses it as a long. For
     * example, " 123 " gives 123. "abc", an empty string and a number beyond the long range all
     * give 0.
     */
    private long id(String path) {
        try {
            return Long.parseLong(config.getString(path, "0").trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean isDebug() {
        return config.getBoolean("debug", false);
    }

    // ==================== Bot ====================

    public String getBotToken() {
        // An empty token is returned when the key is absent; the bot start in onEnable then fails
        // and disables the plugin.
        return config.getString("bot.token", "");
    }

    public long getGuildId() {
        return id("bot.guild-id");
    }

    // ==================== Channels ====================

    public long getChatChannelId() {
        return id("channels.chat");
    }

    public long getStaffChannelId() {
        return id("channels.staff");
    }

    public long getConsoleChannelId() {
        return id("channels.console");
    }

    public long getNotificationChannelId() {
        return id("channels.notifications");
    }

    // ==================== Database ====================

    public String getDatabaseType() {
        return config.getString("database.type", "sqlite");
    }

    public String getSQLitePath() {
        // The file name is resolved against the plugin's data folder, so the default becomes
        // database.db inside that folder.
        return new File(plugin.getDataFolder(), config.getString("database.sqlite.file", "database.db")).getPath();
    }

    public String getMySQLHost() {
        return config.getString("database.mysql.host", "localhost");
    }

    public int getMySQLPort() {
        return config.getInt("database.mysql.port", 3306);
    }

    public String getMySQLDatabase() {
        return config.getString("database.mysql.database", "mcdc");
    }

    public String getMySQLUsername() {
        return config.getString("database.mysql.username", "root");
    }

    public String getMySQLPassword() {
        return config.getString("database.mysql.password", "");
    }

    // ==================== Chat ====================

    public boolean isChatSyncEnabled() {
        return config.getBoolean("chat.enabled", true);
    }

    public String getDiscordChatFormat() {
        return config.getString("chat.discord-format", "**{player}**: {message}");
    }

    public boolean isStaffChatEnabled() {
        return config.getBoolean("chat.staff.enabled", true);
    }

    public String getStaffChatFormat() {
        return config.getString("chat.staff.format", "&c[Staff] &f{player}&7: {message}");
    }

    public boolean isPlaceholdersEnabled() {
        return config.getBoolean("chat.placeholders", true);
    }

    // ==================== Webhooks ====================

    public boolean isWebhooksEnabled() {
        return config.getBoolean("webhooks.enabled", false);
    }

    public String getWebhookUrl() {
        return config.getString("webhooks.url", "");
    }

    public String getAvatarProvider() {
        return config.getString("webhooks.avatar-provider", "crafatar");
    }

    // ==================== Notifications ====================

    public boolean isNotificationsEnabled() {
        return config.getBoolean("notifications.enabled", true);
    }

    public boolean useEmbeds() {
        return config.getBoolean("notifications.use-embeds", true);
    }

    public String getJoinMessage() {
        return config.getString("notifications.join-message", "{player} joined the server ({online}/{max})");
    }

    public String getLeaveMessage() {
        return config.getString("notifications.leave-message", "{player} left the server ({online}/{max})");
    }

    public boolean isDeathMessageEnabled() {
        return config.getBoolean("notifications.death-messages", true);
    }

    /**
     * The type is appended to the path; for example, getEmbedColor("join") reads
     * notifications.colors.join. Any unset type falls back to the same colour.
     */
    public String getEmbedColor(String type) {
        return config.getString("notifications.colors." + type, "#5865F2");
    }

    // ==================== Discord commands and console ====================

    public boolean isDiscordCommandsEnabled() {
        return config.getBoolean("commands.enabled", true);
    }

    public String getCommandPrefix() {
        return config.getString("commands.prefix", "!");
    }

    /**
     * Entries that do not parse as a long are dropped silently, so a list containing "abc" and
     * "42" gives [42]. A missing key gives an empty list.
     */
    public List<Long> getAllowedRoleIds() {
        List<Long> ids = new ArrayList<>();
        for (String value : config.getStringList("commands.allowed-roles")) {
            try {
                ids.add(Long.parseLong(value.trim()));
            } catch (NumberFormatException e) {
                // not a role id
            }
        }
        return ids;
    }

    /**
     * Entries are lower-cased with Locale.ROOT so the result does not depend on the server's
     * default locale; callers compare against these lower-case forms.
     */
    public List<String> getCommandBlacklist() {
        List<String> commands = new ArrayList<>();
        config.getStringList("commands.blacklist").forEach(c -> commands.add(c.toLowerCase(Locale.ROOT)));
        return commands;
    }

    public boolean isConsoleSyncEnabled() {
        return config.getBoolean("console.enabled", true);
    }

    public String getConsoleLogFilter() {
        return config.getString("console.filter", "INFO");
    }

    public int getConsoleSendDelay() {
        // Default of 5 when unset; the unit is whatever the console handler uses it as.
        return config.getInt("console.send-delay", 5);
    }

    // ==================== Linking and role sync ====================

    public boolean isPlayerLinkingEnabled() {
        return config.getBoolean("linking.enabled", true);
    }

    public boolean isRoleSyncEnabled() {
        return config.getBoolean("role-sync.enabled", false);
    }

    /** Group name (lower case) to Discord role id. */
    public Map<String, Long> getRoleMappings() {
        // A LinkedHashMap keeps the groups in the order they appear in the file.
        Map<String, Long> mappings = new LinkedHashMap<>();
        // If the section is missing, the result is an empty map rather than null.
        ConfigurationSection roles = config.getConfigurationSection("role-sync.roles");
        if (roles != null) {
            // Only direct children of role-sync.roles are read, and each role id goes through
            // id(), so a non-numeric id maps to 0. Group names are lower-cased, so "VIP" and "vip"
            // collide, and the one read later wins.
            for (String group : roles.getKeys(false)) mappings.put(group.toLowerCase(Locale.ROOT), id("role-sync.roles." + group));
        }
        return mappings;
    }
}
