package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

import org.bukkit.advancement.Advancement;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.metadata.MetadataValue;

import org.bukkit.Statistic;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;

import standin.discord.Discord;

/**
 * The stand-in Minecraft server's console: starts the server in the current folder with the
 * jars in plugins/, then reads lines from standard input. A line that is one of the verbs below
 * acts as a player would; any other line is a console command. See README.md for the verbs.
 */
public final class Main {
    private final Server server;
    private final Discord discord;

    private Main(Server server, Discord discord) {
        this.server = server;
        this.discord = discord;
    }

    public static void main(String[] args) throws Exception {
        Discord discord = Discord.start();
        File folder = new File(args.length > 0 ? args[0] : ".");
        discord.keepMessages(new File(folder, "discord-messages.json"));
        Server server = new Server(folder);
        server.start();
        Main console = new Main(server, discord);
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.stripLeading();
                    if (line.isBlank() || line.startsWith("#")) continue;
                    try {
                        console.run(line);
                    } catch (RuntimeException e) {
                        server.getLogger().warning("Could not run '" + line + "': " + e);
                    }
                }
            } catch (Exception e) {
                server.getLogger().warning("Console closed: " + e);
            }
            server.stop();
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        server.awaitStop();
        System.exit(0);
    }

    /** Runs one console line: a verb, or else a console command. */
    void run(String line) throws InterruptedException {
        String[] words = line.trim().split(" +");
        String verb = words[0].toLowerCase(Locale.ROOT);
        String[] head = line.split(" +", 3);
        String rest = head.length > 2 ? head[2] : "";
        switch (verb) {
            case "join" -> join(words);
            case "quit" -> server.quit(player(words[1]));
            case "chat" -> player(words[1]).chat(rest);
            case "cmd" -> player(words[1]).performCommand(rest.startsWith("/") ? rest.substring(1) : rest);
            case "tab" -> {
                var sender = words[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(words[1]);
                server.getLogger().info("Completions: " + server.tabComplete(sender, rest));
            }
            case "mode" -> server.sync(() -> {
                player(words[1]).setGameMode(GameMode.valueOf(words[2].toUpperCase(Locale.ROOT)));
                return null;
            });
            case "creative" -> creative(player(words[1]), item(words, 2));
            case "drop" -> drop(player(words[1]), words.length > 2 ? item(words, 2) : player(words[1]).getInventory().getItemInMainHand());
            case "hold" -> player(words[1]).getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
            case "use" -> server.sync(() -> {
                Player player = player(words[1]);
                ItemStack held = player.getInventory().getItemInMainHand();
                // Only the interact event fires; the held item's own use, such as eating or
                // placing, does not follow as it would in the game.
                server.getPluginManager().callEvent(new PlayerInteractEvent(player, words.length > 2 && words[2].equals("left")
                        ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR, held.getType().isAir() ? null : held, EquipmentSlot.HAND));
                return null;
            });
            case "chest" -> server.sync(() -> player(words[1]).openInventory(server.createInventory(null, 27, "Chest")));
            case "close" -> server.sync(() -> {
                player(words[1]).closeInventory();
                return null;
            });
            case "click" -> click(player(words[1]), Integer.parseInt(words[2]),
                    words.length > 3 ? InventoryAction.valueOf(words[3].toUpperCase(Locale.ROOT)) : InventoryAction.PICKUP_ALL,
                    words.length > 4 ? Integer.parseInt(words[4]) : -1);
            case "pickup" -> server.sync(() -> {
                Player player = player(words[1]);
                Item item = new Item(item(words, 2), player.getLocation());
                EntityPickupItemEvent event = new EntityPickupItemEvent(player, item);
                server.getPluginManager().callEvent(event);
                // Whatever addItem cannot fit is lost here, where the game would leave it lying on
                // the ground.
                if (!event.isCancelled()) player.getInventory().addItem(item.getItemStack());
                return null;
            });
            case "inv" -> server.sync(() -> {
                Player player = player(words[1]);
                InventoryView view = player.getOpenInventory();
                server.getLogger().info(player.getName() + " has " + view.getTitle() + " open (raw slots 0-"
                        + (view.getTopInventory().getSize() - 1) + " above the player's) and holds slot "
                        + player.getInventory().getHeldItemSlot() + "; cursor: " + player.getItemOnCursor());
                for (int slot = 0; slot < view.countSlots(); slot++) {
                    if (view.getItem(slot) != null) server.getLogger().info("  raw " + slot + ": " + view.getItem(slot));
                }
                ItemStack[] own = player.getInventory().getContents();
                for (int slot = 36; slot < own.length; slot++) {
                    if (own[slot] != null) server.getLogger().info("  " + (slot < 40 ? "armour " : "off hand ") + slot + ": " + own[slot]);
                }
                return null;
            });
            case "playtime" -> player(words[1]).setStatistic(Statistic.PLAY_ONE_MINUTE, Integer.parseInt(words[2]) * 60 * 20);
            case "move" -> server.sync(() -> {
                World world = server.getWorld(words[2]);
                if (world == null) throw new IllegalArgumentException("no world " + words[2]);
                double[] at = words.length >= 6 ? Arrays.stream(words, 3, 6).mapToDouble(Double::parseDouble).toArray()
                        : new double[] {0, 64, 0};
                return player(words[1]).teleport(new Location(world, at[0], at[1], at[2]));
            });
            case "dsay" -> discord.say(words[1], words[2], line.split(" +", 4).length > 3 ? line.split(" +", 4)[3] : "");
            case "dslash" -> discord.slash(words[1], words[2], words[3],
                    Discord.options(line.split(" +", 5).length > 4 ? line.split(" +", 5)[4] : ""));
            case "ddelete" -> discord.delete(words[1]);
            case "dbutton" -> discord.button(words[1], words[2]);
            case "dselect" -> discord.select(words[1], words[2], Arrays.asList(words).subList(3, words.length));
            case "dmodal" -> discord.submit(words[1], words[2], Discord.options(line.split(" +", 4).length > 3 ? line.split(" +", 4)[3] : ""));
            case "die" -> server.sync(() -> {
                Player player = player(words[1]);
                PlayerDeathEvent death = new PlayerDeathEvent(player, new ArrayList<>(Arrays.asList(player.getInventory().getContents())),
                        rest.isEmpty() ? player.getName() + " died" : player.getName() + " " + rest);
                death.getDrops().removeIf(java.util.Objects::isNull);
                // The drops are never spawned in a world: after the event the inventory is cleared
                // and only getItemsToKeep goes back.
                server.getPluginManager().callEvent(death);
                player.getInventory().clear();
                death.getItemsToKeep().forEach(player.getInventory()::addItem);
                if (death.getDeathMessage() != null) server.broadcastMessage(death.getDeathMessage());
                return null;
            });
            case "respawn" -> server.sync(() -> {
                Player player = player(words[1]);
                PlayerRespawnEvent respawn = new PlayerRespawnEvent(player, server.getWorlds().get(0).getSpawnLocation());
                server.getPluginManager().callEvent(respawn);
                // Only the event's location is used; nothing here restores health or clears the
                // death as a real respawn does.
                return player.teleport(respawn.getRespawnLocation());
            });
            case "advancement" -> server.sync(() -> {
                Player player = player(words[1]);
                // Only the done event fires; this code grants nothing to the player.
                server.getPluginManager().callEvent(new PlayerAdvancementDoneEvent(player, new Advancement(words[2], words.length > 3 ? line.split(" +", 4)[3] : null)));
                return null;
            });
            case "vanish" -> server.sync(() -> {
                Player player = player(words[1]);
                boolean vanished = player.getMetadata("vanished").stream().anyMatch(MetadataValue::asBoolean);
                player.removeMetadata("vanished", null);
                // Only the vanished metadata flips; no other player is hidden from or shown to
                // this one.
                player.setMetadata("vanished", new MetadataValue(null, !vanished));
                server.getLogger().info(player.getName() + (vanished ? " is visible again" : " vanished"));
                return null;
            });
            case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    private Player player(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static ItemStack item(String[] words, int at) {
        Material type = Material.matchMaterial(words[at]);
        if (type == null) throw new IllegalArgumentException("no item " + words[at]);
        return new ItemStack(type, words.length > at + 1 ? Integer.parseInt(words[at + 1]) : 1);
    }

    /** join NAME [op] [ip=ADDRESS] [perm=A,B] [group=G] [channels=C,D] [tags=T,U]: a player joins. */
    private void join(String[] words) {
        String ip = "127.0.0.1";
        for (String option : words) if (option.startsWith("ip=")) ip = option.substring(3);
        String[] options = Arrays.copyOfRange(words, 2, words.length);
        Player player = server.join(words[1], ip, known -> {
            for (String option : options) {
                if (option.equalsIgnoreCase("op")) known.setOp(true);
                if (option.startsWith("perm=")) Arrays.stream(option.substring(5).split(",")).forEach(known::addPermission);
                if (option.startsWith("group=")) known.setGroup(option.substring(6));
                if (option.startsWith("tags=")) Arrays.stream(option.substring(5).split(",")).forEach(known::addScoreboardTag);
            }
        });
        if (player == null) return;
        for (String option : options) {
            if (option.startsWith("channels=")) player.getListeningPluginChannels().addAll(Arrays.asList(option.substring(9).split(",")));
        }
    }

    /** The player takes an item from the creative inventory into the hotbar (the game mode is not checked). */
    static void creative(Player player, ItemStack item) {
        player.getServer().sync(() -> {
            InventoryView view = player.getOpenInventory();
            int slot = player.getInventory().getHeldItemSlot();
            InventoryCreativeEvent event = new InventoryCreativeEvent(view,
                    view.getTopInventory().getSize() + 27 + slot, item);
            player.getServer().getPluginManager().callEvent(event);
            if (!event.isCancelled()) player.getInventory().setItem(slot, event.getCursor());
            return null;
        });
    }

    /**
     * The player clicks a raw slot of the open view with an action; unless a plug-in cancels it,
     * the items move as the action says.
     */
    static void click(Player player, int rawSlot, InventoryAction action, int hotbar) {
        player.getServer().sync(() -> {
            InventoryView view = player.getOpenInventory();
            InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, action, hotbar);
            player.getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) return null;
            ItemStack clicked = view.getItem(rawSlot);
            ItemStack cursor = player.getItemOnCursor().getType().isAir() ? null : player.getItemOnCursor();
            switch (action) {
                // These three all swap the cursor and the slot, so like items are not merged into
                // one stack as in the game.
                case PICKUP_ALL, PLACE_ALL, SWAP_WITH_CURSOR -> {
                    view.setItem(rawSlot, cursor);
                    player.setItemOnCursor(clicked);
                }
                case HOTBAR_SWAP -> {
                    view.setItem(rawSlot, player.getInventory().getItem(hotbar));
                    player.getInventory().setItem(hotbar, clicked);
                }
                case MOVE_TO_OTHER_INVENTORY -> {
                    if (clicked != null) {
                        Inventory other = rawSlot < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
                        view.setItem(rawSlot, null);
                        // What the other inventory cannot hold goes back into the clicked slot.
                        other.addItem(clicked).values().forEach(rest -> view.setItem(rawSlot, rest));
                    }
                }
                // Any other action fires the event but moves no items, unlike the game.
                default -> {
                }
            }
            return null;
        });
    }

    /** The player drops the item (put in the hand first); cancelled, it goes back. */
    static void drop(Player player, ItemStack item) {
        player.getServer().sync(() -> {
            player.getInventory().setItemInMainHand(null);
            // The Item made for the event is never placed in a world; unless the event is
            // cancelled, the item is simply gone.
            PlayerDropItemEvent event = new PlayerDropItemEvent(player, new Item(item, player.getLocation()));
            player.getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) player.getInventory().setItemInMainHand(item);
            return null;
        });
    }
}
