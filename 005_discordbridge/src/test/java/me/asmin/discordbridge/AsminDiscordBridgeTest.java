package me.asmin.discordbridge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsminDiscordBridgeTest {
    @TempDir
    Path folder;
    Server server;

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void withThePlaceholderTokenItWritesItsConfigAsksForTheTokenAndDisablesItself() {
        server = new Server(folder.toFile());
        server.start(List.of(new File("../007_jda/target/classes"), new File("target/classes")));
        assertTrue(new File(folder.toFile(), "plugins/AsminDiscordBridge/config.yml").isFile());
        assertTrue(server.getPluginCommand("discord") != null);
        assertTrue(server.getConsoleLines().stream().anyMatch(l -> l.contains("Uzupełnij discord.token i discord.channel-id")));
        assertFalse(server.getPluginManager().isPluginEnabled("AsminDiscordBridge"));
    }
}
