package lanleVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreativeLoggerTest {
    @TempDir
    Path folder;
    Server server;

    @BeforeEach
    void start() {
        server = new Server(folder.toFile());
        server.start(List.of(new File("../007_jda/target/classes"), new File("target/classes")));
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
        assertTrue(server.getConsoleLines().stream().noneMatch(l -> l.contains("Ошибка бота")));
    }

    @Test
    void gameModeCreativeTakeAndCreativeDropAreLoggedToThePlayersFile() throws Exception {
        Player steve = server.join("Steve", "127.0.0.1");
        server.sync(() -> {
            steve.setGameMode(GameMode.CREATIVE);
            server.getPluginManager().callEvent(new InventoryCreativeEvent(steve.getOpenInventory(),
                    InventoryType.SlotType.QUICKBAR, 41, new ItemStack(Material.DIAMOND, 5)));
            server.getPluginManager().callEvent(new PlayerDropItemEvent(steve,
                    new Item(new ItemStack(Material.TNT, 2), steve.getLocation())));
            return null;
        });
        Path log = folder.resolve("plugins/CreativeLogger/logs/Steve/" + LocalDate.now() + ".log");
        List<String> lines = List.of();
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
        steve.performCommand("player Nobody");
        assertTrue(steve.getReceivedMessages().contains("§cИспользование: /player <ник>"));
        assertTrue(steve.getReceivedMessages().contains("§cИгрок не найден."));
    }
}
