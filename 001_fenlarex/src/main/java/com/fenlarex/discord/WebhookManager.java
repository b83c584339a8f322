/*
 * Posts Minecraft chat and events to Discord through a webhook, under the player's name and
 * avatar. The client is built from a configured URL, or, when none is set, from a webhook named
 * MCDC-Chat in the chat channel, which is reused if found and created if not. Until a client
 * exists, player chat falls back to the Discord manager, while system and event messages are
 * dropped.
 */
package com.fenlarex.discord;

import club.minnced.discord.webhook.WebhookClient;
import club.minnced.discord.webhook.send.WebhookMessageBuilder;

import com.fenlarex.MCDC;
import com.fenlarex.config.ConfigManager;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.dv8tion.jda.api.entities.Webhook;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.entity.Player;

/**
 * Manages Discord Webhooks for Minecraft-to-Discord chat.
 */
public class WebhookManager {

    private final MCDC plugin;
    private final ConfigManager config;
    /**
     * Volatile because it is assigned from JDA callback threads and read by whatever thread sends
     * messages.
     */
    private volatile WebhookClient client;
    private volatile String webhookUrl;

    public WebhookManager(MCDC plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        initialize();
    }

    private void initialize() {
        // With webhooks disabled, client stays null, so every send uses the fallback or is
        // dropped.
        if (!config.isWebhooksEnabled()) return;

        // Try to get URL from config
        this.webhookUrl = config.getWebhookUrl();

        if (webhookUrl != null && !webhookUrl.isEmpty()) {
            try {
                // If building the client from the URL throws, the error is logged and client stays
                // null.
                client = WebhookClient.withUrl(webhookUrl);
                plugin.getLogger().info("✓ Discord Webhook initialized from config");
            } catch (Exception e) {
                plugin.getLogger().severe("Invalid Webhook URL in config!");
            }
        } else {
            // Automatic creation if URL is not provided
            CompletableFuture.runAsync(() -> {
                try {
                    // The lookup runs on the common async pool, so the constructor returns before
                    // the webhook is found or created.
                    TextChannel channel = plugin.getJDA().getTextChannelById(config.getChatChannelId());
                    if (channel != null) {
                        channel.retrieveWebhooks().queue(webhooks -> {
                            // Names are compared ignoring case, and the first match is reused.
                            Optional<Webhook> existing = webhooks.stream()
                                    .filter(w -> w.getName().equalsIgnoreCase("MCDC-Chat"))
                                    .findFirst();
                            
                            if (existing.isPresent()) {
                                Webhook w = existing.get();
                                this.webhookUrl = w.getUrl();
                                this.client = WebhookClient.withUrl(webhookUrl);
                                plugin.getLogger().info("✓ Using existing Discord Webhook: " + w.getName());
                            } else {
                                // A new webhook is created only when no existing one matches, so
                                // repeated startups reuse it.
                                channel.createWebhook("MCDC-Chat").queue(w -> {
                                    this.webhookUrl = w.getUrl();
                                    this.client = WebhookClient.withUrl(webhookUrl);
                                    plugin.getLogger().info("✓ Created new Discord Webhook for chat");
                                });
                            }
                        });
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to automatically manage Discord Webhook: " + e.getMessage());
                }
            });
        }
    }

    /**
     * Send a message as a player.
     */
    public void sendPlayerMessage(Player player, String message) {
        // Covers webhooks being disabled, a bad URL, or the async setup not having finished yet.
        if (client == null) {
            plugin.getDiscordManager().sendChatMessage(player.getName(), message);
            return;
        }

        WebhookMessageBuilder builder = new WebhookMessageBuilder();
        builder.setUsername(player.getName());
        builder.setAvatarUrl(getAvatarUrl(player));
        // The player's own text is sent as typed: placeholders in it are not expanded.
        builder.setContent(message);

        client.send(builder.build());
    }

    /**
     * Send a message under a custom name and avatar.
     */
    public void sendSystemMessage(String title, String message, String avatarUrl) {
        // Dropped silently when there is no client; there is no fallback here, unlike player chat.
        if (client == null) return;

        WebhookMessageBuilder builder = new WebhookMessageBuilder();
        builder.setUsername(title);
        builder.setAvatarUrl(avatarUrl);
        builder.setContent(message);

        client.send(builder.build());
    }

    /**
     * Send an event message under a player's name and avatar.
     */
    public void sendPlayerEvent(Player player, String message) {
        if (client == null) return;

        WebhookMessageBuilder builder = new WebhookMessageBuilder();
        builder.setUsername(player.getName());
        builder.setAvatarUrl(getAvatarUrl(player));
        builder.setContent(message);

        client.send(builder.build());
    }

    private String getAvatarUrl(Player player) {
        String uuid = player.getUniqueId().toString();
        // The provider is compared in lower case, so "Minotar" selects the same service as
        // "minotar".
        String provider = config.getAvatarProvider().toLowerCase();
        
        if (provider.equals("minotar")) {
            return "https://minotar.net/avatar/" + uuid;
        }
        // Any other provider value, including an unknown one, falls back to this default avatar
        // service with the overlay option.
        return "https://crafatar.com/avatars/" + uuid + "?overlay";
    }

    public void close() {
        // Does nothing if no client was ever created.
        if (client != null) {
            client.close();
        }
    }
}
