/*
 * Gives each player a paper item that opens the plugin's menu when clicked, and a second admin
 * item to admins who are Bedrock players, and keeps both from leaving the player's own inventory.
 * An item is recognized only by a role string and a matching signature in its persistent data,
 * never by material, name or model data. The handlers that touch a menu item schedule a refresh
 * one tick later, and the refresh rebuilds the items: at most one fresh copy per role in storage,
 * none in armor or extra slots, and a missing one added in a preferred hotbar slot. Players who
 * remove the member item go into an opt-out set saved to menu_items.yml, so refreshes and deaths
 * stop restoring it.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class MenuItemManager implements Listener {

    /**
     * Model data stamped on created items; readRole never checks it, so changing these values
     * alters appearance but not recognition.
     */
    public static final int MEMBER_CUSTOM_MODEL_DATA = 910301;
    public static final int ADMIN_CUSTOM_MODEL_DATA = 910302;

    private static final String MEMBER_ROLE = "member";
    private static final String ADMIN_ROLE = "admin";
    /**
     * An item's signature is this prefix plus the lowercase role, for example the prefix followed
     * by "admin"; readRole rejects any item whose signature does not match its role this way.
     */
    private static final String SIGNATURE_PREFIX = "aura-menu-item-v1:";
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacySection();
    /**
     * Opt-outs are stored in menu_items.yml as this prefix plus the player's UUID, mapped to true.
     */
    private static final String MEMBER_KEY_PREFIX = "member.";

    private final Main plugin;
    private final NamespacedKey roleKey;
    private final NamespacedKey signatureKey;
    private final File storageFile;
    // Players who removed the member menu item and should not get it back automatically
    private final Set<UUID> optedOutUuids = new HashSet<>();

    /**
     * Opt-outs are loaded here so that the first refresh after a join already knows who must not
     * get the member item back.
     */
    public MenuItemManager(Main plugin) {
        this.plugin = plugin;
        this.roleKey = new NamespacedKey(plugin, "menu_item_role");
        this.signatureKey = new NamespacedKey(plugin, "menu_item_signature");
        this.storageFile = new File(plugin.getDataFolder(), "menu_items.yml");
        loadOptOuts();
    }

    public void refreshOnlinePlayers() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            refreshPlayer(player);
        }
    }

    /**
     * Runs one tick later so the refresh sees the inventory after the current event has been
     * applied or cancelled; the online check is repeated because the player may leave in between.
     */
    public void scheduleRefresh(Player player) {
        if (player == null) {
            return;
        }
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                refreshPlayer(player);
            }
        }, 1L);
    }

    public boolean isMenuItem(ItemStack item) {
        return readRole(item) != null;
    }

    public boolean isOptedOut(UUID uuid) {
        return uuid != null && optedOutUuids.contains(uuid);
    }

    public boolean hasMemberItem(Player player) {
        return player != null && hasRoleItem(player.getInventory(), MEMBER_ROLE);
    }

    /**
     * When the player already holds the member item nothing is removed: the opt-out is cleared,
     * the item is normalized to one fresh copy, and true is returned. Otherwise a new item is
     * added; addItem returns the leftovers, so a non-empty result means the inventory was full,
     * and the player is told while the opt-out is left unchanged.
     */
    public boolean toggleMemberItem(Player player) {
        if (player == null) {
            return false;
        }
        if (hasMemberItem(player)) {
            setOptedOut(player.getUniqueId(), false);
            syncRoleItem(player.getInventory(), MEMBER_ROLE, true);
            return true;
        }
        ItemStack item = createMenuItem(MEMBER_ROLE);
        if (!player.getInventory().addItem(item).isEmpty()) {
            player.sendMessage(translateOr("menu_items.inventory_full", "&eInventario cheio. Abra espaco para pegar o item."));
            return false;
        }
        setOptedOut(player.getUniqueId(), false);
        scheduleRefresh(player);
        return true;
    }

    /**
     * Opt-out is set only when at least one copy was really removed, so calling this on a player
     * holding none leaves their flag as it was; the refresh afterwards then does not put the item
     * back.
     */
    public boolean removeMemberItem(Player player) {
        if (player == null) {
            return false;
        }
        boolean removed = removeRoleItems(player, MEMBER_ROLE);
        if (removed) {
            setOptedOut(player.getUniqueId(), true);
        }
        scheduleRefresh(player);
        return removed;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        scheduleRefresh(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        scheduleRefresh(event.getPlayer());
    }

    /**
     * Only main-hand events pass (a null hand is let through), so one click opens at most one
     * menu. Left and right clicks both count, and the event is cancelled before the menu opens so
     * the paper does nothing else in the world.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getHand() != null && event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR
                && action != Action.RIGHT_CLICK_BLOCK
                && action != Action.LEFT_CLICK_AIR
                && action != Action.LEFT_CLICK_BLOCK) {
            return;
        }

        String role = readRole(event.getItem());
        if (role == null) {
            return;
        }

        Player player = event.getPlayer();
        event.setCancelled(true);
        if (MEMBER_ROLE.equals(role)) {
            openMemberMenu(player);
            scheduleRefresh(player);
            return;
        }
        if (ADMIN_ROLE.equals(role)) {
            // Permission is checked again on use; the scheduled refresh also strips the admin item
            // from anyone who no longer qualifies.
            if (!isAdmin(player)) {
                player.sendMessage(plugin.tr("menu_items.admin_no_permission"));
                scheduleRefresh(player);
                return;
            }
            openAdminMenu(player);
            scheduleRefresh(player);
        }
    }

    /**
     * Menu items in the drops are removed; an opted-out player's member item is discarded, and
     * every other one is replaced by a freshly built copy in the kept items. For example, a player
     * who is not opted out and drops one member and one admin item loses both drops and keeps two
     * new items.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        List<ItemStack> recreated = new ArrayList<>();
        // Menu items never drop; they are kept (as fresh copies) unless the player opted out
        event.getDrops().removeIf(item -> {
            String role = readRole(item);
            if (role == null) {
                return false;
            }
            if (MEMBER_ROLE.equals(role) && isOptedOut(player.getUniqueId())) {
                return true;
            }
            recreated.add(createMenuItem(role));
            return true;
        });
        // Menu items already in the keep list are taken out and only the recreated copies added,
        // so the result holds one copy per menu item found in the drops; the one-tick refresh then
        // restores any item the player is still owed.
        event.getItemsToKeep().removeIf(this::isMenuItem);
        event.getItemsToKeep().addAll(recreated);
        scheduleRefresh(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDrop(PlayerDropItemEvent event) {
        if (!isMenuItem(event.getItemDrop().getItemStack())) {
            return;
        }
        event.setCancelled(true);
        scheduleRefresh(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPickup(EntityPickupItemEvent event) {
        if (!isMenuItem(event.getItem().getItemStack())) {
            return;
        }
        event.setCancelled(true);
        // The ground entity is deleted as well as the pickup cancelled, so a stray copy on the
        // floor disappears instead of staying for another entity.
        event.getItem().remove();
        if (event.getEntity() instanceof Player player) {
            scheduleRefresh(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        if (event == null) {
            return;
        }
        // Relevance is tracked apart from cancellation so that allowed moves inside the player's
        // own inventory still trigger a refresh, which puts the item back into its normalized
        // place and form.
        boolean relevant = involvesMenuItem(event);
        boolean cancel = shouldCancelClick(event);
        if (cancel) {
            event.setCancelled(true);
        }
        if ((cancel || relevant) && event.getWhoClicked() instanceof Player player) {
            scheduleRefresh(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryCreative(InventoryCreativeEvent event) {
        if (event == null) {
            return;
        }
        if (isMenuItem(event.getCursor()) || isMenuItem(event.getCurrentItem())) {
            event.setCancelled(true);
            if (event.getWhoClicked() instanceof Player player) {
                scheduleRefresh(player);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event == null) {
            return;
        }
        boolean involved = isMenuItem(event.getOldCursor());
        // Dragging is blocked only when the top inventory is not CRAFTING, meaning a container is
        // open; inside the player's own inventory view the drag proceeds and is only followed by a
        // refresh.
        boolean cancel = involved && event.getView() != null && event.getView().getTopInventory() != null
                && event.getView().getTopInventory().getType() != InventoryType.CRAFTING;
        if (cancel) {
            event.setCancelled(true);
        }
        if ((cancel || involved) && event.getWhoClicked() instanceof Player player) {
            scheduleRefresh(player);
        }
    }

    private void openMemberMenu(Player player) {
        if (player == null) {
            return;
        }
        // The member item tries the mod bridge first, then Bedrock forms, then the menu command;
        // openModMenu returning false means that route did not handle the player.
        if (plugin.getJavaModBridgeManager() != null && plugin.getJavaModBridgeManager().openModMenu(player)) {
            return;
        }
        if (plugin.getBedrockFormsManager() != null && plugin.getBedrockFormsManager().isBedrockPlayer(player)) {
            plugin.getBedrockFormsManager().openMainMenu(player);
            return;
        }
        player.performCommand("menu");
    }

    /**
     * The admin item checks Bedrock forms before the mod bridge, the reverse of the member order,
     * and ends with the same menu command.
     */
    private void openAdminMenu(Player player) {
        if (player == null) {
            return;
        }
        if (plugin.getBedrockFormsManager() != null && plugin.getBedrockFormsManager().isBedrockPlayer(player)) {
            plugin.getBedrockFormsManager().openAdminMenu(player);
            return;
        }
        if (plugin.getJavaModBridgeManager() != null && plugin.getJavaModBridgeManager().openModMenu(player)) {
            return;
        }
        player.performCommand("menu");
    }

    /**
     * Sync runs before ensure: sync removes extra, misplaced or unwanted copies, and ensure then
     * adds one only if none remains. An opted-out player holding two member items has both
     * cleared, and ensure is skipped.
     */
    private void refreshPlayer(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        PlayerInventory inventory = player.getInventory();
        syncRoleItem(inventory, MEMBER_ROLE, !isOptedOut(player.getUniqueId()));
        syncRoleItem(inventory, ADMIN_ROLE, isBedrockAdmin(player));
        if (!isOptedOut(player.getUniqueId())) {
            ensureRoleItem(inventory, MEMBER_ROLE);
        }
        if (isBedrockAdmin(player)) {
            ensureRoleItem(inventory, ADMIN_ROLE);
        }
    }

    // Keeps at most one fresh copy of the role item in storage and strips it from armor/extra slots
    private void syncRoleItem(PlayerInventory inventory, String role, boolean shouldExist) {
        // Storage is scanned from slot 0 upward, so the lowest-index copy is kept and replaced
        // with a fresh item, resetting any renamed or edited meta; every later copy is cleared.
        boolean added = false;
        for (int i = 0; i < inventory.getStorageContents().length; i++) {
            ItemStack item = inventory.getItem(i);
            if (!role.equals(readRole(item))) {
                continue;
            }
            if (!shouldExist || added) {
                inventory.setItem(i, null);
            } else {
                inventory.setItem(i, createMenuItem(role));
                added = true;
            }
        }

        // clearRoleItems edits the array in place, so the cleared array must be written back with
        // the setter for the change to reach the inventory.
        ItemStack[] extra = clearRoleItems(inventory.getExtraContents(), role);
        inventory.setExtraContents(extra);

        ItemStack[] armor = clearRoleItems(inventory.getArmorContents(), role);
        inventory.setArmorContents(armor);
    }

    /**
     * A null array is passed through unchanged; otherwise matching entries are nulled and the same
     * array is returned.
     */
    private ItemStack[] clearRoleItems(ItemStack[] items, String role) {
        if (items == null) {
            return null;
        }
        for (int i = 0; i < items.length; i++) {
            if (role.equals(readRole(items[i]))) {
                items[i] = null;
            }
        }
        return items;
    }

    private void ensureRoleItem(PlayerInventory inventory, String role) {
        if (hasRoleItem(inventory, role)) {
            return;
        }
        int slot = findFreeSlot(inventory, role);
        if (slot < 0) {
            return;
        }
        inventory.setItem(slot, createMenuItem(role));
    }

    /**
     * Slot 8 is the rightmost hotbar slot and 7 the one beside it, so the member item goes on the
     * right and the admin item next to it. If that slot is taken, the first empty storage slot is
     * used; -1 means the inventory is full, and ensureRoleItem then adds nothing.
     */
    private int findFreeSlot(PlayerInventory inventory, String role) {
        int preferredSlot = ADMIN_ROLE.equals(role) ? 7 : 8;
        if (isEmptySlot(inventory.getItem(preferredSlot))) {
            return preferredSlot;
        }
        for (int i = 0; i < inventory.getStorageContents().length; i++) {
            if (isEmptySlot(inventory.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A copy anywhere counts, including armor, extra slots and the off hand, so ensureRoleItem
     * will not add a second item while one sits in such a slot.
     */
    private boolean hasRoleItem(PlayerInventory inventory, String role) {
        ItemStack[] contents = inventory.getContents();
        for (ItemStack item : contents) {
            if (role.equals(readRole(item))) {
                return true;
            }
        }
        for (ItemStack item : inventory.getArmorContents()) {
            if (role.equals(readRole(item))) {
                return true;
            }
        }
        for (ItemStack item : inventory.getExtraContents()) {
            if (role.equals(readRole(item))) {
                return true;
            }
        }
        return role.equals(readRole(inventory.getItemInOffHand()));
    }

    private boolean isEmptySlot(ItemStack item) {
        return item == null || item.getType().isAir();
    }

    /**
     * If no meta can be obtained, plain paper without role data is returned, which readRole would
     * not treat as a menu item.
     */
    private ItemStack createMenuItem(String role) {
        ItemStack item = new ItemStack(Material.PAPER, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        boolean admin = ADMIN_ROLE.equals(role);
        String nameKey = admin ? "menu_items.admin_name" : "menu_items.member_name";
        int customModelData = admin ? ADMIN_CUSTOM_MODEL_DATA : MEMBER_CUSTOM_MODEL_DATA;
        // Italic is switched off because custom display names and lore otherwise show in italics;
        // text comes from translations with the built-in strings as fallbacks.
        meta.displayName(toComponent(translateOr(nameKey, admin ? "&cMenu Admin" : "&aMenu Membro"))
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(
                toComponent(translateOr("menu_items.lore_keep", "&7Este item nao e perdido ao morrer.")).decoration(TextDecoration.ITALIC, false),
                toComponent(translateOr("menu_items.lore_action", "&7Clique para abrir o menu.")).decoration(TextDecoration.ITALIC, false)
        ));
        meta.setCustomModelData(customModelData);
        // The role and its matching signature are both required by readRole; an item with only one
        // of them is not a menu item.
        meta.getPersistentDataContainer().set(roleKey, PersistentDataType.STRING, role);
        meta.getPersistentDataContainer().set(signatureKey, PersistentDataType.STRING, SIGNATURE_PREFIX + role);
        item.setItemMeta(meta);
        return item;
    }

    private Component toComponent(String message) {
        return LEGACY_SERIALIZER.deserialize(message == null ? "" : message);
    }

    /**
     * A translation counts as missing when it is null, blank, or equal to the key itself, and the
     * fallback text is used instead.
     */
    private String translateOr(String key, String fallback) {
        String value = plugin.tr(key);
        return value == null || value.isBlank() || value.equals(key) ? fallback : value;
    }

    // Returns the role of a menu item only if its stored signature matches the role
    private String readRole(ItemStack item) {
        // Air and empty slots have no role, which lets callers pass inventory slots straight in.
        if (item == null || item.getType().isAir()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        String role = meta.getPersistentDataContainer().get(roleKey, PersistentDataType.STRING);
        String signature = meta.getPersistentDataContainer().get(signatureKey, PersistentDataType.STRING);
        if (role == null || signature == null) {
            return null;
        }
        // The role is lowercased before checking, so a stored "Admin" with a signature ending in
        // "admin" is accepted; any role other than member or admin yields null even when its
        // signature matches.
        String normalized = role.toLowerCase(Locale.ROOT);
        if (!signature.equals(SIGNATURE_PREFIX + normalized)) {
            return null;
        }
        return MEMBER_ROLE.equals(normalized) || ADMIN_ROLE.equals(normalized) ? normalized : null;
    }

    /**
     * Unlike syncRoleItem, every copy is removed and the off hand is cleared explicitly; the
     * result tells whether anything was removed at all.
     */
    private boolean removeRoleItems(Player player, String role) {
        if (player == null) {
            return false;
        }
        boolean removed = false;
        PlayerInventory inventory = player.getInventory();

        ItemStack[] storage = inventory.getStorageContents();
        for (int i = 0; i < storage.length; i++) {
            if (!role.equals(readRole(inventory.getItem(i)))) {
                continue;
            }
            inventory.setItem(i, null);
            removed = true;
        }

        // The off hand is handled on its own, in addition to the storage, armor and extra arrays.
        ItemStack offhand = inventory.getItemInOffHand();
        if (role.equals(readRole(offhand))) {
            inventory.setItemInOffHand(null);
            removed = true;
        }

        ItemStack[] armor = inventory.getArmorContents();
        for (int i = 0; i < armor.length; i++) {
            if (!role.equals(readRole(armor[i]))) {
                continue;
            }
            armor[i] = null;
            removed = true;
        }
        inventory.setArmorContents(armor);

        ItemStack[] extra = inventory.getExtraContents();
        for (int i = 0; i < extra.length; i++) {
            if (!role.equals(readRole(extra[i]))) {
                continue;
            }
            extra[i] = null;
            removed = true;
        }
        inventory.setExtraContents(extra);
        return removed;
    }

    // Blocks moving menu items into any container other than the player's own inventory
    private boolean shouldCancelClick(InventoryClickEvent event) {
        if (event == null) {
            return false;
        }

        InventoryAction action = event.getAction();
        ItemStack cursor = event.getCursor();
        ItemStack clicked = event.getCurrentItem();
        // Number-key and swap-hand clicks move an item that is neither the cursor nor the clicked
        // item, so the item being swapped is looked up separately.
        boolean hotbarInvolved = action == InventoryAction.HOTBAR_SWAP
                || action == InventoryAction.HOTBAR_MOVE_AND_READD;
        boolean hotbarItem = false;
        if (hotbarInvolved) {
            int hotbarButton = event.getHotbarButton();
            if (event.getWhoClicked() instanceof Player player) {
                hotbarItem = isMenuItem(swappedItem(player, hotbarButton));
            }
        }

        if (!hotbarItem && !isMenuItem(cursor) && !isMenuItem(clicked)) {
            return false;
        }

        // A missing view counts as CRAFTING, which like PLAYER means only the player's own
        // inventory is open, and the click is allowed.
        InventoryType top = event.getView() == null || event.getView().getTopInventory() == null
                ? InventoryType.CRAFTING : event.getView().getTopInventory().getType();
        if (top == InventoryType.CRAFTING || top == InventoryType.PLAYER) {
            return false;
        }

        // With a container open, any swap that involves a menu item is cancelled, whichever side
        // holds it.
        if (hotbarInvolved) {
            return hotbarItem || isMenuItem(clicked) || isMenuItem(cursor);
        }

        // Otherwise only actions that place an item or move it across inventories are blocked. For
        // example, with a chest open, PICKUP_ALL on the menu item passes, but a following
        // PLACE_ALL is cancelled even when aimed at the player's own slots.
        return action == InventoryAction.PLACE_ALL
                || action == InventoryAction.PLACE_ONE
                || action == InventoryAction.PLACE_SOME
                || action == InventoryAction.SWAP_WITH_CURSOR
                || action == InventoryAction.MOVE_TO_OTHER_INVENTORY
                || action == InventoryAction.COLLECT_TO_CURSOR;
    }

    /**
     * Uses the same detection as shouldCancelClick without the container checks; it only decides
     * whether a refresh is scheduled.
     */
    private boolean involvesMenuItem(InventoryClickEvent event) {
        if (event == null) {
            return false;
        }
        if (isMenuItem(event.getCursor()) || isMenuItem(event.getCurrentItem())) {
            return true;
        }
        InventoryAction action = event.getAction();
        if (action != InventoryAction.HOTBAR_SWAP && action != InventoryAction.HOTBAR_MOVE_AND_READD) {
            return false;
        }
        int hotbarButton = event.getHotbarButton();
        return event.getWhoClicked() instanceof Player player && isMenuItem(swappedItem(player, hotbarButton));
    }

    // The item a swap key moves: the hotbar slot's, or the off hand's for the off-hand swap key,
    // which has no hotbar button.
    private ItemStack swappedItem(Player player, int hotbarButton) {
        return hotbarButton >= 0 ? player.getInventory().getItem(hotbarButton) : player.getInventory().getItemInOffHand();
    }

    /**
     * The admin item is given only to admins who also play through Bedrock forms.
     */
    private boolean isBedrockAdmin(Player player) {
        return isAdmin(player) && plugin.getBedrockFormsManager() != null && plugin.getBedrockFormsManager().isBedrockPlayer(player);
    }

    /**
     * The whole set is saved on each call, even when the UUID was already in the requested state.
     */
    private void setOptedOut(UUID uuid, boolean optedOut) {
        if (uuid == null) {
            return;
        }
        if (optedOut) {
            optedOutUuids.add(uuid);
        } else {
            optedOutUuids.remove(uuid);
        }
        saveOptOuts();
    }

    /**
     * A missing file means no one has opted out.
     */
    private void loadOptOuts() {
        if (!storageFile.exists()) {
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(storageFile);
        // getKeys(true) lists nested paths, so entries appear as "member.<uuid>" and the bare
        // "member" section key fails the prefix check; only true values count, and keys that are
        // not valid UUIDs are skipped.
        for (String key : config.getKeys(true)) {
            if (!key.startsWith(MEMBER_KEY_PREFIX)) {
                continue;
            }
            String rawUuid = key.substring(MEMBER_KEY_PREFIX.length());
            try {
                if (config.getBoolean(key, false)) {
                    optedOutUuids.add(UUID.fromString(rawUuid));
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The file is rebuilt from the in-memory set on each save; a failed write is ignored, so the
     * set stays correct in memory until the next successful save.
     */
    private void saveOptOuts() {
        try {
            if (!storageFile.getParentFile().exists()) {
                storageFile.getParentFile().mkdirs();
            }
            YamlConfiguration config = new YamlConfiguration();
            for (UUID uuid : optedOutUuids) {
                config.set(MEMBER_KEY_PREFIX + uuid, true);
            }
            config.save(storageFile);
        } catch (IOException ignored) {
        }
    }

    /**
     * Any one of operator status, the kingdoms.admin permission, or an "OP" scoreboard tag grants
     * admin access.
     */
    private boolean isAdmin(Player player) {
        return player != null && (player.isOp()
                || player.hasPermission("kingdoms.admin")
                || player.getScoreboardTags().contains("OP"));
    }
}
