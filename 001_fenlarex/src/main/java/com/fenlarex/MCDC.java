/*
 * Bridges the Minecraft server and Discord and owns the single instance of each component that the
 * others reach through the getters. onEnable builds everything in dependency order: config, then
 * database, links and placeholders, then the bot, then the managers that need the connected JDA
 * instance, then the log handler, listeners and command. If the database or bot step fails, the
 * plugin stops partway, so some fields stay null. onDisable checks each field for null before
 * releasing it. /mcdc link is the game-side half of linking, and every successful link and every
 * join re-syncs Discord roles.
 */
package com.fenlarex;

import com.fenlarex.config.ConfigManager;
import com.fenlarex.database.DatabaseManager;
import com.fenlarex.discord.ConsoleLogHandler;
import com.fenlarex.discord.DiscordManager;
import com.fenlarex.discord.EventListener;
import com.fenlarex.discord.LinkManager;
import com.fenlarex.discord.PlaceholderHook;
import com.fenlarex.discord.RoleSyncManager;
import com.fenlarex.discord.WebhookManager;
import com.fenlarex.listeners.ChatListener;
import com.fenlarex.listeners.PlayerListener;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.requests.GatewayIntent;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * MCDC: bridges the server and Discord. Creates and joins every part: the database, account
 * links, placeholders, the bot, the Discord, webhook and role-sync managers, the console log
 * forwarding and the listeners; and handles /mcdc link.
 */
public class MCDC extends JavaPlugin implements Listener {

    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private LinkManager linkManager;
    private PlaceholderHook placeholderHook;
    private JDA jda;
    private DiscordManager discordManager;
    private WebhookManager webhookManager;
    private RoleSyncManager roleSyncManager;
    private ConsoleLogHandler consoleLogHandler;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        databaseManager = new DatabaseManager(this, configManager);
        databaseManager.init();
        // Stop here if the plugin is no longer enabled after init, so no bot, listeners or command
        // are started without a database.
        if (!isEnabled()) return;
        linkManager = new LinkManager(this);
        placeholderHook = new PlaceholderHook(this);

        try {
            // MESSAGE_CONTENT is a privileged JDA intent; without it the bot receives guild
            // messages with empty text, which chat relay and prefix commands rely on.
            jda = JDABuilder.createDefault(configManager.getBotToken())
                    .enableIntents(GatewayIntent.MESSAGE_CONTENT)
                    .addEventListeners(new EventListener(this))
                    .build();
            // Blocks the enabling thread until the gateway connection is ready, because the
            // managers created below take the JDA instance and use it straight away. It throws on
            // interruption, and a bad token fails in build; both land in the catch.
            jda.awaitReady();
        } catch (Exception e) {
            getLogger().severe("Could not start the Discord bot (check bot.token in config.yml): " + e.getMessage());
            // The managers, listeners and command after this point are never created, which is why
            // onDisable and the rest of the class must tolerate null fields.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        discordManager = new DiscordManager(this, jda, configManager);
        webhookManager = new WebhookManager(this);
        roleSyncManager = new RoleSyncManager(this);
        consoleLogHandler = new ConsoleLogHandler(this);
        // Every record the server logger receives is also passed to this handler from now on,
        // until onDisable removes it.
        getServer().getLogger().addHandler(consoleLogHandler);

        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        // Registers this class itself so onJoin runs; it is safe because roleSyncManager is
        // already set by this point.
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("mcdc").setExecutor(this);
        discordManager.updateBotStatus();
        getLogger().info("MCDC enabled");
    }

    @Override
    public void onDisable() {
        // The log handler is detached first, so that records logged while the bot and database
        // shut down are no longer handed to it.
        if (consoleLogHandler != null) {
            getServer().getLogger().removeHandler(consoleLogHandler);
            consoleLogHandler.close();
        }
        if (webhookManager != null) webhookManager.close();
        // The bot is shut down before the database is closed, following the reverse of the order
        // used in onEnable.
        if (jda != null) jda.shutdown();
        if (databaseManager != null) databaseManager.close();
    }

    /** A linked player's roles follow their group from the moment they join. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        roleSyncManager.syncRoles(event.getPlayer());
    }

    /** /mcdc link <code>: confirms the link a Discord user asked for with /link or !link. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false makes the server show the command's usage text. Exactly two arguments
        // are accepted, for example "link 123456".
        if (args.length != 2 || !args[0].equalsIgnoreCase("link")) return false;
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can link their account.");
            return true;
        }
        // verifyCode alone decides whether the code matches. On success, roles are synced at once
        // instead of waiting for the player's next join.
        if (linkManager.verifyCode(player, args[1])) {
            player.sendMessage(ChatColor.GREEN + "Your Minecraft account is now linked to Discord!");
            roleSyncManager.syncRoles(player);
        } else {
            player.sendMessage(ChatColor.RED + "Invalid or expired linking code.");
        }
        return true;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public DiscordManager getDiscordManager() {
        return discordManager;
    }

    public WebhookManager getWebhookManager() {
        return webhookManager;
    }

    public PlaceholderHook getPlaceholderHook() {
        return placeholderHook;
    }

    public LinkManager getLinkManager() {
        return linkManager;
    }

    public JDA getJDA() {
        return jda;
    }
}
