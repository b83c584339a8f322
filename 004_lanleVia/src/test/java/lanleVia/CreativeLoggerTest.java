/*
 * Integration tests for a CreativeLogger plug-in that records creative-mode actions. Each test
 * starts a server in a temporary folder with the plug-in and the JDA classes. Tests that need the
 * bot restart it with a token and channel id, so posts, replies, buttons and modals go through the
 * Discord object created for each test, whose printed lines the tests search.
 */
package lanleVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.discord.Discord;

class CreativeLoggerTest {
    /**
     * Written into the config by startBot as the id of the logs channel.
     */
    static final String LOGS = "200000000000000004";
    @TempDir
    Path folder;
    Server server;

    /**
     * A new instance is created for each test. Its printed lines record what the bot posted,
     * replied or opened.
     */
    Discord discord = Discord.start();

    @BeforeEach
    void start() {
        server = new Server(folder.toFile());
        // The JDA classes from the neighboring module are loaded together with the plug-in.
        server.start(List.of(new File("../007_jda/target/classes"), new File("target/classes")));
    }

    /** Restarts the server with the bot logged in and posting to the logs channel. */
    void startBot() throws Exception {
        server.stop();
        // Rewrites the config made by the first start. The quotes keep the long channel id a YAML
        // string rather than a number.
        Files.writeString(folder.resolve("plugins/CreativeLogger/config.yml"), "bot-token: t\nchannel-id: '" + LOGS + "'\n");
        start();
        // The bot counts as ready only once this console line appears.
        assertTrue(Server.await(() -> server.getConsoleLines().contains("Finished Loading!")));
    }

    private boolean discordGot(String text) {
        // Matches any printed line containing the text, not only whole lines.
        return discord.getPrinted().stream().anyMatch(m -> m.contains(text));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void startsWithDefaultConfigAndCommandAndNoBot() {
        assertTrue(new File(folder.toFile(), "plugins/CreativeLogger/config.yml").isFile());
        assertTrue(server.getPluginManager().isPluginEnabled("CreativeLogger"));
        assertTrue(server.getPluginCommand("player") != null);
        // Without a token no bot error is logged.
        assertTrue(server.getConsoleLines().stream().noneMatch(l -> l.contains("Ошибка бота")));
    }

    @Test
    void gameModeCreativeTakeAndCreativeDropAreLoggedToThePlayersFile() throws Exception {
        Player steve = server.join("Steve", "127.0.0.1");
        server.sync(() -> {
            steve.setGameMode(GameMode.CREATIVE);
            // Switching to creative, a creative-inventory take of five diamonds and a drop of two
            // TNT should give three log lines.
            server.getPluginManager().callEvent(new InventoryCreativeEvent(steve.getOpenInventory(), 41, new ItemStack(Material.DIAMOND, 5)));
            server.getPluginManager().callEvent(new PlayerDropItemEvent(steve,
                    new Item(new ItemStack(Material.TNT, 2), steve.getLocation())));
            return null;
        });
        // Each player's log goes to logs/NAME/DATE.log under the plug-in folder, dated today.
        Path log = folder.resolve("plugins/CreativeLogger/logs/Steve/" + LocalDate.now() + ".log");
        List<String> lines = List.of();
        // The file appears after the events, so the loop polls up to 50 times at 100 ms, about
        // five seconds.
        for (int i = 0; i < 50 && lines.size() < 3; i++) {
            Thread.sleep(100);
            lines = Files.exists(log) ? Files.readAllLines(log) : List.of();
        }
        assertEquals(3, lines.size(), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.contains("**Steve** ВКЛЮЧИЛ Креатив")));
        assertTrue(lines.stream().anyMatch(l -> l.contains("взял: `DIAMOND x5`")));
        assertTrue(lines.stream().anyMatch(l -> l.contains("выбросил: `TNT x2`")));
    }

    @Test
    void playerCommandAnswersItsUsageAndAnUnknownName() {
        Player steve = server.join("Steve", "127.0.0.1");
        steve.performCommand("player");
        // One call without a name and one with an unknown name give the usage line and the
        // not-found line.
        steve.performCommand("player Nobody");
        assertTrue(steve.getReceivedMessages().contains("§cИспользование: /player <ник>"));
        assertTrue(steve.getReceivedMessages().contains("§cИгрок не найден."));
    }

    @Test
    void loggedActionsArePostedToTheChannel() throws Exception {
        startBot();
        Player steve = server.join("Steve", "127.0.0.1");
        server.sync(() -> {
            steve.setGameMode(GameMode.CREATIVE);
            server.getPluginManager().callEvent(new PlayerDropItemEvent(steve,
                    new Item(new ItemStack(Material.TNT, 2), steve.getLocation())));
            return null;
        });
        // Channel posts are printed with the channel and bot name in front.
        assertTrue(Server.await(() -> discordGot("[Discord #logs] StandInBot: **Steve** ВКЛЮЧИЛ Креатив")
                && discordGot("[Discord #logs] StandInBot: 🗑️ **Steve** выбросил: `TNT x2`")));
    }

    @Test
    void theControlPanelsButtonsAndModalsActOnThePlayer() throws Exception {
        startBot();
        Player steve = server.join("Steve", "127.0.0.1");
        Player alex = server.join("Alex", "127.0.0.1");
        steve.performCommand("player Alex");
        assertTrue(steve.getReceivedMessages().contains("§aПанель управления для Alex отправлена в Discord."));
        // The panel for the named player reaches Discord with a kick button whose id carries the
        // player name.
        assertTrue(Server.await(() -> discordGot("Управление игроком **Alex**") && discordGot("[button kick:Alex] Кик")));
        server.sync(() -> {
            alex.setGameMode(GameMode.CREATIVE);
            return null;
        });
        // The button opens a modal, and submitting its res field puts the player in survival and
        // sends the reason to the player.
        discord.button("Owner", "survival_modal:Alex");
        assertTrue(Server.await(() -> discordGot("opens modal m_surv:Alex")));
        discord.submit("Owner", "m_surv:Alex", Map.of("res", "building"));
        assertTrue(Server.await(() -> alex.getGameMode() == GameMode.SURVIVAL && discordGot("replies to Owner: Режим сменен: building")));
        assertTrue(alex.getReceivedMessages().contains("§cВы переведены в выживание. Причина: building"));
        // A user without rights gets a refusal and the player stays online, while the owner's kick
        // works.
        discord.button("Bob", "kick:Alex");
        assertTrue(Server.await(() -> discordGot("replies to Bob: Нет прав.")) && alex.isOnline());
        discord.button("Owner", "kick:Alex");
        assertTrue(Server.await(() -> !alex.isOnline() && discordGot("replies to Owner: Кикнут.")));
        // A second kick finds the player offline.
        discord.button("Owner", "kick:Alex");
        assertTrue(Server.await(() -> discordGot("replies to Owner: Игрок оффлайн.")));
        discord.button("Owner", "ban_modal:Alex");
        assertTrue(Server.await(() -> discordGot("opens modal m_ban:Alex")));
        discord.submit("Owner", "m_ban:Alex", Map.of("res", "griefing"));
        assertTrue(Server.await(() -> discordGot("replies to Owner: Забанен: griefing")));
        // join returns null while the player is banned, and a pardon lets the player join again.
        assertNull(server.join("Alex", "127.0.0.1"));
        discord.button("Owner", "pardon:Alex");
        assertTrue(Server.await(() -> discordGot("replies to Owner: Разбанен.")));
        assertTrue(server.join("Alex", "127.0.0.1") != null);
    }
}
