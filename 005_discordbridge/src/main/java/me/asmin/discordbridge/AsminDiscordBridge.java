/*
 * Bridges a Minecraft server to Discord and to a small HTTP endpoint. On enable it reads config,
 * loads memory.yml and starts the /status web server, then checks the bot token and channel and
 * builds a JDA client. Once the bot is ready, the server thread posts or edits one status embed,
 * starts a repeating refresh and posts an admin panel. The ids of both messages are kept in
 * memory.yml, so later runs edit the same messages. Each publish also rebuilds a JSON snapshot
 * that HTTP threads serve. Admin menus and modals arrive on JDA threads and hop to the server
 * thread to kick, ban, report status or run console commands.
 */
package me.asmin.discordbridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.StringSelectInteractionEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.callbacks.IReplyCallback;
import net.dv8tion.jda.api.interactions.components.ActionRow;
import net.dv8tion.jda.api.interactions.components.selections.SelectOption;
import net.dv8tion.jda.api.interactions.components.selections.StringSelectMenu;
import net.dv8tion.jda.api.interactions.components.text.TextInput;
import net.dv8tion.jda.api.interactions.components.text.TextInputStyle;
import net.dv8tion.jda.api.interactions.modals.Modal;
import net.dv8tion.jda.api.interactions.modals.ModalMapping;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class AsminDiscordBridge extends JavaPlugin {
    /**
     * Matches one legacy section-sign code (colours 0-9/A-F, formats K-O, reset R),
     * case-insensitive; formatPrefix uses it to tell whether a translated prefix holds any code at
     * all.
     */
    private static final Pattern LEGACY_COLOR = Pattern.compile("(?i)§[0-9A-FK-OR]");
    /**
     * Matches an ampersand hex colour such as &#FF8800, which formatPrefix removes before
     * translating the ordinary ampersand codes.
     */
    private static final Pattern HEX_COLOR = Pattern.compile("(?i)&#[0-9A-F]{6}");
    private static final Pattern ANSI_COLOR =
            Pattern.compile("(?:\\u001B\\[|\\[)[0-9;]*m");

    private JDA jda;
    private LuckPerms luckPerms;
    private File memoryFile;
    private YamlConfiguration memory;
    private BukkitTask refreshTask;
    /**
     * Id of the public status channel, parsed from an all-digit config string in onEnable before
     * the bot is built.
     */
    private long channelId;
    /**
     * Stays -1 when admin-channel-id is blank or not all digits, and publishAdminPanel then does
     * nothing.
     */
    private long adminChannelId = -1L;
    private int embedColor;
    /**
     * Volatile because JDA callback threads read it in saveMessageId and saveAdminMessageId while
     * onDisable sets it on the server thread.
     */
    private volatile boolean shuttingDown;
    private HttpServer webServer;
    private ThreadPoolExecutor webExecutor;
    /**
     * Written only by updateWebStatus and read by HTTP worker threads, so an atomic reference
     * hands them a whole JSON string at a time; this initial offline document is served until the
     * first update.
     */
    private final AtomicReference<String> webStatusJson = new AtomicReference<>(
            "{\"server-online\":false,\"online-players\":0,\"online-players-nicks\":{}}\n");

    @Override
    public void onEnable() {
        // The config is saved with defaults before anything reads it, so newly added keys such as
        // admin-channel-id show up in an existing config.yml.
        saveDefaultConfig();
        getConfig().addDefault("discord.invite-link", "https://community.example/discord/");
        getConfig().addDefault("server.title-img",
                "https://cdn.example/logo-horizontal.webp");
        getConfig().addDefault("admin-channel-id", "");
        getConfig().options().copyDefaults(true);
        saveConfig();
        // Memory and the web server are set up before the token check; if the check fails,
        // disabling the plugin runs onDisable, which stops the web server again.
        loadMemory();
        startWebServer();

        // The /discord command works even without a bot, because it only reads the invite link
        // from config on each call.
        getCommand("discord").setExecutor((sender, command, label, args) -> {
            String inviteLink = getConfig().getString(
                    "discord.invite-link", "https://community.example/discord/");
            Component message = Component.text("Discord: ")
                    .append(Component.text(inviteLink)
                            .clickEvent(ClickEvent.openUrl(inviteLink)));
            sender.sendMessage(message);
            return true;
        });
        getCommand("discord").setTabCompleter((sender, command, alias, args) ->
                Collections.emptyList());

        String token = getConfig().getString("discord.token", "").trim();
        String configuredChannel = getConfig().getString("discord.channel-id", "").trim();
        // Startup needs a non-empty token that is not this fixed literal, and a channel id made
        // only of digits; otherwise the plugin disables itself and the bot is never built.
        if (token.isEmpty() || token.equals("WSTAW_TOKEN_BOTA")
                || !configuredChannel.matches("\\d+")) {
            getLogger().severe("Uzupełnij discord.token i discord.channel-id w config.yml. "
                    + "Plugin zostaje wyłączony.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        channelId = Long.parseLong(configuredChannel);
        // A bad colour string does not stop startup; parseColor logs it and falls back to
        // 0x90EE90.
        embedColor = parseColor(getConfig().getString("server.embed-color", "#90EE90"));

        String configuredAdminChannel = getConfig().getString("admin-channel-id", "").trim();
        // A blank admin-channel-id simply leaves the panel off, while a non-numeric one also logs
        // a warning.
        if (!configuredAdminChannel.isEmpty()) {
            if (!configuredAdminChannel.matches("\\d+")) {
                getLogger().warning("admin-channel-id jest nieprawidłowy. "
                        + "Panel administracyjny zostaje wyłączony.");
            } else {
                adminChannelId = Long.parseLong(configuredAdminChannel);
            }
        }

        // LuckPerms is optional: with luckPerms left null, getPlayerWeight and getPlayerPrefix
        // return neutral values and lists show bare names.
        if (getServer().getPluginManager().getPlugin("LuckPerms") != null) {
            try {
                luckPerms = LuckPermsProvider.get();
            } catch (IllegalStateException exception) {
                getLogger().warning("Nie udało się podłączyć do LuckPerms. "
                        + "Lista wyświetli same nicki.");
            }
        } else {
            getLogger().warning("LuckPerms nie jest zainstalowany. "
                    + "Lista wyświetli same nicki.");
        }

        try {
            // Only the GUILD_MESSAGES intent is added; the admin listener is registered here too,
            // so panel interactions are handled as soon as the bot connects.
            jda = JDABuilder.createDefault(token)
                    .enableIntents(GatewayIntent.GUILD_MESSAGES)
                    .addEventListeners(new AdminListener(), new ListenerAdapter() {
                // onReady runs on a JDA thread, so the first publish, the refresh timer and the
                // admin panel are moved onto the server thread, where the Bukkit player and
                // scheduler calls belong.
                @Override
                public void onReady(ReadyEvent event) {
                    getLogger().info("Połączono z Discordem jako "
                            + event.getJDA().getSelfUser().getName());
                    getServer().getScheduler().runTask(AsminDiscordBridge.this, () -> {
                        publish(true);
                        // startRefreshTask ignores repeated calls, so a second ready event
                        // re-publishes without adding a second timer.
                        startRefreshTask();
                        publishAdminPanel();
                    });
                }
            }).build();
        } catch (RuntimeException exception) {
            // Building the client can throw at once, for example on a token JDA rejects; the
            // plugin then disables itself, and onDisable skips the Discord steps because jda is
            // still null.
            getLogger().severe("Nie udało się uruchomić bota Discord: "
                    + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Shutdown order: set the flag so callbacks stop writing memory.yml, stop the refresh, switch
     * the web snapshot to offline and stop the HTTP server, then block on a final OFFLINE edit
     * before closing JDA.
     */
    @Override
    public void onDisable() {
        shuttingDown = true;
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        // Runs before the server stops, although a request already in progress may still read the
        // offline JSON.
        updateWebStatus(false);
        if (webServer != null) {
            webServer.stop(0);
        }
        if (webExecutor != null) {
            webExecutor.shutdownNow();
        }
        if (jda != null) {
            // Mark the status message as offline before the bot disconnects.
            try {
                TextChannel channel = jda.getTextChannelById(channelId);
                String messageId = memory.getString("message-id", "");
                if (channel != null && !messageId.isBlank()) {
                    // complete() blocks, unlike queue(), so the edit is sent before shutdownNow
                    // cuts the connection below.
                    channel.editMessageEmbedsById(messageId, createEmbed(false)).complete();
                }
            } catch (Exception exception) {
                getLogger().warning("Nie udało się ustawić statusu OFFLINE: "
                        + exception.getMessage());
            } finally {
                jda.shutdownNow();
                try {
                    // Waits at most three seconds; an interrupt is passed back to the thread
                    // rather than swallowed.
                    jda.awaitShutdown(3, TimeUnit.SECONDS);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void startRefreshTask() {
        // Guarded so a repeated ready event or a call during shutdown does not schedule a second
        // timer.
        if (shuttingDown || refreshTask != null) return;
        // The interval has a floor of 30 seconds and becomes ticks at 20 per second: 180 gives
        // 3600 ticks, and a configured 10 is raised to 30, giving 600.
        long seconds = Math.max(30L, getConfig().getLong("server.refresh-seconds", 180L));
        refreshTask = getServer().getScheduler().runTaskTimer(this,
                () -> publish(true), seconds * 20L, seconds * 20L);
    }

    /**
     * The web snapshot is refreshed even when Discord cannot be reached, because that update comes
     * before the jda and shutdown checks.
     */
    private void publish(boolean online) {
        updateWebStatus(online);
        if (jda == null || shuttingDown) return;
        TextChannel channel = jda.getTextChannelById(channelId);
        if (channel == null) {
            getLogger().warning("Nie znaleziono kanału Discord "
                    + channelId + ". Sprawdź ID i dostęp bota.");
            return;
        }

        String messageId = memory.getString("message-id", "");
        MessageEmbed embed = createEmbed(online);
        // No stored id means this is the first post; the new message id is saved so later calls
        // edit instead of posting again.
        if (messageId.isBlank()) {
            channel.sendMessageEmbeds(embed).queue(message ->
                            saveMessageId(message.getId()),
                    error -> getLogger().warning("Nie udało się wysłać wiadomości statusowej: "
                            + error.getMessage()));
            return;
        }

        // Edit the remembered message; if that fails, post a new one instead.
        channel.editMessageEmbedsById(messageId, embed).queue(
                ignored -> {
                },
                error -> {
                    // When the stored message cannot be edited, for example because it was
                    // deleted, a fresh one is posted and its id replaces the old one in
                    // memory.yml.
                    getLogger().warning(
                            "Nie udało się edytować wiadomości statusowej; tworzę nową: "
                                    + error.getMessage());
                    channel.sendMessageEmbeds(embed).queue(message ->
                                    saveMessageId(message.getId()),
                            sendError -> getLogger().warning(
                                    "Nie udało się wysłać wiadomości statusowej: "
                                            + sendError.getMessage()));
                }
        );
    }

    private void publishAdminPanel() {
        // Needs a valid admin channel id and a built client; -1 from onEnable means the panel is
        // off.
        if (adminChannelId <= 0L || jda == null) return;

        TextChannel channel = jda.getTextChannelById(adminChannelId);
        if (channel == null) {
            getLogger().warning("Nie znaleziono kanału administracyjnego "
                    + adminChannelId + ". Sprawdź admin-channel-id i dostęp bota.");
            return;
        }

        MessageEmbed embed = createAdminEmbed();
        String savedChannel = memory.getString("admin-channel-id", "");
        String messageId = memory.getString("admin-message-id", "");
        // Reuse the saved panel only if it was posted in the currently configured channel.
        if (!messageId.isBlank()
                && savedChannel.equals(String.valueOf(adminChannelId))) {
            // setActionRow re-attaches the select menu on every edit, so the panel keeps a working
            // menu after a restart.
            channel.editMessageEmbedsById(messageId, embed)
                    .setActionRow(createAdminMenu())
                    .queue(
                            ignored -> {
                            },
                            error -> {
                                getLogger().warning(
                                        "Nie udało się edytować panelu administracyjnego; "
                                                + "tworzę nowy: " + error.getMessage());
                                sendAdminPanel(channel, embed);
                            }
                    );
            return;
        }

        sendAdminPanel(channel, embed);
    }

    private void sendAdminPanel(TextChannel channel, MessageEmbed embed) {
        // The id and the channel are saved together by saveAdminMessageId, which is what the
        // channel check in publishAdminPanel relies on.
        channel.sendMessageEmbeds(embed)
                .setActionRow(createAdminMenu())
                .queue(
                        message -> saveAdminMessageId(message.getId()),
                        error -> getLogger().warning(
                                "Nie udało się wysłać panelu administracyjnego: "
                                        + error.getMessage())
                );
    }

    private MessageEmbed createAdminEmbed() {
        return new EmbedBuilder()
                .setColor(new Color(embedColor))
                .setTitle("AsminDiscordBridge - AdminPanel")
                .setDescription("""
                        Wybierz akcję z menu poniżej:
                        • **Kick Player** – wyrzuć gracza z podaniem powodu
                        • **Ban Player** – zbanuj gracza (opcjonalnie także IP)
                        • **Server Status** – TPS, MSPT i lista graczy (widoczne tylko dla Ciebie)
                        • **Execute command as CONSOLE** – wykonaj komendę jako konsola""")
                .setFooter("AsminDiscordBridge")
                .build();
    }

    private StringSelectMenu createAdminMenu() {
        // The values kick, ban, status and console set here are the ones AdminListener switches on
        // under the component id admin:action.
        return StringSelectMenu.create("admin:action")
                .setPlaceholder("Wybierz akcję...")
                .addOptions(
                        SelectOption.of("Kick Player", "kick")
                                .withDescription("Wyrzuć gracza z serwera"),
                        SelectOption.of("Ban Player", "ban")
                                .withDescription("Zbanuj gracza (opcjonalnie IP)"),
                        SelectOption.of("Server Status", "status")
                                .withDescription("TPS, MSPT i lista graczy"),
                        SelectOption.of("Execute command as CONSOLE", "console")
                                .withDescription("Wykonaj komendę jako konsola")
                )
                .build();
    }

    private void replyPlayerSelect(StringSelectInteractionEvent event,
                                   String menuId, String placeholder) {
        // Runs on the server thread after the reply was deferred, so every answer goes through the
        // interaction hook as an ephemeral follow-up.
        List<Player> players = new ArrayList<>(getServer().getOnlinePlayers());
        players.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));
        if (players.isEmpty()) {
            event.getHook().sendMessage("Brak graczy online.").queue();
            return;
        }

        // A select menu holds at most 25 options.
        StringSelectMenu.Builder menu = StringSelectMenu.create(menuId)
                .setPlaceholder(placeholder);
        // Players are sorted case-insensitively before the cut, so with 30 online the first 25
        // names alphabetically are offered and the text adds "25 z 30".
        players.stream().limit(25).forEach(player ->
                menu.addOptions(SelectOption.of(player.getName(), player.getName())
                        .withDescription("Wybierz " + player.getName())));

        String content = "Wybierz gracza:";
        if (players.size() > 25) {
            content += " (pokazano 25 z " + players.size() + ")";
        }
        event.getHook().sendMessage(content)
                .addActionRow(menu.build())
                .queue();
    }

    private void openKickModal(StringSelectInteractionEvent event, String playerName) {
        TextInput reason = TextInput.create("reason", "Wpisz powód kicka", TextInputStyle.SHORT)
                .setPlaceholder("Podaj powód kicka")
                .setRequired(true)
                .setMaxLength(200)
                .build();
        // The player name is carried inside the modal id and read back by prefix in
        // onModalInteraction, because the modal submit does not include the earlier menu choice.
        event.replyModal(Modal.create("admin:kick-modal:" + playerName,
                        "Kick Player: " + playerName)
                .addComponents(ActionRow.of(reason))
                .build()).queue();
    }

    private void openBanModal(StringSelectInteractionEvent event, String playerName) {
        TextInput reason = TextInput.create("reason", "Wpisz powód bana", TextInputStyle.SHORT)
                .setPlaceholder("Podaj powód bana")
                .setRequired(true)
                .setMaxLength(200)
                .build();
        // Three characters is enough for every answer isYes accepts; any other text means no IP
        // ban.
        TextInput banIp = TextInput.create("ban-ip", "Czy chcesz też bana na IP? (tak/nie)",
                        TextInputStyle.SHORT)
                .setPlaceholder("tak lub nie")
                .setRequired(true)
                .setMaxLength(3)
                .build();
        event.replyModal(Modal.create("admin:ban-modal:" + playerName,
                        "Ban Player: " + playerName)
                .addComponents(ActionRow.of(reason), ActionRow.of(banIp))
                .build()).queue();
    }

    private MessageEmbed createAdminStatusEmbed() {
        // getTPS returns the 1, 5 and 15 minute averages that indexes 0 to 2 read; Locale.US keeps
        // a dot as the decimal separator.
        double[] tps = getServer().getTPS();
        List<String> names = getServer().getOnlinePlayers().stream()
                .map(Player::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        // The list is cut to 1000 characters by truncate, staying under the embed field limit of
        // 1024 even with its marker added.
        String playerList = names.isEmpty() ? "Brak graczy online" : String.join(", ", names);
        return new EmbedBuilder()
                .setColor(new Color(embedColor))
                .setTitle("Server Status")
                .addField("TPS (1m / 5m / 15m)", String.format(Locale.US,
                        "%.2f / %.2f / %.2f", tps[0], tps[1], tps[2]), false)
                .addField("MSPT", String.format(Locale.US, "%.2f ms",
                        getServer().getAverageTickTime()), true)
                .addField("Gracze online (" + names.size() + ")",
                        truncate(playerList, 1000), false)
                .setFooter("AsminDiscordBridge")
                .build();
    }

    /**
     * A missing field or one left blank gives the fallback, so a blank ban reason becomes "Brak
     * powodu".
     */
    private String getModalValue(ModalInteractionEvent event, String id, String fallback) {
        ModalMapping mapping = event.getValue(id);
        if (mapping == null) return fallback;
        String value = mapping.getAsString().trim();
        return value.isEmpty() ? fallback : value;
    }

    private boolean isYes(String value) {
        // Matching trims and lowercases, so "TAK", " y " and "1" all count as yes; null and
        // anything else count as no.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("tak") || normalized.equals("yes")
                || normalized.equals("true") || normalized.equals("y")
                || normalized.equals("1");
    }

    private String truncate(String text, int max) {
        if (text == null) return "";
        // Text at or under max is returned unchanged; 1200 characters with max 1000 keep the first
        // 1000 plus a marker line, so the result can be slightly longer than max.
        return text.length() <= max ? text : text.substring(0, max) + "\n… (skrócono)";
    }

    private final class AdminListener extends ListenerAdapter {
        // The panel runs console commands, so only the guild's administrators may use it.
        private boolean denied(IReplyCallback event) {
            // A null member, as in a direct message, is denied. Since this method already replies,
            // the caller must not send another initial response.
            if (event.getMember() != null
                    && event.getMember().hasPermission(Permission.ADMINISTRATOR)) return false;
            event.reply("Brak uprawnień.").setEphemeral(true).queue();
            return true;
        }

        @Override
        public void onStringSelectInteraction(StringSelectInteractionEvent event) {
            String id = event.getComponentId();
            // Components whose ids do not start with admin: are left alone, so other listeners can
            // handle them without an extra permission reply.
            if (!id.startsWith("admin:") || denied(event)) return;

            switch (id) {
                case "admin:action" -> {
                    String action = event.getValues().get(0);
                    switch (action) {
                        case "kick" -> {
                            // Deferring answers Discord within its short reply window; the player
                            // menu or status embed is then built on the server thread and sent
                            // through the hook.
                            event.deferReply(true).queue();
                            getServer().getScheduler().runTask(AsminDiscordBridge.this,
                                    () -> replyPlayerSelect(event,
                                            "admin:kick-player", "Wybierz gracza do kicka"));
                        }
                        case "ban" -> {
                            event.deferReply(true).queue();
                            getServer().getScheduler().runTask(AsminDiscordBridge.this,
                                    () -> replyPlayerSelect(event,
                                            "admin:ban-player", "Wybierz gracza do bana"));
                        }
                        case "status" -> {
                            event.deferReply(true).queue();
                            getServer().getScheduler().runTask(AsminDiscordBridge.this,
                                    () -> event.getHook().sendMessageEmbeds(
                                            createAdminStatusEmbed()).queue());
                        }
                        // A modal has to be the first response to an interaction, so this branch,
                        // like the player menus below, opens it without deferring.
                        case "console" -> event.replyModal(Modal
                                .create("admin:cmd-modal", "Execute command as CONSOLE")
                                .addComponents(ActionRow.of(TextInput
                                        .create("command", "Komenda", TextInputStyle.SHORT)
                                        .setPlaceholder("/list")
                                        .setRequired(true)
                                        .setMaxLength(300)
                                        .build()))
                                .build()).queue();
                        default -> {
                        }
                    }
                }
                // The menus come from replyPlayerSelect with single selection, so the first value
                // is the chosen name.
                case "admin:kick-player" -> openKickModal(event, event.getValues().get(0));
                case "admin:ban-player" -> openBanModal(event, event.getValues().get(0));
                default -> {
                }
            }
        }

        @Override
        public void onModalInteraction(ModalInteractionEvent event) {
            String id = event.getModalId();
            if (!id.startsWith("admin:") || denied(event)) return;
            if (id.startsWith("admin:kick-modal:")) {
                // The name is whatever follows the prefix in the modal id set by openKickModal.
                String playerName = id.substring("admin:kick-modal:".length());
                String reason = getModalValue(event, "reason", "Brak powodu");
                event.deferReply(true).queue();
                // The lookup and kick run on the server thread; a player who logged off after
                // being chosen gets a not-online reply instead of a kick.
                getServer().getScheduler().runTask(AsminDiscordBridge.this, () -> {
                    Player target = getServer().getPlayerExact(playerName);
                    if (target == null) {
                        event.getHook().sendMessage("Gracz **"
                                + playerName + "** nie jest online.").queue();
                        return;
                    }
                    target.kick(Component.text("Zostałeś wyrzucony. Powód: " + reason));
                    event.getHook().sendMessage("Wyrzucono **"
                            + playerName + "**. Powód: " + reason).queue();
                });
                return;
            }

            if (id.startsWith("admin:ban-modal:")) {
                String playerName = id.substring("admin:ban-modal:".length());
                String reason = getModalValue(event, "reason", "Brak powodu");
                boolean banIp = isYes(getModalValue(event, "ban-ip", "nie"));
                event.deferReply(true).queue();
                getServer().getScheduler().runTask(AsminDiscordBridge.this, () -> {
                    Player target = getServer().getPlayerExact(playerName);
                    // The name ban uses the online player's exact spelling when available,
                    // otherwise the name stored in the modal id.
                    String name = target != null ? target.getName() : playerName;
                    // The IP can only be banned while the player is online.
                    String address = banIp && target != null
                            && target.getAddress() != null
                            && target.getAddress().getAddress() != null
                            ? target.getAddress().getAddress().getHostAddress() : null;
                    StringBuilder message = new StringBuilder("Zbanowano **")
                            .append(name).append("**. Powód: ").append(reason);
                    try {
                        // Ban order: name ban, optional IP ban, then kick, so the player cannot
                        // rejoin between steps. A failure partway appends the error text and the
                        // reply is still sent.
                        Bukkit.getBanList(BanList.Type.NAME).addBan(name, reason,
                                null, "AsminDiscordBridge");
                        if (address != null) {
                            Bukkit.getBanList(BanList.Type.IP).addBan(address, reason,
                                    null, "AsminDiscordBridge");
                            message.append(" + IP ").append(address);
                        } else if (banIp) {
                            message.append(" (gracz offline – IP nie zostało zbanowane)");
                        }
                        if (target != null) {
                            target.kick(Component.text(
                                    "Zostałeś zbanowany. Powód: " + reason));
                        }
                    } catch (RuntimeException exception) {
                        message.append("\nBłąd: ").append(exception.getMessage());
                    }
                    event.getHook().sendMessage(message.toString()).queue();
                });
                return;
            }

            if (!id.equals("admin:cmd-modal")) return;
            String command = getModalValue(event, "command", "").trim();
            // Every leading slash is removed, so "//say hi" becomes "say hi"; a command of only
            // slashes ends up empty and is refused before any deferral.
            while (command.startsWith("/")) {
                command = command.substring(1);
            }
            if (command.isEmpty()) {
                event.reply("Podaj komendę do wykonania.").setEphemeral(true).queue();
                return;
            }

            event.deferReply(true).queue();
            String finalCommand = command;
            getServer().getScheduler().runTask(AsminDiscordBridge.this, () -> {
                // Collect console log output produced by the command.
                ConsoleCapture capture = new ConsoleCapture();
                // The capturing appender is started and attached to the root logger just before
                // dispatch, so it sees output from the command and from anything else logged
                // during the capture window.
                Logger root = (Logger) LogManager.getRootLogger();
                capture.start();
                root.addAppender(capture);
                boolean dispatched;
                try {
                    dispatched = getServer().dispatchCommand(
                            getServer().getConsoleSender(), finalCommand);
                } catch (RuntimeException exception) {
                    capture.add("Błąd: " + exception.getMessage());
                    dispatched = false;
                }
                // A copy in an effectively final variable is needed for the delayed lambda,
                // because dispatched is assigned in two branches.
                boolean success = dispatched;
                // Wait a few ticks so delayed output is captured too.
                getServer().getScheduler().runTaskLater(AsminDiscordBridge.this, () -> {
                    // After 10 ticks (about half a second at 20 TPS) the appender is removed and
                    // stopped; without this step it would keep collecting log lines.
                    root.removeAppender(capture);
                    capture.stop();
                    String output = capture.text();
                    if (output.isBlank()) {
                        // With no captured output, the dispatch result picks the message: true
                        // means the command ran silently, false means it was unknown or threw.
                        output = success
                                ? "Brak odpowiedzi w konsoli."
                                : "Nieznana komenda lub brak odpowiedzi.";
                    }
                    event.getHook().sendMessageEmbeds(new EmbedBuilder()
                            .setColor(new Color(embedColor))
                            .setTitle("Rezultat komendy")
                            .setDescription("```\n"
                                    + truncate(output.replace("```", "'''"), 3900)
                                    + "\n```")
                            .setFooter("AsminDiscordBridge")
                            .build()).queue();
                }, 10L);
            });
        }
    }

    /**
     * Collects formatted log messages in memory for one console command; add is also called
     * directly with error text, and text joins everything for the reply.
     */
    private static final class ConsoleCapture extends AbstractAppender {
        private final List<String> lines = new ArrayList<>();

        private ConsoleCapture() {
            // The capture has a fixed name, no filter and the default pattern layout;
            // ignoreExceptions is false.
            super("AsminDiscordBridge-ConsoleCapture",
                    null, PatternLayout.createDefaultLayout(), false, Property.EMPTY_ARRAY);
        }

        /**
         * Can be called on any thread that logs while the capture is attached, which is why the
         * line list is guarded by its own lock.
         */
        @Override
        public void append(LogEvent event) {
            String message = event.getMessage() == null
                    ? null : event.getMessage().getFormattedMessage();
            if (message == null || message.isBlank()) return;
            // Colour codes are stripped first, then ANSI sequences, and the result is trimmed;
            // lines empty after cleaning are dropped.
            message = ChatColor.stripColor(message);
            message = ANSI_COLOR.matcher(message).replaceAll("").trim();
            // Skips the log line that echoes the command itself, so only its output is reported.
            if (message.isEmpty()
                    || message.startsWith("CONSOLE issued server command:")) return;
            add(message);
        }

        private void add(String line) {
            synchronized (lines) {
                // At most 200 lines are kept; later ones are dropped silently, and truncate in the
                // reply cuts the joined text further.
                if (lines.size() < 200) lines.add(line);
            }
        }

        private String text() {
            synchronized (lines) {
                return String.join("\n", lines).trim();
            }
        }
    }

    private void startWebServer() {
        // The web server is on unless web.enabled is false, and it binds to all interfaces by
        // default.
        if (!getConfig().getBoolean("web.enabled", true)) return;
        // The port is clamped to 1 to 65535, so 70000 becomes 65535 and 0 becomes 1.
        int port = Math.max(1, Math.min(65_535, getConfig().getInt("web.port", 25568)));
        String host = getConfig().getString("web.host", "0.0.0.0").trim();
        try {
            webServer = HttpServer.create(new InetSocketAddress(host, port), 64);
            // One to two worker threads with a queue of 32; when the queue is full, AbortPolicy
            // rejects the extra request tasks.
            webExecutor = new ThreadPoolExecutor(1, 2, 30, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(32),
                    new ThreadPoolExecutor.AbortPolicy());
            webServer.setExecutor(webExecutor);
            webServer.createContext("/status", this::handleStatusRequest);
            webServer.start();
            getLogger().info("Serwer WWW działa na " + host + ":" + port + "/status");
        } catch (IOException | RuntimeException exception) {
            getLogger().severe("Nie udało się uruchomić serwera WWW na porcie "
                    + port + ": " + exception.getMessage());
            if (webServer != null) webServer.stop(0);
            if (webExecutor != null) webExecutor.shutdownNow();
            // A null webServer makes updateWebStatus skip building snapshots after a failed start.
            webServer = null;
        }
    }

    private void handleStatusRequest(HttpExchange exchange) throws IOException {
        // CORS headers are added only when the Origin is on the allow list; the value sent back is
        // the caller's origin unchanged, with Vary so caches store separate answers per origin.
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        String allowedOrigin = getAllowedOrigin(origin);
        if (allowedOrigin != null) {
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", allowedOrigin);
            exchange.getResponseHeaders().set("Vary", "Origin");
        }

        // CORS preflight.
        if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
            // Preflight requests get 403 when the origin is not allowed and 204 with the allowed
            // methods and headers otherwise; -1 means no body.
            if (allowedOrigin == null) {
                exchange.sendResponseHeaders(403, -1);
            } else {
                exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, OPTIONS");
                exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type");
                exchange.sendResponseHeaders(204, -1);
            }
            exchange.close();
            return;
        }

        // The context matches any path under /status, so an exact path check is needed; /status/x
        // or any non-GET gets 405 with an Allow header.
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())
                || !"/status".equals(exchange.getRequestURI().getPath())) {
            exchange.getResponseHeaders().set("Allow", "GET");
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }

        // Reads whatever snapshot was last set, so requests never touch the Bukkit API from HTTP
        // threads; no-store keeps clients from caching stale player lists.
        byte[] body = webStatusJson.get().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private String getAllowedOrigin(String origin) {
        // Only absolute http or https origins with a host are considered; anything that fails to
        // parse returns null.
        if (origin == null || origin.isBlank()) return null;
        try {
            URI uri = new URI(origin);
            String host = uri.getHost();
            if (host == null || (!"http".equalsIgnoreCase(uri.getScheme())
                    && !"https".equalsIgnoreCase(uri.getScheme()))) {
                return null;
            }
            for (String domain : getConfig().getStringList("web.alloweddomains")) {
                String allowed = domain == null ? "" : domain.trim().toLowerCase();
                // Entries are trimmed and lowercased, and the host must equal an entry exactly, so
                // a subdomain does not match its parent domain's entry.
                if (!allowed.isEmpty() && host.equals(allowed)) return origin;
            }
        } catch (URISyntaxException ignored) {
            return null;
        }
        return null;
    }

    private void updateWebStatus(boolean online) {
        if (webServer == null) return;
        // When offline the list is empty, so the JSON reports zero players whatever is currently
        // connected.
        List<String> names = online
                ? getServer().getOnlinePlayers().stream()
                .sorted(Comparator.comparingInt(this::getPlayerWeight).reversed()
                        .thenComparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
                .map(player -> ChatColor.stripColor(player.getName()))
                .toList()
                : Collections.emptyList();

        StringBuilder json = new StringBuilder(64 + names.size() * 24);
        json.append("{\"server-online\":").append(online)
                .append(",\"online-players\":").append(names.size())
                .append(",\"online-players-nicks\":{");
        // Names become an object keyed by rank from 1: two players Alice and bob give
        // {"1":"Alice","2":"bob"}, with the highest LuckPerms weight first and ties ordered by
        // name, ignoring case.
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) json.append(',');
            json.append('"').append(i + 1).append("\":\"")
                    .append(jsonEscape(names.get(i))).append('"');
        }
        json.append("}}\n");
        webStatusJson.set(json.toString());
    }

    private String jsonEscape(String value) {
        if (value == null) return "";
        // Backslashes are escaped first so the ones added for quotes and line breaks are not
        // doubled; only these four characters are escaped.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    private MessageEmbed createEmbed(boolean online) {
        String status = online ? "🟢 ONLINE" : "🔴 OFFLINE";

        StringBuilder players = new StringBuilder();
        if (online) {
            // The same weight-then-name order as the web list, with each line as the formatted
            // prefix followed by the colour-free name.
            getServer().getOnlinePlayers().stream()
                    .sorted(Comparator.comparingInt(this::getPlayerWeight)
                            .reversed()
                            .thenComparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
                    .forEach(player -> {
                        if (players.length() > 0) players.append('\n');
                        players.append(formatPrefix(getPlayerPrefix(player)))
                                .append(ChatColor.stripColor(player.getName()));
                    });
        }
        if (players.length() == 0) players.append("Brak graczy online");
        // Embed field values are limited to 1024 characters.
        if (players.length() > 1_000) {
            // Cut to 1000 characters so the marker still fits within the 1024-character field
            // limit.
            players.setLength(1_000);
            players.append("\n… lista skrócona");
        }

        EmbedBuilder embed = new EmbedBuilder()
                .setColor(new Color(embedColor))
                .setImage(getConfig().getString(
                        "server.title-img",
                        "https://cdn.example/logo-horizontal.webp"))
                .addField("Status Serwera", status, false)
                .addField("Aktywni gracze / Online Players (" + (online
                        ? getServer().getOnlinePlayers().size() : 0) + ")", players.toString(),
                        false)
                .setFooter("AsminDiscordBridge");

        return embed.build();
    }

    private int getPlayerWeight(Player player) {
        // Integer.MIN_VALUE sorts last after the reversed comparison, so players without LuckPerms
        // data or weighted groups end up after everyone with a weight.
        if (luckPerms == null) return Integer.MIN_VALUE;
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null) return Integer.MIN_VALUE;
        // The highest weight among inherited groups wins: groups weighing 10 and 50 give 50, and
        // groups without a weight count as MIN_VALUE.
        return user.getInheritedGroups(QueryOptions.defaultContextualOptions()).stream()
                .mapToInt(group -> group.getWeight().orElse(Integer.MIN_VALUE))
                .max()
                .orElse(Integer.MIN_VALUE);
    }

    private String getPlayerPrefix(Player player) {
        if (luckPerms == null) return "";
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null) return "";
        // Reads the cached meta prefix in the default context; a missing prefix becomes an empty
        // string.
        String prefix = user.getCachedData()
                .getMetaData(QueryOptions.defaultContextualOptions())
                .getPrefix();
        return prefix == null ? "" : prefix;
    }

    /** Turns a chat prefix into plain text, bolded in Markdown if it uses the bold code. */
    private String formatPrefix(String prefix) {
        if (prefix == null) return "";
        // Hex codes are dropped, ampersand codes become section codes, then all codes are
        // stripped. "&l&cAdmin" gives "§l§cAdmin", plain "Admin", and since it contains §l the
        // result is "**Admin** ".
        String translated = HEX_COLOR.matcher(prefix).replaceAll("");
        translated = ChatColor.translateAlternateColorCodes('&', translated);
        String plain = ChatColor.stripColor(translated).trim();
        // A prefix made only of colour codes or spaces adds nothing, not even a trailing space.
        if (plain.isEmpty()) return "";
        return LEGACY_COLOR.matcher(translated).find()
                && translated.matches("(?s).*§[lL].*") ? "**" + plain + "** " : plain + " ";
    }

    private int parseColor(String hex) {
        try {
            // Takes hex digits with any "#" removed, so "#90EE90" parses to 0x90EE90; a non-hex
            // string falls back to the same value.
            return Integer.parseInt(hex.trim().replace("#", ""), 16);
        } catch (NumberFormatException exception) {
            getLogger().warning("Nieprawidłowy server.embed-color; używam #90EE90.");
            return 0x90EE90;
        }
    }

    private void loadMemory() {
        memoryFile = new File(getDataFolder(), "memory.yml");
        // loadConfiguration gives an empty configuration for a missing file; creating the data
        // folder lets the later save succeed.
        if (!memoryFile.exists()) getDataFolder().mkdirs();
        memory = YamlConfiguration.loadConfiguration(memoryFile);
    }

    /**
     * Called from JDA callback threads, so the memory update and file write are moved to the
     * server thread; after shutdown starts, ids are no longer saved.
     */
    private void saveMessageId(String messageId) {
        if (shuttingDown) return;
        getServer().getScheduler().runTask(this, () -> {
            memory.set("message-id", messageId);
            try {
                memory.save(memoryFile);
            } catch (IOException exception) {
                getLogger().severe("Nie udało się zapisać memory.yml: "
                        + exception.getMessage());
            }
        });
    }

    private void saveAdminMessageId(String messageId) {
        if (shuttingDown) return;
        getServer().getScheduler().runTask(this, () -> {
            memory.set("admin-message-id", messageId);
            // The channel is stored with the message id so publishAdminPanel can tell whether a
            // saved panel belongs to the current admin channel.
            memory.set("admin-channel-id", String.valueOf(adminChannelId));
            try {
                memory.save(memoryFile);
            } catch (IOException exception) {
                getLogger().severe("Nie udało się zapisać memory.yml: "
                        + exception.getMessage());
            }
        });
    }
}
