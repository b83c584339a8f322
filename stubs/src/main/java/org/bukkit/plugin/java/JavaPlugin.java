/*
 * Builds each plug-in's main class by having create hand the loader, description, folders and
 * server to the constructor through a thread-local. A constructor run any other way throws. The
 * plug-in's config, resources, commands and logger are then served from those values.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Stand-in for Bukkit's JavaPlugin: a plug-in's data folder, config.yml with the jar's copy as
 * defaults, resources, commands and logger.
 */
public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private static final ThreadLocal<Object[]> PENDING = new ThreadLocal<>();
    private final ClassLoader classLoader;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    private final Server server;
    private final Logger logger;
    private final File configFile;
    private FileConfiguration config;
    private boolean enabled;

    protected JavaPlugin() {
        Object[] pending = PENDING.get();
        if (pending == null) throw new IllegalStateException("JavaPlugin requires the server's plugin loader");
        classLoader = (ClassLoader) pending[0];
        description = (PluginDescriptionFile) pending[1];
        dataFolder = (File) pending[2];
        file = (File) pending[3];
        server = (Server) pending[4];
        configFile = new File(dataFolder, "config.yml");
        // The log prefix is always the plug-in's name, whereas Bukkit uses the prefix field of
        // plugin.yml when it is set.
        String prefix = "[" + description.getName() + "] ";
        logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(server.getLogger());
        logger.setLevel(Level.ALL);
    }

    /** Makes the plug-in's main class with the loader that read it. */
    public static JavaPlugin create(ClassLoader loader, PluginDescriptionFile description, File dataFolder, File file,
            Server server) throws ReflectiveOperationException {
        PENDING.set(new Object[] {loader, description, dataFolder, file, server});
        try {
            Class<?> main = Class.forName(description.getMain(), true, loader);
            return main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    /** The loaded plug-in whose main class this is. */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        for (Plugin plugin : org.bukkit.Bukkit.getPluginManager().getPlugins()) {
            if (plugin.getClass() == clazz) return clazz.cast(plugin);
        }
        throw new IllegalStateException(clazz.getName() + " is not a loaded plugin");
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Enables or disables the plug-in, calling onEnable or onDisable. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable();
        else onDisable();
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    /** The loader of this plug-in, for the plug-ins that depend on it. */
    public final ClassLoader getPluginClassLoader() {
        return classLoader;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    @Override
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    public void saveResource(String resourcePath, boolean replace) {
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        }
        File out = new File(dataFolder, resourcePath);
        try (in) {
            out.getParentFile().mkdirs();
            if (!out.exists() || replace) {
                Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) return null;
            java.net.URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
