package org.bukkit.entity;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for an online player: what they are sent is printed and kept, and their persistent
 * data, game mode, place, scoreboard tags and statistics are kept in the server's playerdata folder.
 */
public class Player implements CommandSender, HumanEntity, org.bukkit.OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final Set<String> permissions = new LinkedHashSet<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(null, InventoryType.CRAFTING, 5, "Crafting");
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private final Set<String> scoreboardTags = new LinkedHashSet<>();
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Set<String> channels = new LinkedHashSet<>();
    private String group = "default";
    private boolean op;
    private boolean online = true;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Location location;
    private int level;
    private ItemStack cursor;
    private InventoryView openView;

    public Player(Server server, String name, UUID uuid, InetSocketAddress address) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.location = server.getWorlds().get(0).getSpawnLocation();
        load();
    }

    /** The UUID a server in offline mode gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private File dataFile() {
        // Real servers keep player data as NBT .dat files; this stub writes YAML next to them
        // instead.
        return new File(server.getWorldContainer(), "world/playerdata/" + uuid + ".yml");
    }

    private void load() {
        YamlConfiguration stored = YamlConfiguration.loadConfiguration(dataFile());
        ConfigurationSection section = stored.getConfigurationSection("data");
        if (section != null) data.putAll(section.getValues(false));
        gameMode = GameMode.valueOf(stored.getString("gamemode", "SURVIVAL"));
        World world = server.getWorld(stored.getString("world", "world"));
        if (world != null && stored.contains("x")) {
            location = new Location(world, stored.getDouble("x"), stored.getDouble("y"), stored.getDouble("z"));
        }
        scoreboardTags.addAll(stored.getStringList("tags"));
        ConfigurationSection stats = stored.getConfigurationSection("stats");
        if (stats != null) stats.getKeys(false).forEach(k -> statistics.put(Statistic.valueOf(k), stats.getInt(k)));
    }

    /** Writes the player's data, as a server does at quit and stop. */
    public void save() {
        YamlConfiguration stored = new YamlConfiguration();
        stored.set("data", data.toMap());
        stored.set("gamemode", gameMode.name());
        stored.set("world", location.getWorld().getName());
        stored.set("x", location.getX());
        stored.set("y", location.getY());
        stored.set("z", location.getZ());
        stored.set("tags", new ArrayList<>(scoreboardTags));
        statistics.forEach((k, v) -> stored.set("stats." + k.name(), v));
        try {
            stored.save(dataFile());
        } catch (IOException e) {
            Bukkit.getLogger().warning("Failed to save player data for " + name + ": " + e.getMessage());
        }
    }

    @Override
    public void sendMessage(String message) {
        for (String line : message.split("\n")) {
            received.add(line);
            Bukkit.getLogger().info("[-> " + name + "] " + ChatColor.stripColor(line));
        }
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
    }

    /** Every line this player was sent, with its colour codes. */
    public List<String> getReceivedMessages() {
        return received;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Ops pass every check here and "*" grants everything; in Bukkit op only grants
        // permissions whose default is op or true, and "*" has no built-in meaning.
        return op || permissions.contains(permission.toLowerCase(Locale.ROOT)) || permissions.contains("*");
    }

    /** Grants a permission, as a permissions plug-in would. */
    public void addPermission(String permission) {
        permissions.add(permission.toLowerCase(Locale.ROOT));
    }

    /** The player's permission group, which the stand-in permission plug-ins answer with. */
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean value) {
        online = value;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public void kickPlayer(String message) {
        server.kick(this, message == null ? "" : message);
    }

    public void kick(Component message) {
        kickPlayer(message == null ? "" : LegacyComponentSerializer.legacySection().serialize(message));
    }

    public void kick() {
        kickPlayer("Kicked by an operator.");
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    public void chat(String message) {
        server.chat(this, message);
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public boolean teleport(Location destination) {
        // Bukkit fires a cancellable PlayerTeleportEvent and can fail; this stub fires no event
        // and always moves the player.
        location = destination;
        return true;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) gameMode = mode;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(this, crafting);
    }

    public InventoryView openInventory(Inventory top) {
        if (openView != null) closeInventory();
        openView = new InventoryView(this, top);
        server.opened(this, openView);
        return openView;
    }

    @Override
    public void closeInventory() {
        if (openView == null) return;
        InventoryView view = openView;
        openView = null;
        server.closed(this, view);
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item;
    }

    /**
     * Empty here; Bukkit resends the inventory to the client.
     */
    public void updateInventory() {
    }

    /**
     * Empty here; Bukkit resends the command tree to the client.
     */
    public void updateCommands() {
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    public void setMetadata(String key, MetadataValue value) {
        // Appends a second value for the same plugin, whereas Bukkit's metadata store replaces the
        // earlier value owned by that plugin.
        metadata.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) values.removeIf(v -> v.getOwningPlugin() == owningPlugin);
    }

    public Set<String> getScoreboardTags() {
        return scoreboardTags;
    }

    public boolean addScoreboardTag(String tag) {
        return scoreboardTags.add(tag);
    }

    public int getStatistic(Statistic statistic) {
        return statistics.getOrDefault(statistic, 0);
    }

    public void setStatistic(Statistic statistic, int value) {
        statistics.put(statistic, value);
    }

    public void incrementStatistic(Statistic statistic) {
        statistics.merge(statistic, 1, Integer::sum);
    }

    public Set<String> getListeningPluginChannels() {
        return channels;
    }

    public void playSound(Location at, org.bukkit.Sound sound, float volume, float pitch) {
        // Only logs here; no sound is played.
        Bukkit.getLogger().info("[sound " + sound + " for " + name + "]");
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin not registered to send on " + channel);
        }
        Bukkit.getLogger().info("[plugin message -> " + name + " on " + channel + "] " + new String(message, StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Player other && other.uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "Player{" + name + "}";
    }
}
