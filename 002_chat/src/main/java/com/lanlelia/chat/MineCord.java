/*
 * Bridges Minecraft chat with a Discord channel and splits player chat into a local channel and a
 * global channel. Every chat event is cancelled and re-delivered by hand. Messages that start with
 * the configured global symbol go to all online players and on to Discord, through either a
 * webhook or the bot. Other messages reach only players in the same world within a radius. Discord
 * messages from the configured channel come back through an inner listener and are broadcast to
 * players. Per-player settings live in each player's persistent data container under three keys
 * created in onEnable, which must run before any command or chat handler reads them.
 */
package com.lanlelia.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class MineCord extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Assigned only once build() returns inside startDiscordBot; it stays null if the bot is never
     * started or build throws, so onDisable and sendToDiscordBot check it first.
     */
    private JDA jda;
    private String botToken;
    private String channelId;
    /**
     * Parses '&' colour codes, so config strings such as "&c" turn into coloured components.
     */
    private final LegacyComponentSerializer COLORIZER = LegacyComponentSerializer.legacyAmpersand();
    /**
     * One client shared by every webhook post.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();
    
    private NamespacedKey hideGlobalKey;
    private NamespacedKey hideDiscordKey;
    private NamespacedKey ignoredPlayersKey;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config.yml only when none exists; reloadConfig then
        // reads the file on disk, so the values below come from the admin's copy.
        saveDefaultConfig();
        reloadConfig();
        botToken = getConfig().getString("discord.token", "");
        channelId = getConfig().getString("discord.channel_id", "");

        // Values stored under these keys persist with the player's data across restarts; the
        // command and chat handlers dereference them, so they must be set before events are
        // registered.
        hideGlobalKey = new NamespacedKey(this, "hide_global");
        hideDiscordKey = new NamespacedKey(this, "hide_discord");
        ignoredPlayersKey = new NamespacedKey(this, "ignored_players");

        Bukkit.getPluginManager().registerEvents(this, this);
        getCommand("chat").setExecutor(this);
        getCommand("chat").setTabCompleter(this);
        getCommand("ignore").setExecutor(this);

        // The default config ships a placeholder token that must be replaced
        if (botToken.isEmpty() || botToken.equals("ВСТАВЬТЕ_СЮДА_ТОКЕН") || channelId.isEmpty()) {
            getLogger().warning("The token or channel ID is not configured in config.yml! The two-way communication bot has not started.");
        } else {
            // startDiscordBot blocks in awaitReady until the gateway connects, so it runs on
            // Paper's async scheduler to keep server startup from stalling.
            Bukkit.getServer().getAsyncScheduler().runNow(this, scheduledTask -> startDiscordBot());
        }
    }

    @Override
    public void onDisable() {
        if (jda != null) jda.shutdown();
    }

    private void startDiscordBot() {
        try {
            // MESSAGE_CONTENT is needed for the listener to read the text of users' messages in
            // the channel.
            this.jda = JDABuilder.createDefault(botToken)
                    .enableIntents(GatewayIntent.MESSAGE_CONTENT)
                    .addEventListeners(new DiscordListener())
                    .build();
            this.jda.awaitReady();
            getLogger().info("The Discord bot has successfully connected!");
        } catch (Exception e) {
            // Failures are only logged; jda may then be null, or set but not yet ready if
            // awaitReady was interrupted.
            getLogger().severe("Error starting Discord bot: " + e.getMessage());
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players command.");
            return true;
        }

        PersistentDataContainer pdc = player.getPersistentDataContainer();

        if (command.getName().equalsIgnoreCase("chat")) {
            // An unknown first argument to /chat falls through to return false, which makes Bukkit
            // print the usage text from plugin.yml.
            if (args.length == 0) {
                player.sendMessage(COLORIZER.deserialize("&cUsage: /chat <global|discord>"));
                return true;
            }

            if (args[0].equalsIgnoreCase("global")) {
                // A missing key reads as false, so both channels are shown by default; each call
                // flips the stored flag.
                boolean isHidden = pdc.getOrDefault(hideGlobalKey, PersistentDataType.BOOLEAN, false);
                if (isHidden) {
                    pdc.set(hideGlobalKey, PersistentDataType.BOOLEAN, false);
                    sendMessageFromConfig(player, "messages.global-enabled");
                } else {
                    pdc.set(hideGlobalKey, PersistentDataType.BOOLEAN, true);
                    sendMessageFromConfig(player, "messages.global-disabled");
                }
                return true;
            }

            if (args[0].equalsIgnoreCase("discord")) {
                boolean isHidden = pdc.getOrDefault(hideDiscordKey, PersistentDataType.BOOLEAN, false);
                if (isHidden) {
                    pdc.set(hideDiscordKey, PersistentDataType.BOOLEAN, false);
                    sendMessageFromConfig(player, "messages.discord-enabled");
                } else {
                    pdc.set(hideDiscordKey, PersistentDataType.BOOLEAN, true);
                    sendMessageFromConfig(player, "messages.discord-disabled");
                }
                return true;
            }
        }

        if (command.getName().equalsIgnoreCase("ignore")) {
            if (args.length == 0) {
                player.sendMessage(COLORIZER.deserialize("&cUsage: /ignore <ник>"));
                return true;
            }

            // Only online players resolve; anyone offline gets the not-found message.
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                sendMessageFromConfig(player, "messages.player-not-found");
                return true;
            }

            if (target.equals(player)) {
                sendMessageFromConfig(player, "messages.ignore-self");
                return true;
            }

            // The ignore list stores UUID strings, so entries keep matching after a name change.
            String targetUUID = target.getUniqueId().toString();
            List<String> ignored = getIgnoredPlayers(player);

            // Toggles membership. Example: stored "a,b" and target b gives list [a], saved as "a";
            // removing the last entry saves "", which getIgnoredPlayers reads back as an empty
            // list.
            if (ignored.contains(targetUUID)) {
                ignored.remove(targetUUID);
                String msg = getConfig().getString("messages.ignore-remove", "").replace("%player%", target.getName());
                player.sendMessage(COLORIZER.deserialize(msg));
            } else {
                ignored.add(targetUUID);
                String msg = getConfig().getString("messages.ignore-add", "").replace("%player%", target.getName());
                player.sendMessage(COLORIZER.deserialize(msg));
            }

            pdc.set(ignoredPlayersKey, PersistentDataType.STRING, String.join(",", ignored));
            return true;
        }

        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (command.getName().equalsIgnoreCase("chat") && args.length == 1) {
            return Arrays.asList("global", "discord");
        }
        // Returning null lets Bukkit fall back to its default completion for every other case.
        return null;
    }

    private void sendMessageFromConfig(Player player, String path) {
        String msg = getConfig().getString(path, "");
        // A missing or blank entry sends nothing, so a message can be silenced by emptying it in
        // config.
        if (!msg.isEmpty()) player.sendMessage(COLORIZER.deserialize(msg));
    }

    private List<String> getIgnoredPlayers(Player player) {
        String data = player.getPersistentDataContainer().get(ignoredPlayersKey, PersistentDataType.STRING);
        if (data == null || data.isEmpty()) return new ArrayList<>();
        // Wrapped in a new ArrayList because Arrays.asList alone is fixed-size and the add/remove
        // in /ignore would throw.
        return new ArrayList<>(Arrays.asList(data.split(",")));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPaperChat(AsyncChatEvent event) {
        Player sender = event.getPlayer();
        String senderUUID = sender.getUniqueId().toString();
        String rawMessage = PlainTextComponentSerializer.plainText().serialize(event.message());
        String globalSymbol = getConfig().getString("chat.global-symbol", "!");

        // Cancelled for every message so the default broadcast never happens; delivery below is
        // done per recipient.
        event.setCancelled(true);

        if (rawMessage.startsWith(globalSymbol)) {
            // Example: symbol "!" and text "!  hi " gives "hi"; a bare "!" trims to empty and is
            // dropped with nothing sent, since the event is already cancelled.
            String actualMessage = rawMessage.substring(globalSymbol.length()).trim();
            if (actualMessage.isEmpty()) return;

            String format = getConfig().getString("chat.global.format", "&8[&eГлобальный&8] &f%player%&8: &e%message%");
            String formattedString = format.replace("%player%", sender.getName()).replace("%message%", actualMessage);
            Component finalMessage = COLORIZER.deserialize(formattedString);

            for (Player target : Bukkit.getOnlinePlayers()) {
                boolean isGlobalHidden = target.getPersistentDataContainer().getOrDefault(hideGlobalKey, PersistentDataType.BOOLEAN, false);
                if (isGlobalHidden) continue;

                // Recipients skip the sender when they have ignored them; the sender sees their
                // own message unless they hid global chat.
                if (getIgnoredPlayers(target).contains(senderUUID)) continue;

                target.sendMessage(finalMessage);
            }
            // The console always gets a copy, regardless of any player's filters.
            Bukkit.getConsoleSender().sendMessage(finalMessage);
            // Discord receives the text without the global symbol; local messages never reach
            // Discord.
            sendToDiscord(sender, actualMessage);

        } else {
            String format = getConfig().getString("chat.local.format", "&8[&7Локальный&8] &f%player%&8: &7%message%");
            String formattedString = format.replace("%player%", sender.getName()).replace("%message%", rawMessage);
            Component finalMessage = COLORIZER.deserialize(formattedString);

            int radius = getConfig().getInt("chat.local.radius", 200);
            // Squared distances avoid a square root; a radius of 200 compares against 40000.
            int radiusSquared = radius * radius;

            for (Player target : Bukkit.getOnlinePlayers()) {
                // The world check comes first because distanceSquared throws for locations in
                // different worlds. The sender is at distance 0, so they always see their own
                // local message.
                if (target.getWorld().equals(sender.getWorld()) && 
                    target.getLocation().distanceSquared(sender.getLocation()) <= radiusSquared) {
                    
                    if (getIgnoredPlayers(target).contains(senderUUID)) continue;

                    target.sendMessage(finalMessage);
                }
            }
            Bukkit.getConsoleSender().sendMessage(finalMessage);
        }
    }

    private void sendToDiscord(Player player, String message) {
        // Any value other than "webhook", in any case, routes through the bot.
        String type = getConfig().getString("discord.type", "webhook").toLowerCase();

        if (type.equals("webhook")) {
            sendToDiscordWebhook(player, message);
        } else {
            sendToDiscordBot(player.getName(), message);
        }
    }

    private void sendToDiscordBot(String playerName, String message) {
        if (jda == null) return;
        // An ID that resolves to no text channel drops the message without a log line; queue sends
        // it asynchronously.
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel != null) channel.sendMessage("**" + playerName + "**: " + message)
                .setAllowedMentions(EnumSet.noneOf(Message.MentionType.class))
                .queue();
    }

    private void sendToDiscordWebhook(Player player, String message) {
        String webhookUrl = getConfig().getString("discord.webhook_url", "");
        // A missing or placeholder URL skips posting entirely.
        if (webhookUrl.isEmpty() || webhookUrl.equals("ВСТАВЬТЕ_СЮДА_WEBHOOK_URL")) {
            return;
        }

        String avatarTemplate = getConfig().getString("discord.avatar_url_template", "https://mc-heads.net/avatar/%uuid%");
        // Example: a template ending in "%uuid%" becomes the same template with the sender's UUID
        // string in its place.
        String avatarUrl = avatarTemplate.replace("%uuid%", player.getUniqueId().toString());

        JsonObject json = new JsonObject();
        json.addProperty("content", message);
        // username and avatar_url replace the webhook's own name and picture for this post only,
        // so each message shows the player's name and head.
        json.addProperty("username", player.getName());
        json.addProperty("avatar_url", avatarUrl);
        JsonObject allowedMentions = new JsonObject();
        // An empty "parse" array tells Discord to resolve no mentions in the content.
        allowedMentions.add("parse", new JsonArray());
        json.add("allowed_mentions", allowedMentions);

        // The JSON is built on the calling thread and posted off-thread because httpClient.send
        // blocks until the response arrives; only exceptions are logged.
        Bukkit.getServer().getAsyncScheduler().runNow(this, scheduledTask -> {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(webhookUrl))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
                        .build();

                httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            } catch (Exception e) {
                getLogger().warning("Не удалось отправить вебхук в Discord: " + e.getMessage());
            }
        });
    }

    /**
     * Invoked by JDA on its own event threads for every message the bot can see.
     */
    private class DiscordListener extends ListenerAdapter {
        @Override
        public void onMessageReceived(MessageReceivedEvent event) {
            // Skipping bot and webhook authors keeps the plugin's own posts to Discord from
            // echoing back into Minecraft.
            if (event.getAuthor().isBot() || event.getMessage().isWebhookMessage()) return;
            if (!event.getChannel().getId().equals(channelId)) return;

            String author = event.getAuthor().getName();
            // getContentDisplay renders mentions as readable names instead of raw ID markup.
            String content = event.getMessage().getContentDisplay();

            String format = getConfig().getString("chat.discord-to-minecraft.format", "&9[Discord] &f%player%&8: &b%message%");
            String formattedString = format.replace("%player%", author).replace("%message%", content);
            
            Component mcMessage = COLORIZER.deserialize(formattedString);

            // Delivery honours only the hide-Discord flag; per-player ignore lists are not
            // consulted for Discord authors.
            for (Player target : Bukkit.getOnlinePlayers()) {
                boolean isDiscordHidden = target.getPersistentDataContainer().getOrDefault(hideDiscordKey, PersistentDataType.BOOLEAN, false);
                if (isDiscordHidden) continue;

                target.sendMessage(mcMessage);
            }
            Bukkit.getConsoleSender().sendMessage(mcMessage);
        }
    }
}
