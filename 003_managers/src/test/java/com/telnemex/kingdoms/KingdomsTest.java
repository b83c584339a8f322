/*
 * Integration tests that start a server in a temporary folder with the Kingdoms plug-in, plus the
 * Floodgate classes in most tests. They join players, fire events on the server thread, and check
 * inventories, console lines, messages and data files. The helpers fix the order the tests rely
 * on: start loads the plug-ins and fetches the Main instance, while join and call wait two server
 * syncs so work scheduled for the next tick has run. papers lists paper items as slot and display
 * name. Tests cover the menu papers, menu routing for Java, modded and Bedrock players, the key
 * timer, stored preferences and PvP settings.
 */
package com.telnemex.kingdoms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import com.telnemex.kingdoms.managers.CrateManager.CrateType;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KingdomsTest {
    /**
     * A new folder for each test serves as the server root, so plugins/Kingdoms files start absent
     * unless a test writes them before start.
     */
    @TempDir
    Path folder;
    Server server;
    Main main;

    @AfterEach
    void stop() {
        server.stop();
    }

    void start() {
        server = new Server(folder.toFile());
        // Loading the Floodgate classes with the plug-in makes Floodgate enabled, so Main creates
        // its Bedrock forms manager.
        server.start(List.of(new File("../stubs/floodgate/target/classes"), new File("target/classes")));
        main = (Main) server.getPluginManager().getPlugin("Kingdoms");
    }

    void restart() {
        // Stopping runs onDisable, so anything the next start sees must come from files left in
        // the same folder.
        server.stop();
        start();
    }

    /** Joins and waits for the menu items of the next tick. */
    Player join(String name) {
        Player player = server.join(name, "127.0.0.1");
        tick();
        return player;
    }

    void tick() {
        // Each sync waits for a turn on the server thread. Two in a row let work scheduled one
        // tick later finish before the test checks.
        server.sync(() -> null);
        server.sync(() -> null);
    }

    <T extends Event> T call(T event) {
        // Listeners run on the server thread. The event is returned so the test can read its
        // cancellation, drops or items to keep.
        server.sync(() -> {
            server.getPluginManager().callEvent(event);
            return null;
        });
        tick();
        return event;
    }

    static List<String> papers(Player player) {
        List<String> names = new ArrayList<>();
        ItemStack[] contents = player.getInventory().getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            // Only paper is listed, giving entries such as "8:&aMenu Membro". Display names keep
            // their raw & codes.
            if (contents[slot] != null && contents[slot].getType() == Material.PAPER) {
                names.add(slot + ":" + contents[slot].getItemMeta().getDisplayName());
            }
        }
        return names;
    }

    PlayerInteractEvent use(Player player, int slot) {
        return call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItem(slot), EquipmentSlot.HAND));
    }

    InventoryClickEvent click(Player player, int rawSlot, InventoryAction action) {
        return call(new InventoryClickEvent(player.getOpenInventory(), rawSlot, action, -1));
    }

    @Test
    void menuItemsAreGivenKeptToOneAndCannotLeaveThePlayer() {
        start();
        Player steve = join("Steve");
        Player boss = join(".Boss");
        boss.setOp(true);
        server.sync(() -> {
            main.getMenuItemManager().refreshOnlinePlayers();
            return null;
        });
        // Every player gets the member paper in slot 8, and an operator also gets the admin paper
        // in slot 7 after the refresh.
        assertEquals(List.of("8:&aMenu Membro"), papers(steve));
        assertEquals(List.of("7:&cMenu Admin", "8:&aMenu Membro"), papers(boss));
        steve.getInventory().clear();
        call(new PlayerRespawnEvent(steve, steve.getLocation()));
        assertEquals(List.of("8:&aMenu Membro"), papers(steve));
        ItemStack paper = steve.getInventory().getItem(8);
        steve.getInventory().setItem(3, paper.clone());
        steve.getInventory().setItemInOffHand(paper.clone());
        steve.getInventory().setArmorContents(new ItemStack[] {null, null, null, paper.clone()});
        // Besides the paper in slot 8, copies sit in slot 3, the off hand and the helmet slot.
        // After a drop event only one paper remains, in slot 3.
        call(new PlayerDropItemEvent(steve, new Item(paper.clone(), steve.getLocation())));
        assertEquals(List.of("3:&aMenu Membro"), papers(steve));
        assertTrue(call(new PlayerDropItemEvent(steve, new Item(paper.clone(), steve.getLocation()))).isCancelled());
        Item lying = new Item(paper.clone(), steve.getLocation());
        // Picking a menu paper up from the ground is cancelled, and the item entity is removed.
        assertTrue(call(new EntityPickupItemEvent(steve, lying)).isCancelled());
        assertTrue(lying.isDead());
        server.sync(() -> steve.openInventory(server.createInventory(null, 27, "Chest")));
        // Raw slot 57 skips the 27 chest slots and the 27 main-inventory slots, landing on hotbar
        // slot 3 with the paper, so shift-moving it is cancelled. Raw slot 27 is the first
        // main-inventory slot, holds no paper, and is allowed.
        assertTrue(click(steve, 27 + 27 + 3, InventoryAction.MOVE_TO_OTHER_INVENTORY).isCancelled());
        assertFalse(click(steve, 27, InventoryAction.PICKUP_ALL).isCancelled());
        // On death the paper moves from the drops to the items kept, while the dirt still drops.
        PlayerDeathEvent death = call(new PlayerDeathEvent(steve, new ArrayList<>(List.of(paper.clone(), new ItemStack(Material.DIRT))), "died"));
        assertEquals(List.of(Material.DIRT), death.getDrops().stream().map(ItemStack::getType).toList());
        assertEquals(1, death.getItemsToKeep().size());
        // Once the member item is removed, a death neither drops nor keeps a paper.
        main.getMenuItemManager().removeMemberItem(steve);
        tick();
        death = call(new PlayerDeathEvent(steve, new ArrayList<>(List.of(paper.clone())), "died"));
        assertTrue(death.getDrops().isEmpty() && death.getItemsToKeep().isEmpty());
    }

    @Test
    void clickingThePapersOpensTheRightMenu() {
        start();
        Player steve = join("Steve");
        use(steve, 8);
        // A plain Java player's paper runs /menu as that player.
        assertTrue(server.getConsoleLines().contains("Steve issued server command: /menu"));
        Player modder = server.join("Modder", "127.0.0.1");
        // The kingdoms:menu channel is added before the tick, so this client counts as modded and
        // the paper sends open_menu over the channel.
        modder.getListeningPluginChannels().add("kingdoms:menu");
        tick();
        use(modder, 8);
        assertTrue(server.getConsoleLines().contains("[plugin message -> Modder on kingdoms:menu] open_menu"));
        // The dot-prefixed name joins as a Bedrock player, and the paper opens a form with the
        // built-in title and content.
        Player bedrock = join(".Bed");
        use(bedrock, 8);
        assertTrue(server.getConsoleLines().contains("[form -> .Bed] Menu: Escolha uma opcao."));
        bedrock.addPermission("kingdoms.admin");
        server.sync(() -> {
            // With kingdoms.admin granted, the refresh puts the admin paper in slot 7.
            main.getMenuItemManager().refreshOnlinePlayers();
            return null;
        });
        ItemStack admin = bedrock.getInventory().getItem(7);
        use(bedrock, 7);
        assertTrue(server.getConsoleLines().contains("[form -> .Bed] Menu Admin: Ferramentas de administracao."));
        // An admin paper used by a player without the permission is cancelled, answered with a
        // message and taken out of the inventory.
        steve.getInventory().setItem(0, admin);
        assertTrue(use(steve, 0).isCancelled());
        assertTrue(steve.getReceivedMessages().contains("§cVoce nao tem permissao para usar o menu admin."));
        assertNull(steve.getInventory().getItem(0));
    }

    @Test
    void withoutFloodgateEveryPlayerIsAJavaPlayer() {
        server = new Server(folder.toFile());
        server.start(List.of(new File("target/classes")));
        // On a server without Floodgate its classes are missing, so the forms manager is never made.
        assertNull(((Main) server.getPluginManager().getPlugin("Kingdoms")).getBedrockFormsManager());
        // With no Floodgate loaded, the same dot-prefixed name is an ordinary Java player and runs
        // /menu.
        use(join(".Bed"), 8);
        assertTrue(server.getConsoleLines().contains(".Bed issued server command: /menu"));
    }

    @Test
    void removingTheMemberItemOptsOutAcrossARestartAndTogglingGivesItBack() {
        start();
        Player steve = join("Steve");
        // Removing the member item is stored as an opt-out that survives the restart, so the
        // rejoining player gets no paper until toggling it back.
        assertTrue(main.getMenuItemManager().removeMemberItem(steve));
        tick();
        assertEquals(List.of(), papers(steve));
        restart();
        steve = join("Steve");
        assertTrue(main.getMenuItemManager().isOptedOut(steve.getUniqueId()));
        assertEquals(List.of(), papers(steve));
        assertTrue(main.getMenuItemManager().toggleMemberItem(steve));
        tick();
        assertEquals(1, papers(steve).size());
        main.getMenuItemManager().removeMemberItem(steve);
        // With all 36 storage slots full, toggling the item back fails and the player is told the
        // inventory is full.
        for (int slot = 0; slot < 36; slot++) steve.getInventory().setItem(slot, new ItemStack(Material.DIRT));
        assertFalse(main.getMenuItemManager().toggleMemberItem(steve));
        assertTrue(steve.getReceivedMessages().contains("&eInventario cheio. Abra espaco para pegar o item."));
    }

    @Test
    void theKeyTimerGivesTheOwnTierKeyAfterAnHourOfPlaytime() throws Exception {
        Files.createDirectories(folder.resolve("plugins/Kingdoms"));
        // An entry keyed by player name gives the role ouro, which the key timer reads as the OURO
        // tier.
        Files.writeString(folder.resolve("plugins/Kingdoms/cargos.yml"), "Steve: ouro\n");
        start();
        Player steve = join("Steve");
        assertEquals(CrateType.OURO, main.getKeyTimerManager().getRole(steve));
        // PLAY_ONE_MINUTE counts ticks, so 20 * 100 is 100 seconds of playtime. With no stored
        // claim, the next key is a full 3600 seconds away.
        steve.setStatistic(Statistic.PLAY_ONE_MINUTE, 20 * 100);
        assertEquals(3600, main.getKeyTimerManager().getRemainingSeconds(steve));
        server.sync(() -> main.getKeyTimerManager().openGui(steve));
        Inventory gui = steve.getOpenInventory().getTopInventory();
        // The GUI shows a tripwire-hook key in each of slots 4, 10, 12, 14 and 16.
        assertEquals(List.of(Material.TRIPWIRE_HOOK), Arrays.stream(new int[] {4, 10, 12, 14, 16})
                .mapToObj(gui::getItem).map(ItemStack::getType).distinct().toList());
        assertTrue(gui.getItem(16).getItemMeta().getLore().get(0).contains("Disponivel em 1h 00m 00s"));
        steve.setStatistic(Statistic.PLAY_ONE_MINUTE, 20 * (100 + 3599));
        // At 3699 seconds, 100 + 3599, one second remains. await polls because the open GUI's lore
        // is updated by the running timer.
        assertTrue(Server.await(() -> gui.getItem(16).getItemMeta().getLore().get(0).contains("Disponivel em 1s")));
        // Clicking the own key before it is ready is cancelled and gives nothing.
        assertTrue(click(steve, 16, InventoryAction.PICKUP_ALL).isCancelled());
        assertFalse(steve.getInventory().contains(Material.TRIPWIRE_HOOK));
        steve.setStatistic(Statistic.PLAY_ONE_MINUTE, 20 * (100 + 3600));
        // Once ready, the other tiers' keys give nothing. Only slot 16, the own tier, hands over
        // the Ouro key and restarts the hour.
        for (int slot : new int[] {10, 12, 14, 4}) click(steve, slot, InventoryAction.PICKUP_ALL);
        assertFalse(steve.getInventory().contains(Material.TRIPWIRE_HOOK));
        click(steve, 16, InventoryAction.PICKUP_ALL);
        assertEquals("§eChave Ouro", steve.getInventory().getItem(0).getItemMeta().getDisplayName());
        assertEquals(3600, main.getKeyTimerManager().getRemainingSeconds(steve));
        YamlConfiguration timers = YamlConfiguration.loadConfiguration(folder.resolve("plugins/Kingdoms/key-timers.yml").toFile());
        // The timer file is written as version 2, storing the claim's playtime in seconds: 100 +
        // 3600 = 3700.
        assertEquals(2, timers.getInt("__version"));
        assertEquals(3700, timers.getLong(steve.getUniqueId().toString()));
        // An item copied from GUI slot 0 into the player's inventory is gone within a few ticks.
        steve.getInventory().setItem(5, gui.getItem(0));
        tick();
        assertTrue(Server.await(() -> steve.getInventory().getItem(5) == null));
        // Clicking slot 22 closes the GUI, leaving the player's crafting view.
        click(steve, 22, InventoryAction.PICKUP_ALL);
        assertEquals(InventoryType.CRAFTING, steve.getOpenInventory().getType());
        for (int slot = 0; slot < 36; slot++) steve.getInventory().setItem(slot, new ItemStack(Material.DIRT));
        steve.setStatistic(Statistic.PLAY_ONE_MINUTE, 20 * (100 + 7200));
        // With a full inventory the claim still succeeds, and the key is dropped at the player's
        // location.
        assertTrue(server.sync(() -> main.getKeyTimerManager().claimOwnKey(steve)));
        assertTrue(server.getConsoleLines().stream().anyMatch(l -> l.startsWith("[TRIPWIRE_HOOK x1") && l.contains("dropped at")));
        // Playtime set to 50 seconds is below the last claim, and the wait is a full 3600 seconds
        // again. At 3650, 3600 seconds later, none remains.
        steve.setStatistic(Statistic.PLAY_ONE_MINUTE, 20 * 50);
        assertEquals(3600, main.getKeyTimerManager().getRemainingSeconds(steve));
        steve.setStatistic(Statistic.PLAY_ONE_MINUTE, 20 * 3650);
        assertEquals(0, main.getKeyTimerManager().getRemainingSeconds(steve));
    }

    @Test
    void aVersionOneTimerFileIsReadAsMinutesAndTheRefreshFollowsTheModuleSwitch() throws Exception {
        Files.createDirectories(folder.resolve("plugins/Kingdoms"));
        // A timer file without __version holds minutes, so 30 means the last claim was at 1800
        // seconds.
        Files.writeString(folder.resolve("plugins/Kingdoms/key-timers.yml"), Player.offlineUuid("Steve") + ": 30\n");
        Files.writeString(folder.resolve("plugins/Kingdoms/config.yml"), "modules:\n  keys_timer: false\n");
        start();
        Player steve = join("Steve");
        steve.setStatistic(Statistic.PLAY_ONE_MINUTE, 20 * 1800 + 20 * 60);
        // 1800 + 60 is 60 seconds past the claim, so 3540 seconds of the hour remain.
        assertEquals(3540, main.getKeyTimerManager().getRemainingSeconds(steve));
        server.sync(() -> main.getKeyTimerManager().openGui(steve));
        steve.setStatistic(Statistic.PLAY_ONE_MINUTE, 20 * 1800 + 20 * 120);
        // With keys_timer switched off the open GUI is not refreshed. After another minute of
        // playtime, slot 12 still shows the 59m 00s it opened with, not 58m.
        Thread.sleep(1500);
        assertTrue(steve.getOpenInventory().getTopInventory().getItem(12).getItemMeta().getLore().get(0).contains("59m 00s"));
    }

    @Test
    void preferencesAndPlayerPvpAreKeptAcrossARejoinAndAReload() throws Exception {
        start();
        Player steve = join("Steve");
        // Each toggle returns the new state. Chat toggled twice ends back at false.
        assertTrue(main.getPlayerPreferenceManager().toggleTpaDisabled(steve));
        assertTrue(main.getPlayerPreferenceManager().toggleChatDisabled(steve));
        assertFalse(main.getPlayerPreferenceManager().toggleChatDisabled(steve));
        assertTrue(main.getPlayerPreferenceManager().toggleLogshopDisabled(steve));
        // Preferences survive leaving and rejoining.
        server.quit(steve);
        steve = join("Steve");
        assertTrue(main.getPlayerPreferenceManager().isTpaDisabled(steve));
        assertFalse(main.getPlayerPreferenceManager().isChatDisabled(steve));
        assertTrue(main.getPlayerPreferenceManager().isLogshopDisabled(steve));

        main.getPlayerPvpManager().setPvpEnabled(steve.getUniqueId(), false);
        main.getPlayerPvpManager().setPvpEnabled(Player.offlineUuid("Alex"), true);
        Path stored = folder.resolve("plugins/Kingdoms/player-pvp.yml");
        // Only the disabled entry is written, and the true entry for the other UUID does not
        // appear in the file.
        assertEquals("players:\n  " + steve.getUniqueId() + ": false\n", Files.readString(stored));
        Files.writeString(stored, "players:\n  " + Player.offlineUuid("Alex") + ": false\n");
        // reload takes the file's contents. The first player is absent and reads as enabled, while
        // the other now reads false.
        main.getPlayerPvpManager().reload();
        assertTrue(main.getPlayerPvpManager().isPvpEnabled(steve.getUniqueId()));
        assertFalse(main.getPlayerPvpManager().isPvpEnabled(Player.offlineUuid("Alex")));
    }

    @Test
    void dimensionPvpIsSetByTokenSavedAndReloaded() throws Exception {
        start();
        var control = main.getPvpControlManager();
        // The words Mundo and fim are accepted as the overworld and the end, while an unknown word
        // is refused with false.
        assertTrue(control.setBlocked("Mundo", true));
        assertTrue(control.setBlocked("fim", true));
        assertFalse(control.setBlocked("moon", true));
        assertTrue(control.isBlockedIn(server.getWorld("world")));
        assertFalse(control.isBlockedIn(server.getWorld("world_nether")));
        assertTrue(control.isBlockedIn(server.getWorld("world_the_end")));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(folder.resolve("plugins/Kingdoms/config.yml").toFile());
        // setBlocked writes pvpControl.overworldBlocked and pvpControl.endBlocked into config.yml.
        assertTrue(saved.getBoolean("pvpControl.overworldBlocked") && saved.getBoolean("pvpControl.endBlocked"));
        main.getConfig().set("pvpControl.netherBlocked", true);
        // reload picks up netherBlocked set only in the in-memory config, without saving.
        control.reload();
        assertTrue(control.isBlocked("nether"));
        // normalizeWorldKey trims and lowercases, so " THE_END " becomes "end".
        assertTrue(Objects.equals(control.normalizeWorldKey(" THE_END "), "end"));
    }
}
