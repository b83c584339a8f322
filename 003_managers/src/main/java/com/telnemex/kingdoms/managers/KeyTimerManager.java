/*
 * Tracks, for each player, how much in-game playtime has passed since they last claimed a crate
 * key, and shows that as a 27-slot chest GUI they can click to claim. The playtime in seconds at
 * each player's last claim is kept in a UUID-keyed map, read from key-timers.yml when constructed
 * and written back with a version marker on every claim and on stop. start schedules a
 * once-per-second redraw of open GUIs, and stop cancels it. Clicks go through claim, which checks
 * role and cooldown before giving the key. The listeners cancel all interaction with the GUI and
 * strip its tagged items from the player's own inventory one tick later.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public final class KeyTimerManager implements Listener {
    /**
     * Three rows of nine slots, so every slot constant below must stay under 27: the diamond key
     * sits at the top centre, the other four keys across the middle row, and close at the bottom
     * centre.
     */
    private static final int GUI_SIZE = 27;
    private static final int CLOSE_SLOT = 22;

    private static final int VOTE_SLOT = 10;
    private static final int MEMBER_SLOT = 12;
    private static final int BRONZE_SLOT = 14;
    private static final int GOLD_SLOT = 16;
    private static final int DIAMOND_SLOT = 4;

    /**
     * One hour, measured against the player's playtime statistic rather than wall-clock time, so
     * offline time does not count.
     */
    private static final long COOLDOWN_SECONDS = 60L * 60L;

    private final Main plugin;
    private final File dataFile;
    /**
     * Every item this GUI builds, filler and close button included, carries this tag so isKeyItem
     * can find copies that end up outside the GUI.
     */
    private final NamespacedKey guiItemKey;
    /**
     * Playtime in seconds at the player's last claim, not a timestamp; remaining cooldown is
     * computed by subtracting it from the current playtime.
     */
    private final Map<UUID, Long> claimTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> pendingPlaytime = new ConcurrentHashMap<>();
    private FileConfiguration config;
    /**
     * Non-null only while the refresh timer runs; start checks it so repeated calls do not
     * schedule a second timer.
     */
    private BukkitTask refreshTask;

    public KeyTimerManager(Main plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "key-timers.yml");
        this.guiItemKey = new NamespacedKey(plugin, "keys_timer_gui_item");
        // Loading here means claim times exist before any cooldown query can insert a fresh
        // default.
        loadTimers();
    }

    /**
     * Does nothing if already running or if the keys_timer module is switched off; the 20-tick
     * delay and period give roughly one redraw per second.
     */
    public synchronized void start() {
        if (refreshTask != null) return;
        if (plugin.getModuleToggleManager() != null
                && !plugin.getModuleToggleManager().isEnabled("keys_timer")) return;
        refreshTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshOpenGuis, 20L, 20L);
    }

    /**
     * Saves even if the timer was never started, so claim times recorded on first sight are also
     * persisted.
     */
    public synchronized void stop() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        saveTimers();
    }

    /**
     * The holder has to exist before the inventory because createInventory takes it, and its
     * inventory field is filled in afterwards so getInventory returns this chest.
     */
    public boolean openGui(Player player) {
        if (player == null) return false;
        KeyGuiHolder holder = new KeyGuiHolder(player.getUniqueId());
        Inventory inventory = Bukkit.createInventory(holder, GUI_SIZE, localize("keys_timer.gui.title", "Resgate sua Recompensa"));
        holder.inventory = inventory;
        renderGui(player, inventory);
        player.openInventory(inventory);
        return true;
    }

    /**
     * The type comes from the player's role, so the role check inside claim always passes here and
     * only the cooldown and crate manager can refuse.
     */
    public boolean claimOwnKey(Player player) {
        if (player == null || !isReady(player) || plugin.getCrateManager() == null) return false;
        CrateManager.CrateType type = getRole(player);
        return claim(player, type);
    }

    /**
     * VOTO can never be claimed. Items that do not fit are returned by addItem and dropped at the
     * player's feet. The current playtime becomes the new claim time, which restarts the full hour
     * from now.
     */
    public boolean claim(Player player, CrateManager.CrateType type) {
        if (player == null || type == null || plugin.getCrateManager() == null) return false;
        if (type == CrateManager.CrateType.VOTO || !hasRole(player, type) || !isReady(player)) return false;

        ItemStack key = plugin.getCrateManager().createKey(type, 1);
        player.getInventory().addItem(key).values().forEach(item ->
                player.getWorld().dropItemNaturally(player.getLocation(), item));
        claimTimes.put(player.getUniqueId(), getPlaytimeSeconds(player));
        pendingPlaytime.remove(player.getUniqueId());
        saveTimers();
        return true;
    }

    public boolean isReady(Player player) {
        return getRemainingSeconds(player) <= 0L;
    }

    /**
     * Rounds up: 61 seconds gives (61 + 59) / 60 = 2, 60 gives 1, and 0 gives 0.
     */
    public long getMinutesLeft(Player player) {
        return (getRemainingSeconds(player) + 59L) / 60L;
    }

    /**
     * A null player always reads as a full hour. A player with no stored entry gets their current
     * playtime stored, so they first wait a full hour. Example: claimed at 1000, playtime now
     * 3000, elapsed 2000, remaining 3600 − 2000 = 1600 seconds.
     */
    public long getRemainingSeconds(Player player) {
        if (player == null) return COOLDOWN_SECONDS;
        long playtime = getPlaytimeSeconds(player);
        long claimedAt = getOrInitClaimTime(player, playtime);
        // If playtime drops below the stored claim time (stats reset), the claim time moves to the
        // current playtime, so the player waits the full cooldown again from now.
        if (playtime < claimedAt) {
            claimedAt = playtime;
            claimTimes.put(player.getUniqueId(), playtime);
        }
        long elapsed = playtime - claimedAt;
        return Math.max(0L, COOLDOWN_SECONDS - elapsed);
    }

    /**
     * Matches the role id without regard to case, with two spellings per tier ("ferro" also means
     * bronze). A missing role manager or any unknown id falls back to MEMBRO.
     */
    public CrateManager.CrateType getRole(Player player) {
        if (player == null || plugin.getCargoManager() == null) return CrateManager.CrateType.MEMBRO;
        String roleId = plugin.getCargoManager().getCargo(player.getUniqueId());
        if ("bronze".equalsIgnoreCase(roleId) || "ferro".equalsIgnoreCase(roleId)) return CrateManager.CrateType.BRONZE;
        if ("ouro".equalsIgnoreCase(roleId) || "gold".equalsIgnoreCase(roleId)) return CrateManager.CrateType.OURO;
        if ("diamante".equalsIgnoreCase(roleId) || "diamond".equalsIgnoreCase(roleId)) return CrateManager.CrateType.DIAMANTE;
        return CrateManager.CrateType.MEMBRO;
    }

    /**
     * VOTO is never reported as held, which keeps it out of claim and shows the "not your role"
     * lore for it in the GUI.
     */
    public boolean hasRole(Player player, CrateManager.CrateType type) {
        return player != null && type != null && type != CrateManager.CrateType.VOTO && getRole(player) == type;
    }

    public void refreshGui(Player player, Inventory inventory) {
        if (player == null || inventory == null) return;
        renderGui(player, inventory);
    }

    /**
     * Checks the module toggle on every run, so switching it off stops redraws without cancelling
     * the timer. Only a chest whose holder belongs to the viewing player is redrawn, which updates
     * the countdown, and any leaked GUI items are removed on each pass.
     */
    private void refreshOpenGuis() {
        if (plugin.getModuleToggleManager() != null
                && !plugin.getModuleToggleManager().isEnabled("keys_timer")) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof KeyGuiHolder holder
                    && holder.ownerId.equals(player.getUniqueId())) {
                renderGui(player, player.getOpenInventory().getTopInventory());
                removeKeyItems(player);
            }
        }
    }

    /**
     * Clearing and filling first means a slot with no assigned item always shows filler; the five
     * keys and close button then overwrite their slots.
     */
    private void renderGui(Player player, Inventory inventory) {
        inventory.clear();
        fillBackground(inventory);

        inventory.setItem(DIAMOND_SLOT, buildKeyItem(player, CrateManager.CrateType.DIAMANTE));
        inventory.setItem(VOTE_SLOT, buildKeyItem(player, CrateManager.CrateType.VOTO));
        inventory.setItem(MEMBER_SLOT, buildKeyItem(player, CrateManager.CrateType.MEMBRO));
        inventory.setItem(BRONZE_SLOT, buildKeyItem(player, CrateManager.CrateType.BRONZE));
        inventory.setItem(GOLD_SLOT, buildKeyItem(player, CrateManager.CrateType.OURO));

        inventory.setItem(CLOSE_SLOT, createButton(
                Material.BARRIER,
                localize("keys_timer.gui.close_title", "&cFechar"),
                List.of(localize("keys_timer.gui.close_lore", "&7Fechar esta tela."))
        ));
    }

    /**
     * Picks the lore from three cases: the vote key always shows as unavailable, a tier the player
     * does not hold shows the role message, and the player's own tier shows either ready or a
     * countdown.
     */
    private ItemStack buildKeyItem(Player player, CrateManager.CrateType type) {
        List<String> lore = new ArrayList<>();
        if (type == CrateManager.CrateType.VOTO) {
            lore.add(localize("keys_timer.gui.vote_lore_future", "&7Em breve por votacao em sites."));
            lore.add(localize("keys_timer.gui.vote_lore_disabled", "&cAinda nao disponivel."));
        } else if (!hasRole(player, type)) {
            lore.add(localize("keys_timer.gui.not_role", "&cVoce nao e {type}.", "type", getRoleName(type)));
        } else {
            long remaining = getRemainingSeconds(player);
            if (remaining <= 0L) {
                lore.add(localize("keys_timer.gui.claim_lore_ready", "&aSua chave esta pronta."));
                lore.add(localize("keys_timer.gui.claim_lore_click", "&7Clique para receber 1 chave."));
            } else {
                lore.add(localize("keys_timer.gui.wait_lore", "&eDisponivel em {time}", "time", formatTime(remaining)));
                lore.add(localize("keys_timer.gui.wait_lore_hint", "&7O tempo so reinicia ao resgatar."));
            }
        }

        return createItem(type.keyMaterial(), type.color() + type.keyName(), lore);
    }

    private ItemStack createButton(Material material, String name, List<String> lore) {
        return createItem(material, name, lore);
    }

    /**
     * Lore is copied into a new list because callers pass immutable lists from List.of.
     */
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(colorize(name));
            meta.setLore(new ArrayList<>(lore));
            meta.getPersistentDataContainer().set(guiItemKey, PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The filler is tagged like the buttons, so a pane pulled out of the chest is also removed by
     * removeKeyItems.
     */
    private void fillBackground(Inventory inventory) {
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            meta.getPersistentDataContainer().set(guiItemKey, PersistentDataType.BYTE, (byte) 1);
            filler.setItemMeta(meta);
        }
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
    }

    /**
     * Has a side effect: the first query for a player stores defaultTime, which makes the cooldown
     * start at that moment.
     */
    private long getOrInitClaimTime(Player player, long defaultTime) {
        UUID uuid = player.getUniqueId();
        Long current = claimTimes.get(uuid);
        if (current != null) {
            return current;
        }
        claimTimes.put(uuid, defaultTime);
        return defaultTime;
    }

    /**
     * PLAY_ONE_MINUTE counts ticks despite its name, so dividing by 20 gives seconds: 72000 ticks
     * is 3600 seconds.
     */
    private long getPlaytimeSeconds(Player player) {
        return Math.max(0L, player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20L);
    }

    /**
     * Examples: 3725 gives "1h 02m 05s", 65 gives "1m 05s", and 9 gives "9s".
     */
    private String formatTime(long seconds) {
        long safeSeconds = Math.max(0L, seconds);
        long hours = safeSeconds / 3600L;
        long minutes = (safeSeconds % 3600L) / 60L;
        long remainingSeconds = safeSeconds % 60L;
        if (hours > 0L) {
            return hours + "h " + String.format(Locale.ROOT, "%02d", minutes) + "m "
                    + String.format(Locale.ROOT, "%02d", remainingSeconds) + "s";
        }
        if (minutes > 0L) {
            return minutes + "m " + String.format(Locale.ROOT, "%02d", remainingSeconds) + "s";
        }
        return remainingSeconds + "s";
    }

    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    /**
     * A translation counts as missing when tr returns null or echoes the key back. The fallback
     * then gets each {token} replaced pairwise from placeholders and is colourised. For example,
     * "&cVoce nao e {type}." with ("type", "Bronze") becomes "Voce nao e Bronze" in red. An odd
     * trailing placeholder is ignored.
     */
    private String localize(String key, String fallback, String... placeholders) {
        String localized = plugin.tr(key, placeholders);
        if (localized == null || localized.equals(key)) {
            String safeFallback = fallback == null ? key : fallback;
            if (placeholders != null) {
                for (int i = 0; i + 1 < placeholders.length; i += 2) {
                    String token = placeholders[i] == null ? "" : placeholders[i];
                    String value = placeholders[i + 1] == null ? "" : placeholders[i + 1];
                    safeFallback = safeFallback.replace("{" + token + "}", value);
                }
            }
            localized = colorize(safeFallback);
        }
        return localized;
    }

    /**
     * A missing file is created empty, and a failure there is ignored, so loading still runs and
     * simply finds nothing.
     */
    private void loadTimers() {
        if (!dataFile.exists()) {
            try {
                dataFile.getParentFile().mkdirs();
                dataFile.createNewFile();
            } catch (IOException ignored) {
            }
        }
        config = YamlConfiguration.loadConfiguration(dataFile);
        claimTimes.clear();
        // Files older than version 2 stored minutes instead of seconds
        boolean secondsStored = config.getInt("__version", 1) >= 2;

        // Keys that are not UUIDs, such as __version, throw in fromString and are skipped.
        // Negative values are clamped to 0. In files older than version 2, values are in minutes,
        // so a stored 30 becomes 1800 seconds.
        for (String uuidString : config.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidString);
                long stored = Math.max(0L, config.getLong(uuidString, 0L));
                claimTimes.put(uuid, secondsStored ? stored : stored * 60L);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Every existing top-level key is removed first, so entries no longer in the map do not
     * survive in the file. A failed write is logged, and the in-memory times are kept.
     */
    private void saveTimers() {
        if (config == null) {
            config = new YamlConfiguration();
        }
        for (String key : new ArrayList<>(config.getKeys(false))) {
            config.set(key, null);
        }
        config.set("__version", 2);
        for (Map.Entry<UUID, Long> entry : claimTimes.entrySet()) {
            config.set(entry.getKey().toString(), Math.max(0L, entry.getValue()));
        }
        try {
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao salvar key-timers.yml: " + e.getMessage());
        }
    }

    /**
     * Matches only items carrying guiItemKey, that is, items built by createItem or
     * fillBackground.
     */
    private boolean isKeyItem(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(guiItemKey, PersistentDataType.BYTE);
    }

    /**
     * Checks the cursor and every slot of the player's own inventory; updateInventory resends the
     * contents so the client stops showing removed items.
     */
    private void removeKeyItems(Player player) {
        if (player == null) return;
        if (isKeyItem(player.getItemOnCursor())) {
            player.setItemOnCursor(null);
        }
        var inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (isKeyItem(inventory.getItem(slot))) {
                inventory.setItem(slot, null);
            }
        }
        player.updateInventory();
    }

    /**
     * Deferred to the next tick so removal runs after the current event has finished moving items.
     */
    private void scheduleRemoveKeys(Player player) {
        if (player == null) return;
        Bukkit.getScheduler().runTask(plugin, () -> removeKeyItems(player));
    }

    /**
     * HIGHEST priority with ignoreCancelled false means this runs even after another plugin has
     * cancelled the click. Every click is cancelled while the player's own GUI is open, including
     * clicks in their own inventory. A raw slot outside the chest leaves after cancelling.
     * Clicking the vote key reaches claim, which returns false.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!(event.getView().getTopInventory().getHolder() instanceof KeyGuiHolder holder)) return;
        if (!holder.ownerId.equals(player.getUniqueId())) return;

        event.setCancelled(true);
        scheduleRemoveKeys(player);

        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) return;

        CrateManager.CrateType type = slotToCrateType(event.getRawSlot());
        if (type != null) {
            if (claim(player, type)) {
                renderGui(player, event.getView().getTopInventory());
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8F, 1.15F);
            }
            return;
        }

        if (event.getRawSlot() == CLOSE_SLOT) {
            player.closeInventory();
        }
    }

    /**
     * Drags are cancelled outright, because a drag can spread items across several slots at once.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!(event.getView().getTopInventory().getHolder() instanceof KeyGuiHolder holder)) return;
        if (!holder.ownerId.equals(player.getUniqueId())) return;
        event.setCancelled(true);
        scheduleRemoveKeys(player);
    }

    /**
     * Creative-mode inventory actions are also blocked, since they can create or replace items in
     * slots.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryCreative(InventoryCreativeEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!(event.getView().getTopInventory().getHolder() instanceof KeyGuiHolder holder)) return;
        if (!holder.ownerId.equals(player.getUniqueId())) return;
        event.setCancelled(true);
        scheduleRemoveKeys(player);
    }

    /**
     * Closing is not cancelled; it only schedules cleanup for anything taken out of the chest.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (!(event.getView().getTopInventory().getHolder() instanceof KeyGuiHolder holder)) return;
        if (!holder.ownerId.equals(player.getUniqueId())) return;
        scheduleRemoveKeys(player);
    }

    /**
     * Applies to any tagged GUI item, wherever the player is, not only while the GUI is open.
     * Removing the dropped entity as well as cancelling ensures no copy stays in the world.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        ItemStack dropped = event.getItemDrop().getItemStack();
        if (!isKeyItem(dropped)) return;
        event.setCancelled(true);
        event.getItemDrop().remove();
        scheduleRemoveKeys(event.getPlayer());
    }

    /**
     * Unmapped slots return null, which sends the click handler on to the close-button check.
     */
    private CrateManager.CrateType slotToCrateType(int slot) {
        return switch (slot) {
            case DIAMOND_SLOT -> CrateManager.CrateType.DIAMANTE;
            case VOTE_SLOT -> CrateManager.CrateType.VOTO;
            case MEMBER_SLOT -> CrateManager.CrateType.MEMBRO;
            case BRONZE_SLOT -> CrateManager.CrateType.BRONZE;
            case GOLD_SLOT -> CrateManager.CrateType.OURO;
            default -> null;
        };
    }

    /**
     * The switch covers every CrateType constant, so no default branch is needed. Each name goes
     * through localize with a Portuguese fallback.
     */
    private String getRoleName(CrateManager.CrateType type) {
        return switch (type) {
            case MEMBRO -> localize("keys_timer.roles.member", "Membro");
            case BRONZE -> localize("keys_timer.roles.bronze", "Bronze");
            case OURO -> localize("keys_timer.roles.gold", "Ouro");
            case DIAMANTE -> localize("keys_timer.roles.diamond", "Diamante");
            case VOTO -> localize("keys_timer.roles.vote", "Voto");
        };
    }

    /**
     * Marks an inventory as this GUI. ownerId lets each listener ignore anyone viewing a chest
     * that belongs to another player.
     */
    private static final class KeyGuiHolder implements InventoryHolder {
        private final UUID ownerId;
        private Inventory inventory;

        private KeyGuiHolder(UUID ownerId) {
            this.ownerId = ownerId;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
