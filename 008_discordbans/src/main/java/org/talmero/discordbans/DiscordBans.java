/*
 * Starts the plugin: on enable it loads the YAML config, optionally checks for a newer version in
 * the background and logs the Discord bot in. It then wires every command executor, the event
 * listener and two repeating tasks to one shared DatabaseManager. Config, the JDA client and the
 * logger are static so command classes can read them through the class. The order in onEnable
 * matters: the logger must exist before anything logs through it, config must load before the
 * token and settings are read, and JDA must be built before executors capture it.
 */
package org.talmero.discordbans;

import dev.dejvokep.boostedyaml.YamlDocument;
import dev.dejvokep.boostedyaml.settings.dumper.DumperSettings;
import dev.dejvokep.boostedyaml.settings.general.GeneralSettings;
import dev.dejvokep.boostedyaml.settings.loader.LoaderSettings;
import dev.dejvokep.boostedyaml.settings.updater.UpdaterSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Objects;
import java.util.logging.Logger;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.OnlineStatus;
import net.dv8tion.jda.api.entities.Activity;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.talmero.discordbans.Commands.BanCommand;
import org.talmero.discordbans.Commands.MuteCommand;
import org.talmero.discordbans.Commands.ReloadCommand;
import org.talmero.discordbans.Commands.TempBanCommand;
import org.talmero.discordbans.Commands.UnbanCommand;
import org.talmero.discordbans.Commands.UnmuteCommand;
import org.talmero.discordbans.Commands.UnwarnCommand;
import org.talmero.discordbans.Commands.WarnCommand;
import org.talmero.discordbans.Events.EventListener;
import org.talmero.discordbans.Managers.DatabaseManager;
import org.talmero.discordbans.Managers.MuteTask;
import org.talmero.discordbans.Managers.TempBanTask;

public final class DiscordBans extends JavaPlugin {
    /**
     * Set by initializeConfig; commands read their messages and channel id through this field.
     */
    public static YamlDocument config;
    /**
     * Assigned in initializeJDA and handed to every executor, which keeps it in a final field, so
     * a later reassignment here would not reach them.
     */
    public static JDA jda;
    public static Logger logger;
    private String currentVersion = "1.2.31";
    private String updateURL = "https://updates.example/discordbans/version.txt";

    /**
     * Only logs whether DiscordSRV is enabled; commands check for it themselves through
     * Dependencies when they run.
     */
    public boolean loadDiscordSRV() {
        if (Bukkit.getPluginManager().isPluginEnabled("DiscordSRV")) {
            logger.info("Hooked into DiscordSRV");
            return true;
        }
        logger.warning("Can`t found DiscordSRV.");
        return false;
    }

    @Override
    public void onEnable() {
        logger = getLogger();
        initializeConfig();
        // initializeConfig disables the plugin on an I/O error, so this stops the rest of startup.
        if (!isEnabled()) return;
        // The setting's string form must equal "true" exactly for the check to run.
        if (config.getString("check-for-updates").equals("true")) {
            CheckUpdates();
        }
        initializeJDA();
        registerCommandsAndEvents();
        loadDiscordSRV();
    }

    private void initializeConfig() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("DiscordBans");
        try {
            // Loads config.yml from the data folder, using the bundled resource as defaults; a
            // missing resource throws from requireNonNull, which this catch does not handle.
            config = YamlDocument.create(new File(getDataFolder(), "config.yml"),
                    Objects.requireNonNull(getClass().getResourceAsStream("/config.yml")),
                    GeneralSettings.DEFAULT,
                    LoaderSettings.builder().setAutoUpdate(true).build(),
                    DumperSettings.DEFAULT,
                    UpdaterSettings.builder().build());
            config.save();
            config.update();
        } catch (IOException e) {
            // The plugin is disabled and onEnable stops after this, so nothing runs without config.
            getLogger().warning("Can't load/create config. Plugin will shut down now");
            if (plugin != null) {
                Bukkit.getScheduler().cancelTasks(plugin);
                Bukkit.getPluginManager().disablePlugin(plugin);
            }
            return;
        }
        getLogger().info("Config successfully loaded");
    }

    private void initializeJDA() {
        try {
            jda = JDABuilder.createDefault(config.getString("BOT-TOKEN"))
                    .setStatus(OnlineStatus.DO_NOT_DISTURB)
                    .setActivity(Activity.playing("Minecraft"))
                    .build();
            // Blocks the enabling thread until the bot has connected, so the executors registered
            // next get a ready client.
            jda.awaitReady();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        getLogger().info("JDA successfully loaded");
    }

    private void CheckUpdates() {
        logger.info("Check for updates..");
        // The network read runs off the main server thread so a slow update host cannot stall
        // startup.
        new BukkitRunnable() {
            @Override
            public void run() {
                checkForUpdates();
            }
        }.runTaskAsynchronously(this);
    }

    private void checkForUpdates() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(updateURL).openStream()))) {
            String latestVersion = reader.readLine();
            // Any difference from the current version string, older or newer, is reported as an
            // update; an empty response gives null and counts as none.
            if (latestVersion != null && !latestVersion.equals(currentVersion)) {
                logger.warning("New plugin version available: " + latestVersion);
                logger.warning("Download: https://plugins.example/discordbans");
            } else {
                logger.info("No update available.");
            }
        } catch (IOException e) {
            logger.warning("Can`t check for updates " + e.getMessage());
        }
    }

    private void registerCommandsAndEvents() {
        // A single DatabaseManager is shared by all executors, the listener and both tasks.
        DatabaseManager databaseManager = new DatabaseManager(this);
        // getCommand returns null for a name not declared in the plugin descriptor, so each name
        // here must be listed there.
        getCommand("unwarn").setExecutor(new UnwarnCommand(jda, databaseManager));
        getCommand("discordbansreload").setExecutor(new ReloadCommand());
        getCommand("warn").setExecutor(new WarnCommand(jda, databaseManager));
        getCommand("unmute").setExecutor(new UnmuteCommand(jda, databaseManager));
        getCommand("mute").setExecutor(new MuteCommand(jda, databaseManager));
        getCommand("ban").setExecutor(new BanCommand(jda, databaseManager));
        getCommand("unban").setExecutor(new UnbanCommand(jda, databaseManager));
        getCommand("tempban").setExecutor(new TempBanCommand(jda, databaseManager));

        getServer().getPluginManager().registerEvents(new EventListener(databaseManager), this);

        TempBanTask tempBanTask = new TempBanTask(databaseManager);
        // First run on the next tick, then every 200 ticks, which is 10 seconds at the normal 20
        // ticks per second.
        tempBanTask.runTaskTimer(getPlugin(DiscordBans.class), 0L, 200L);
        MuteTask muteTask = new MuteTask(databaseManager);
        muteTask.runTaskTimer(getPlugin(DiscordBans.class), 0L, 200L);

        getLogger().info("Events successfully loaded");
    }

    @Override
    public void onDisable() {
        getLogger().info("DiscordBans shutdown");
        // jda stays null if startup stopped before initializeJDA, hence the check.
        if (jda != null) jda.shutdown();
    }
}
