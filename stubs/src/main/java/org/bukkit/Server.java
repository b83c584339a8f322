/*
 * Bukkit declares Server as an interface that the server program implements, but this is a
 * concrete class. It runs the main tick thread itself and adds methods Bukkit lacks, such as sync,
 * join, quit, chat and awaitStop, for scripts and tests to drive.
 */
package org.bukkit;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in Minecraft server: a main thread ticking 20 times a second, plug-ins loaded from
 * jars, commands, players, worlds, bans and a console whose output goes through
 * java.util.logging and log4j as on Paper.
 */
public class Server {
    private static final Logger LOGGER = Logger.getLogger("Minecraft");
    private static final SimpleFormatter FORMATTER = new SimpleFormatter();

    static {
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                org.apache.logging.log4j.Level level = record.getLevel().intValue() >= Level.SEVERE.intValue()
                        ? org.apache.logging.log4j.Level.ERROR
                        : record.getLevel().intValue() >= Level.WARNING.intValue()
                        ? org.apache.logging.log4j.Level.WARN : org.apache.logging.log4j.Level.INFO;
                LogManager.getLogger(record.getLoggerName()).log(level, FORMATTER.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private final File folder;
    /**
     * The three worlds are fixed here, where a server names and loads them from level-name in
     * server.properties.
     */
    private final List<World> worlds = List.of(new World("world", World.Environment.NORMAL),
            new World("world_nether", World.Environment.NETHER), new World("world_the_end", World.Environment.THE_END));
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final AsyncScheduler asyncScheduler = new AsyncScheduler(scheduler.getPool());
    private final ServicesManager servicesManager = new ServicesManager();
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<BanList.Type, BanList> banLists = new LinkedHashMap<>();
    private final Deque<long[]> ticks = new ArrayDeque<>();
    private final List<String> consoleLines = new CopyOnWriteArrayList<>();
    private final AbstractAppender recorder = new AbstractAppender("Console lines", null, null, false, Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) {
            consoleLines.add(event.getMessage().getFormattedMessage());
        }
    };
    private final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private volatile boolean running;
    private final AtomicBoolean stopping = new AtomicBoolean();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private Thread mainThread;
    private long startedAt;

    public Server(File folder) {
        this.folder = folder;
        recorder.start();
        ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).addAppender(recorder);
        banLists.put(BanList.Type.NAME, new BanList(new File(folder, "banned-players.yml")));
        banLists.put(BanList.Type.IP, new BanList(new File(folder, "banned-ips.yml")));
    }

    /** Loads and enables the given plug-in jars (or class folders), then starts ticking. */
    public void start(List<File> pluginFiles) {
        Bukkit.setServer(this);
        startedAt = System.nanoTime();
        running = true;
        mainThread = new Thread(this::tickLoop, "Server thread");
        mainThread.start();
        sync(() -> {
            LOGGER.info("Starting minecraft server (stand-in)");
            getPluginsFolder().mkdirs();
            for (Plugin plugin : pluginManager.loadPlugins(pluginFiles)) pluginManager.enablePlugin(plugin);
            LOGGER.info(String.format(Locale.ROOT, "Done (%.3fs)!",
                    (System.nanoTime() - startedAt) / 1e9));
            return null;
        });
    }

    /** Loads every jar in the plugins folder. */
    public void start() {
        File[] jars = getPluginsFolder().listFiles((dir, name) -> name.endsWith(".jar"));
        List<File> files = jars == null ? List.of() : new ArrayList<>(Arrays.asList(jars));
        files.sort(null);
        start(files);
    }

    public void stop() {
        if (!running || !stopping.compareAndSet(false, true)) return;
        sync(() -> {
            LOGGER.info("Stopping server");
            for (Player player : getOnlinePlayers()) kick(player, "Server closed");
            pluginManager.disablePlugins();
            return null;
        });
        running = false;
        try {
            mainThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        scheduler.shutdown();
        ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).removeAppender(recorder);
        stopped.countDown();
    }

    /** Waits until the server has stopped. */
    public void awaitStop() throws InterruptedException {
        stopped.await();
    }

