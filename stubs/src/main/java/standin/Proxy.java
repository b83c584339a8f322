package standin;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the BungeeCord proxy: just what bungeecord-api's own PluginManager needs to detect,
 * load and enable the plug-in jars of a plugins folder. It has no players, servers or network.
 * Run it in a folder with plugins/: java -cp stubs/target/server.jar standin.Proxy (end stops it).
 */
public final class Proxy extends ProxyServer {
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final File folder;
    private final PluginManager pluginManager;

    public Proxy(File folder) {
        this.folder = folder;
        ProxyServer.setInstance(this);
        this.pluginManager = new PluginManager(this);
    }

    /** Detects, loads and enables the plug-ins in the folder's plugins/. */
    public void start() {
        pluginManager.detectPlugins(getPluginsFolder());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        logger.info("Enabled plugins: " + pluginManager.getPlugins().stream().map(p -> p.getDescription().getName()).toList());
    }

    /** Starts, then stops when standard input ends or says "end". */
    public static void main(String[] args) throws java.io.IOException {
        Proxy proxy = new Proxy(new File(args.length > 0 ? args[0] : "."));
        proxy.start();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("end"); ) {
            proxy.getLogger().info("The stand-in proxy has no commands; type end to stop.");
        }
        proxy.stop();
    }

    @Override public String getName() { return "BungeeCord (stand-in)"; }
    @Override public String getVersion() { return "stand-in"; }
    /**
     * Gives the key back untranslated, where BungeeCord looks it up in its messages.
     */
    @Override public String getTranslation(String name, Object... args) { return name; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return List.of(); }
    @Override public ProxiedPlayer getPlayer(String name) { return null; }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
    @Override public Map<String, ServerInfo> getServers() { return Map.of(); }
    @Override public ServerInfo getServerInfo(String name) { return null; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    /**
     * Null here, and the setters below ignore their argument, while BungeeCord keeps a working
     * adapter and reconnect handler.
     */
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { }
    @Override public void stop() { stop("Proxy stopping"); }
    /**
     * Only each plug-in's onDisable runs, in getPlugins order, and the reason is unused; no player
     * is kicked and the JVM keeps running.
     */
    @Override public void stop(String reason) { pluginManager.getPlugins().forEach(p -> p.onDisable()); }
    @Override public void registerChannel(String channel) { }
    @Override public void unregisterChannel(String channel) { }
    @Override public Collection<String> getChannels() { return List.of(); }
    @Override public String getGameVersion() { return "1.21"; }
    @Override public int getProtocolVersion() { return 767; }
    @Override public ServerInfo constructServerInfo(String n, InetSocketAddress a, String m, boolean r) { return null; }
    @Override public ServerInfo constructServerInfo(String n, SocketAddress a, String m, boolean r) { return null; }
    /**
     * Null, where BungeeCord gives its console sender.
     */
    @Override public CommandSender getConsole() { return null; }
    @Override public File getPluginsFolder() { return new File(folder, "plugins"); }
    /**
     * Null, unlike BungeeCord, so a plug-in that schedules a task through this proxy gets a
     * NullPointerException.
     */
    @Override public TaskScheduler getScheduler() { return null; }
    @Override public int getOnlineCount() { return 0; }
    @Override public void broadcast(String message) { logger.info(message); }
    @Override public void broadcast(BaseComponent... message) { logger.info(BaseComponent.toLegacyText(message)); }
    @Override public void broadcast(BaseComponent message) { logger.info(message.toLegacyText()); }
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public ProxyConfig getConfig() { return null; }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { return List.of(); }
    @Override public Title createTitle() { return null; }
    @Override public Unsafe unsafe() { return null; }
}
