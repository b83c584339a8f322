/*
 * Sends Minecraft-side events into Discord through JDA: chat, staff chat, notifications, join,
 * leave and death messages, console output and the bot's presence. Channel IDs, formats and
 * colours are read from ConfigManager on each call, so config changes take effect without building
 * a new instance. Join, leave and death each pick one path: a webhook when enabled, otherwise an
 * embed, otherwise plain text through sendNotification. Sends are queued asynchronously. The catch
 * blocks only see exceptions thrown while a message is built or queued, not failures in later
 * delivery.
 */
package com.fenlarex.discord;

import com.fenlarex.MCDC;
import com.fenlarex.config.ConfigManager;

import java.awt.Color;
import java.time.Instant;
import java.util.Collection;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class DiscordManager {
    
    private final MCDC plugin;
    private final JDA jda;
    private final ConfigManager config;
    
    public DiscordManager(MCDC plugin, JDA jda, ConfigManager config) {
        this.plugin = plugin;
        this.jda = jda;
        this.config = config;
        
        // Register slash commands if enabled
        if (config.isDiscordCommandsEnabled()) {
            // Slash commands are registered only once, during construction; calling
            // registerSlashCommands again resends the full list.
            registerSlashCommands();
        }
    }
    
    /**
     * Register all slash commands with Discord
     */
    public void registerSlashCommands() {
        try {
            // updateCommands replaces the bot's whole global command set with these five, so a
            // command left out of this list is removed from Discord.
            jda.updateCommands().addCommands(
                    Commands.slash("players", "Show online players"),
                    Commands.slash("status", "Show server status"),
                    Commands.slash("link", "Link your Minecraft account")
                            .addOption(OptionType.STRING, "username", "Your Minecraft username", true),
                    Commands.slash("unlink", "Unlink your accounts"),
                    Commands.slash("help", "Show MCDC help")
            ).queue(
                    success -> plugin.getLogger().info("✓ Successfully registered " + success.size() + " slash commands"),
                    error -> plugin.getLogger().warning("Failed to register slash commands: " + error.getMessage())
            );
        } catch (Exception e) {
            plugin.getLogger().severe("Error registering slash commands!");
            e.printStackTrace();
        }
    }
    
    /**
     * Send a chat message from Minecraft to Discord
     */
    public void sendChatMessage(String playerName, String message) {
        try {
            TextChannel channel = jda.getTextChannelById(config.getChatChannelId());
            if (channel == null) {
                plugin.getLogger().warning("Chat channel not found!");
                return;
            }
            
            // Format message
            String format = config.getDiscordChatFormat();
            // Placeholders are plain text replacements; for example, the format "{player}:
            // {message}" with Steve and "hi" gives "Steve: hi".
            String discordMessage = format
                    .replace("{player}", playerName)
                    .replace("{message}", message);
            
            channel.sendMessage(discordMessage).queue();
            
            // Save to database
            plugin.getDatabaseManager().saveChatMessage("MINECRAFT", playerName, message);
            
        } catch (Exception e) {
            plugin.getLogger().severe("Error sending chat message to Discord!");
            e.printStackTrace();
        }
    }
    
    /**
     * Send a staff chat message to the Discord staff channel
     */
    public void sendStaffMessage(String playerName, String message) {
        try {
            long channelId = config.getStaffChannelId();
            // An ID of 0 means no staff channel is configured, and the method returns silently.
            if (channelId == 0) return;
            
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel == null) return;
            
            String discordMessage = "**[Staff] " + playerName + "**: " + message;
            channel.sendMessage(discordMessage).queue();
            
        } catch (Exception e) {
            plugin.getLogger().warning("Error sending staff chat message to Discord!");
        }
    }
    
    /**
     * Send a general notification with placeholder support
     */
    public void sendNotification(String message, String type) {
        sendNotification(null, message, type);
    }
    
    /**
     * Send a notification with player context for placeholders
     */
    public void sendNotification(Player player, String message, String type) {
        try {
            TextChannel channel = jda.getTextChannelById(config.getNotificationChannelId());
            if (channel == null) {
                plugin.getLogger().warning("Notification channel not found!");
                return;
            }
            
            // Parse placeholders if player provided
            String processedMessage = player != null 
                ? ChatColor.stripColor(plugin.getPlaceholderHook().parse(player, message))
                : message;
            
            if (config.useEmbeds()) {
                EmbedBuilder eb = new EmbedBuilder();
                eb.setDescription(processedMessage);
                // Color.decode accepts forms such as "#FF0000"; a value it cannot parse throws
                // NumberFormatException, which the catch logs.
                eb.setColor(Color.decode(config.getEmbedColor(type)));
                eb.setTimestamp(Instant.now());
                
                channel.sendMessageEmbeds(eb.build()).queue();
            } else {
                channel.sendMessage(":information_source: " + processedMessage).queue();
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Error sending notification to Discord!");
            e.printStackTrace();
        }
    }
    
    /**
     * Send a player join notification
     */
    public void sendPlayerJoinNotification(Player player) {
        int playerCount = plugin.getServer().getOnlinePlayers().size();
        String rawMessage = config.getJoinMessage()
                .replace("{player}", player.getName())
                .replace("{online}", String.valueOf(playerCount))
                .replace("{max}", String.valueOf(plugin.getServer().getMaxPlayers()));
        
        // Strip color codes, and again after placeholders, whose values may hold some
        String message = ChatColor.stripColor(rawMessage);
        
        // Use webhook if enabled
        if (config.isWebhooksEnabled() && plugin.getWebhookManager() != null) {
            // The webhook path sends its own fixed join text with the player, not the configured
            // message.
            plugin.getWebhookManager().sendPlayerEvent(player, ":inbox_tray: **" + player.getName() + " joined the server**");
            return;
        }
        
        if (config.useEmbeds()) {
            TextChannel channel = jda.getTextChannelById(config.getNotificationChannelId());
            if (channel == null) return;
            
            EmbedBuilder eb = new EmbedBuilder();
            eb.setAuthor(player.getName() + " joined", null, getAvatarUrl(player));
            // The message gets placeholder expansion, then color stripping again, because
            // placeholder values may carry color codes.
            eb.setDescription(ChatColor.stripColor(plugin.getPlaceholderHook().parse(player, message)));
            eb.setColor(Color.decode(config.getEmbedColor("join")));
            eb.setThumbnail(getAvatarUrl(player));
            eb.setTimestamp(Instant.now());
            
            channel.sendMessageEmbeds(eb.build()).queue();
        } else {
            sendNotification(player, message, "join");
        }
    }
    
    /**
     * Send a player leave notification
     */
    public void sendPlayerLeaveNotification(Player player) {
        // One is subtracted so the leaving player, if still listed, is not counted; for example, 5
        // listed at quit gives {online} 4.
        int playerCount = plugin.getServer().getOnlinePlayers().size() - 1;
        String rawMessage = config.getLeaveMessage()
                .replace("{player}", player.getName())
                .replace("{online}", String.valueOf(playerCount))
                .replace("{max}", String.valueOf(plugin.getServer().getMaxPlayers()));
        
        // Strip color codes, and again after placeholders, whose values may hold some
        String message = ChatColor.stripColor(rawMessage);
        
        // Use webhook if enabled
        if (config.isWebhooksEnabled() && plugin.getWebhookManager() != null) {
            plugin.getWebhookManager().sendPlayerEvent(player, ":outbox_tray: **" + player.getName() + " left the server**");
            return;
        }
        
        if (config.useEmbeds()) {
            TextChannel channel = jda.getTextChannelById(config.getNotificationChannelId());
            if (channel == null) return;
            
            EmbedBuilder eb = new EmbedBuilder();
            eb.setAuthor(player.getName() + " left", null, getAvatarUrl(player));
            eb.setDescription(ChatColor.stripColor(plugin.getPlaceholderHook().parse(player, message)));
            eb.setColor(Color.decode(config.getEmbedColor("leave")));
            eb.setThumbnail(getAvatarUrl(player));
            eb.setTimestamp(Instant.now());
            
            channel.sendMessageEmbeds(eb.build()).queue();
        } else {
            // sendNotification expands placeholders and strips colors itself, since a player is
            // passed.
            sendNotification(player, message, "leave");
        }
    }
    
    /**
     * Send a player death notification
     */
    public void sendPlayerDeathNotification(Player player, String deathMessage) {
        // Strip color codes immediately
        String strippedDeathMessage = ChatColor.stripColor(deathMessage);
        
        // Use webhook if enabled
        if (config.isWebhooksEnabled() && plugin.getWebhookManager() != null) {
            plugin.getWebhookManager().sendPlayerEvent(player, ":skull: " + strippedDeathMessage);
            return;
        }
        
        if (config.useEmbeds()) {
            TextChannel channel = jda.getTextChannelById(config.getNotificationChannelId());
            if (channel == null) return;
            
            EmbedBuilder eb = new EmbedBuilder();
            eb.setAuthor(player.getName() + " died", null, getAvatarUrl(player));
            eb.setDescription(plugin.getPlaceholderHook().parse(player, strippedDeathMessage));
            eb.setColor(Color.decode(config.getEmbedColor("death")));
            eb.setThumbnail(getAvatarUrl(player));
            eb.setTimestamp(Instant.now());
            
            channel.sendMessageEmbeds(eb.build()).queue();
        } else {
            // The plain-text death line is built here, because sendNotification only adds its own
            // prefix.
            String message = String.format(":skull: **%s** - %s", player.getName(), strippedDeathMessage);
            sendNotification(player, message, "death");
        }
    }
    
    /**
     * Send a console message
     */
    public void sendConsoleMessage(String message) {
        try {
            TextChannel channel = jda.getTextChannelById(config.getConsoleChannelId());
            if (channel == null) return;
            
            // Console chunks arrive already fenced and sized by ConsoleLogHandler and are sent as
            // given.
            channel.sendMessage(message).queue();
        } catch (Exception e) {
            // Failures are silently ignored
        }
    }
    
    /**
     * Get list of online players
     */
    public String getOnlinePlayersList() {
        Collection<? extends Player> players = plugin.getServer().getOnlinePlayers();
        StringBuilder sb = new StringBuilder();
        
        if (players.isEmpty()) {
            return "No players online";
        }
        
        // For two players this gives a header "**Online Players (2)**:" followed by one line per
        // player with their experience level.
        sb.append("**Online Players (").append(players.size()).append(")**:\n");
        for (Player player : players) {
            sb.append(":green_circle: ").append(player.getName())
                    .append(" - Level ").append(player.getLevel()).append("\n");
        }
        
        return sb.toString();
    }
    
    /**
     * Update bot activity status
     */
    public void updateBotStatus() {
        try {
            int onlinePlayers = plugin.getServer().getOnlinePlayers().size();
            int maxPlayers = plugin.getServer().getMaxPlayers();
            String status = onlinePlayers + "/" + maxPlayers + " players";
            
            // Shows as a "Watching" activity, for example "3/20 players"; it is only refreshed
            // when this method is called.
            jda.getPresence().setActivity(Activity.watching(status));
        } catch (Exception e) {
            plugin.getLogger().warning("Error updating bot status!");
        }
    }
    
    /**
     * Get member by Discord ID
     */
    public Member getMemberById(long discordId) {
        try {
            // If the configured guild is not found, getGuildById returns null; the resulting
            // NullPointerException is caught, so the method returns null.
            return jda.getGuildById(config.getGuildId()).getMemberById(discordId);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Get avatar URL for a player
     */
    private String getAvatarUrl(Player player) {
        String uuid = player.getUniqueId().toString();
        String provider = config.getAvatarProvider().toLowerCase();
        
        // Any provider value other than "minotar" falls back to the crafatar URL, which has the
        // overlay option.
        if (provider.equals("minotar")) {
            return "https://minotar.net/avatar/" + uuid;
        } else {
            return "https://crafatar.com/avatars/" + uuid + "?overlay";
        }
    }
    
    public JDA getJDA() {
        return jda;
    }
}