    private void tickLoop() {
        long tick = 0;
        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            tick++;
            // Work handed in while this runs waits for the next tick, as tasks scheduled now do.
            for (int n = pending.size(); n > 0; n--) pending.poll().run();
            scheduler.mainThreadHeartbeat(tick);
            getOnlinePlayers().forEach(p -> p.incrementStatistic(Statistic.PLAY_ONE_MINUTE));
            long end = System.nanoTime();
            synchronized (ticks) {
                ticks.addLast(new long[] {start, end - start});
                while (ticks.size() > 20 * 60 * 15) ticks.removeFirst();
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
        for (Runnable task; (task = pending.poll()) != null; ) task.run();
    }

    /** Waits up to ten seconds for the condition, as a script or test waits for a reply. */
    public static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the work on the main thread and waits for its result. */
    public <T> T sync(Callable<T> work) {
        if (isPrimaryThread() || !running) {
            try {
                return work.call();
            } catch (Exception e) {
                throw e instanceof RuntimeException r ? r : new IllegalStateException(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        pending.add(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        }
    }

    /** TPS over the last 1, 5 and 15 minutes (or since start), measured from the ticking. */
    public double[] getTPS() {
        long now = System.nanoTime();
        double[] result = new double[3];
        int[] windows = {60, 300, 900};
        synchronized (ticks) {
            for (int i = 0; i < 3; i++) {
                double span = Math.min(windows[i], (now - startedAt) / 1e9);
                long from = now - (long) (span * 1e9);
                long count = ticks.stream().filter(t -> t[0] >= from).count();
                result[i] = span <= 0 ? 20.0 : Math.min(20.0, count / span);
            }
        }
        return result;
    }

    /** Milliseconds the last 100 ticks took on average. */
    public double getAverageTickTime() {
        synchronized (ticks) {
            return ticks.stream().skip(Math.max(0, ticks.size() - 100)).mapToLong(t -> t[1]).average().orElse(0) / 1e6;
        }
    }

    public Logger getLogger() {
        return LOGGER;
    }

    /** Every line the console printed since this server was made. */
    public List<String> getConsoleLines() {
        return consoleLines;
    }

    public File getWorldContainer() {
        return folder;
    }

    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public BanList getBanList(BanList.Type type) {
        return banLists.get(type);
    }

    /**
     * This is a fixed text, where a server reads the motd from server.properties.
     */
    public String getMotd() {
        return "A Minecraft Server";
    }

    /**
     * Fixed at 20, where a server reads max-players from server.properties.
     */
    public int getMaxPlayers() {
        return 20;
    }

    /**
     * This is a copy taken at the time of the call, where Bukkit returns an unmodifiable live view
     * that follows joins and quits.
     */
    public synchronized Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public synchronized Player getPlayerExact(String name) {
        return name == null ? null : players.get(name.toLowerCase(Locale.ROOT));
    }

    /** The online player with this name, or else the one whose name starts with it. */
    public synchronized Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null || name == null) return exact;
        String prefix = name.toLowerCase(Locale.ROOT);
        return players.values().stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(prefix))
                .min((a, b) -> a.getName().length() - b.getName().length()).orElse(null);
    }

    public synchronized Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The player with this name, online or not (offline-mode UUID). */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        UUID id = Player.offlineUuid(name);
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, InventoryType.CHEST, size, title);
    }

    /**
     * Sends to every online player and the console with no permission check, where Bukkit sends
     * only to holders of bukkit.broadcast.user.
     */
    public int broadcastMessage(String message) {
        getOnlinePlayers().forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return getOnlinePlayers().size();
    }

    // ---- commands ----

    public void registerCommands(JavaPlugin plugin) {
        plugin.getDescription().getCommands().forEach((name, declaration) -> {
            PluginCommand command = new PluginCommand(name, plugin, declaration);
            String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
            commands.put(prefix + name.toLowerCase(Locale.ROOT), command);
            for (String alias : command.getAliases()) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
                commands.put(prefix + alias.toLowerCase(Locale.ROOT), command);
            }
        });
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line as the sender: a plug-in's command, or one of the server's own. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return sync(() -> {
            String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
            String[] parts = line.split(" ", -1);
            String label = parts[0].toLowerCase(Locale.ROOT);
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            // The command is logged for any player sender, even when a plug-in dispatches it,
            // where a server logs it only when the player types it.
            if (sender instanceof Player) LOGGER.info(sender.getName() + " issued server command: /" + line);
            Command command = commands.get(label);
            if (command != null) {
                try {
                    command.execute(sender, parts[0], args);
                } catch (Throwable e) {
                    LOGGER.log(Level.SEVERE, "null", e);
                    sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
                }
                return true;
            }
            if (ownCommand(sender, label.startsWith("minecraft:") ? label.substring(10) : label, args)) return true;
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        });
    }

    private boolean ownCommand(CommandSender sender, String label, String[] args) {
        // These built-in commands check only isOp, with list open to everyone, where a server
        // checks a permission for each command.
        if (!sender.isOp() && !label.equals("list")) return false;
        switch (label) {
            case "list" -> {
                List<String> names = getOnlinePlayers().stream().map(Player::getName).toList();
                sender.sendMessage("There are " + names.size() + " of a max of " + getMaxPlayers()
                        + " players online: " + String.join(", ", names));
            }
            case "say" -> broadcastMessage("[" + (sender instanceof Player ? sender.getName() : "Server") + "] "
                    + String.join(" ", args));
            case "plugins", "pl" -> sender.sendMessage("Plugins (" + pluginManager.getPlugins().length + "): "
                    + String.join(", ", Arrays.stream(pluginManager.getPlugins())
                    .map(p -> (p.isEnabled() ? "\u00a7a" : "\u00a7c") + p.getName() + "\u00a7f").toList()));
            case "kick" -> {
                Player target = args.length > 0 ? getPlayerExact(args[0]) : null;
                if (target == null) {
                    sender.sendMessage("No player was found");
                } else {
                    String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                            : "Kicked by an operator";
                    target.kickPlayer(reason);
                    sender.sendMessage("Kicked " + target.getName() + ": " + reason);
                }
            }
            case "stop" -> new Thread(this::stop, "Server shutdown").start();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** What tab completion offers for a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        return sync(() -> {
            String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
            String[] parts = line.split(" ", -1);
            if (parts.length == 1) {
                return commands.keySet().stream().filter(k -> k.startsWith(parts[0].toLowerCase(Locale.ROOT))).toList();
            }
            Command command = commands.get(parts[0].toLowerCase(Locale.ROOT));
            if (command == null) return List.of();
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            return command.tabComplete(sender, parts[0], args);
        });
    }

    // ---- players ----

    /** A player joins, unless their name or address is banned. */
    public Player join(String name, String ip) {
        return join(name, ip, player -> { });
    }

    /** A player joins; known sets what the server knows of the player at login (op, permissions, group, tags). */
    public Player join(String name, String ip, Consumer<Player> known) {
        return sync(() -> {
            BanList names = getBanList(BanList.Type.NAME);
            BanList ips = getBanList(BanList.Type.IP);
            // A second login under an online name is refused, where a server disconnects the
            // player already online instead.
            String refused = names.isBanned(name) ? "You are banned from this server!\nReason: " + names.getReason(name)
                    : ips.isBanned(ip) ? "Your IP address is banned from this server!\nReason: " + ips.getReason(ip)
                    : getPlayerExact(name) != null ? "You are already online" : null;
            if (refused != null) {
                LOGGER.info(name + " lost connection: " + refused.replace("\n", " "));
                return null;
            }
            Player player = new Player(this, name, Player.offlineUuid(name), new InetSocketAddress(ip, 25565));
            known.accept(player);
            PlayerLoginEvent login = new PlayerLoginEvent(player);
            pluginManager.callEvent(login);
            if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
                LOGGER.info(name + " lost connection: " + login.getKickMessage());
                return null;
            }
            synchronized (this) {
                players.put(name.toLowerCase(Locale.ROOT), player);
            }
            LOGGER.info(name + "[/" + ip + ":25565] logged in at " + player.getLocation());
            PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00a7e" + name + " joined the game");
            pluginManager.callEvent(event);
            if (event.getJoinMessage() != null && !event.getJoinMessage().isEmpty()) broadcastMessage(event.getJoinMessage());
            return player;
        });
    }

    public void quit(Player player) {
        disconnect(player, "Disconnected");
    }

    public void kick(Player player, String reason) {
        disconnect(player, reason);
    }

    private void disconnect(Player player, String reason) {
        sync(() -> {
            synchronized (this) {
                if (players.get(player.getName().toLowerCase(Locale.ROOT)) != player) return null;
            }
            LOGGER.info(player.getName() + " lost connection: " + reason);
            player.closeInventory();
            PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00a7e" + player.getName() + " left the game");
            pluginManager.callEvent(event);
            synchronized (this) {
                players.remove(player.getName().toLowerCase(Locale.ROOT));
            }
            player.setOnline(false);
            player.save();
            if (event.getQuitMessage() != null && !event.getQuitMessage().isEmpty()) broadcastMessage(event.getQuitMessage());
            return null;
        });
    }

    /**
     * A player says something, off the main thread as chat is: a command when it starts with
     * '/', else the chat events and then, unless cancelled, the message to every recipient.
     */
    public void chat(Player player, String message) {
        if (message.startsWith("/")) {
            player.performCommand(message.substring(1));
            return;
        }
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(legacy);
        Set<Audience> viewers = new LinkedHashSet<>(getOnlinePlayers());
        viewers.add(console);
        AsyncChatEvent event = new AsyncChatEvent(player, viewers, Component.text(legacy.getMessage()));
        event.setCancelled(legacy.isCancelled());
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        Component line = Component.text("<" + player.getName() + "> ").append(event.message());
        event.viewers().forEach(viewer -> viewer.sendMessage(line));
    }

    public void opened(Player player, InventoryView view) {
        LOGGER.info("[" + player.getName() + " opened " + view.getTitle() + "]");
    }

    public void closed(Player player, InventoryView view) {
        pluginManager.callEvent(new InventoryCloseEvent(view));
    }
}
