/*
 * Tests the MineCord chat plugin on the same server harness and Discord recorder. The tests cover
 * local chat limited by distance and world, global chat marked by a leading "!", the /chat
 * visibility toggles, /ignore, and relaying to and from one Discord channel through either the bot
 * or a webhook. start() writes config.yml only when given text, so a null argument lets the plugin
 * create its own default. startBot writes a discord section and waits for the plugin's connection
 * message before a test goes on.
 */
package com.lanlelia.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.discord.Discord;

class MineCordTest {
    static final String CHAT = "200000000000000001";
    static final String WEBHOOK = "https://discord.com/api/webhooks/600000000000000001/standin-webhook-token";
    @TempDir
    Path folder;
    Server server;
    Discord discord = Discord.start();

    void start(String config) throws Exception {
        if (config != null) {
            Files.createDirectories(folder.resolve("plugins/MineCord"));
            Files.writeString(folder.resolve("plugins/MineCord/config.yml"), config);
        }
        server = new Server(folder.toFile());
        server.start(List.of(new File("../007_jda/target/classes"), new File("target/classes")));
    }

    void startBot(String type, String webhookUrl) throws Exception {
        // The channel id and webhook URL are quoted so YAML keeps them as strings; type selects
        // "bot" or "webhook" posting.
        start("discord:\n  token: t\n  channel_id: '" + CHAT + "'\n  type: " + type + "\n  webhook_url: '" + webhookUrl + "'\n");
        assertTrue(Server.await(() -> consoleGot("The Discord bot has successfully connected!")));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private static boolean got(Player player, String text) {
        return player.getReceivedMessages().stream().anyMatch(m -> m.replaceAll("§.", "").contains(text));
    }

    private boolean consoleGot(String text) {
        return server.getConsoleLines().stream().anyMatch(m -> m.contains(text));
    }

    private boolean discordGot(String text) {
        return discord.getPrinted().stream().anyMatch(m -> m.contains(text));
    }

    @Test
    void startsWithDefaultConfigAndCommandsAndWarnsOfThePlaceholderToken() throws Exception {
        // With no config, the default file is created and the plugin still enables, only warning
        // that the token and channel are not set.
        start(null);
        assertTrue(new File(folder.toFile(), "plugins/MineCord/config.yml").isFile());
        assertTrue(server.getPluginManager().isPluginEnabled("MineCord"));
        assertTrue(server.getPluginCommand("chat") != null && server.getPluginCommand("ignore") != null);
        assertTrue(consoleGot("The token or channel ID is not configured"));
    }

    @Test
    void localChatStaysWithinTheRadiusAndWorldAndHonoursIgnore() throws Exception {
        start(null);
        Player steve = server.join("Steve", "127.0.0.1");
        Player near = server.join("Near", "127.0.0.1");
        Player far = server.join("Far", "127.0.0.1");
        Player nether = server.join("Nether", "127.0.0.1");
        Player ignoring = server.join("Ignoring", "127.0.0.1");
        // Far and Near stand one block apart, on either side of the local chat radius as the
        // assertions expect. Nether is in another world.
        far.teleport(new Location(server.getWorld("world"), 201, 64, 0));
        near.teleport(new Location(server.getWorld("world"), 200, 64, 0));
        nether.teleport(new Location(server.getWorld("world_nether"), 0, 64, 0));
        ignoring.performCommand("ignore Steve");
        steve.chat("hello there");
        assertTrue(got(near, "Steve: hello there"));
        assertFalse(got(far, "hello there"));
        assertFalse(got(nether, "hello there"));
        assertFalse(got(ignoring, "hello there"));
        assertTrue(consoleGot("[Локальный] Steve: hello there"));
    }

    @Test
    void globalChatSkipsHiddenAndIgnoringPlayersAndABarePrefixSendsNothing() throws Exception {
        start(null);
        Player steve = server.join("Steve", "127.0.0.1");
        Player far = server.join("Far", "127.0.0.1");
        Player hiding = server.join("Hiding", "127.0.0.1");
        Player ignoring = server.join("Ignoring", "127.0.0.1");
        far.teleport(new Location(server.getWorld("world_the_end"), 0, 64, 0));
        hiding.performCommand("chat global");
        ignoring.performCommand("ignore Steve");
        // The "!" marks global chat and is stripped. Every player hears it, the sender included,
        // except one who hid global chat or ignores the sender.
        steve.chat("!hello");
        assertTrue(got(far, "[Глобальный] Steve: hello"));
        assertTrue(got(steve, "Steve: hello"));
        assertFalse(got(hiding, "Steve: hello"));
        assertFalse(got(ignoring, "Steve: hello"));
        assertTrue(consoleGot("[Глобальный] Steve: hello"));
        int before = far.getReceivedMessages().size();
        // A bare "!" followed only by spaces sends nothing, so Far's message count stays the same.
        steve.chat("!   ");
        assertEquals(before, far.getReceivedMessages().size());
    }

    @Test
    void chatTogglesSurviveARejoinAndTheCommandsAnswerTheirUsage() throws Exception {
        start(null);
        Player steve = server.join("Steve", "127.0.0.1");
        steve.performCommand("chat discord");
        assertTrue(got(steve, "Сообщения из Discord скрыты."));
        // Hiding Discord messages survives leaving and rejoining, since the next toggle reports
        // them visible again.
        server.quit(steve);
        steve = server.join("Steve", "127.0.0.1");
        steve.performCommand("chat discord");
        assertTrue(got(steve, "Сообщения из Discord снова видны."));
        steve.performCommand("chat");
        // Both no argument and an unknown argument get the usage text, and the console is refused
        // as a non-player.
        assertTrue(got(steve, "Usage: /chat <global|discord>"));
        steve.performCommand("chat other");
        assertTrue(got(steve, "/chat <global|discord>"));
        assertEquals(List.of("global", "discord"), server.tabComplete(steve, "chat "));
        server.dispatchCommand(server.getConsoleSender(), "chat global");
        assertTrue(consoleGot("Only players command."));
    }

    @Test
    void ignoreTogglesAndRefusesOneselfAndUnknownPlayers() throws Exception {
        start(null);
        Player steve = server.join("Steve", "127.0.0.1");
        server.join("Alex", "127.0.0.1");
        // /ignore toggles: running it again on the same name lifts the ignore.
        steve.performCommand("ignore Alex");
        assertTrue(got(steve, "Вы игнорируете Alex."));
        steve.performCommand("ignore Alex");
        assertTrue(got(steve, "Вы больше не игнорируете Alex."));
        steve.performCommand("ignore Steve");
        assertTrue(got(steve, "Нельзя игнорировать самого себя."));
        steve.performCommand("ignore Nobody");
        assertTrue(got(steve, "Игрок не найден."));
    }

    @Test
    void globalChatGoesToTheWebhookUnderThePlayersNameWithoutMentions() throws Exception {
        startBot("webhook", WEBHOOK);
        Player steve = server.join("Steve", "127.0.0.1");
        // Webhook posts go out with mentions disabled, so "@everyone" is sent as text but pings no
        // one.
        steve.chat("!hi @everyone");
        assertTrue(Server.await(() -> discordGot("webhook Chat relay as Steve (avatar https://mc-heads.net/avatar/"
                + steve.getUniqueId() + ") (mentions disabled): hi @everyone")));
        // The bot must not echo its own webhook post back into the game. Absence cannot be
        // awaited, so the test sleeps briefly first.
        Thread.sleep(300);
        assertFalse(got(steve, "[Discord]"));
    }

    @Test
    void withThePlaceholderWebhookUrlNothingIsPosted() throws Exception {
        // With this value as the webhook URL, global chat is sent nowhere. Only output printed
        // after the join is searched.
        startBot("webhook", "ВСТАВЬТЕ_СЮДА_WEBHOOK_URL");
        int before = discord.getPrinted().size();
        server.join("Steve", "127.0.0.1").chat("!unseen");
        Thread.sleep(500);
        assertTrue(discord.getPrinted().subList(before, discord.getPrinted().size()).stream().noneMatch(l -> l.contains("unseen")));
    }

    @Test
    void membersMessagesInTheChannelReachPlayersWhoDoNotHideDiscord() throws Exception {
        startBot("bot", "");
        Player steve = server.join("Steve", "127.0.0.1");
        Player hiding = server.join("Hiding", "127.0.0.1");
        hiding.performCommand("chat discord");
        // Messages from any other channel are ignored, so only the second message should reach
        // players.
        discord.say("Alice", "staff", "other channel");
        discord.say("Alice", "chat", "hello from discord");
        assertTrue(Server.await(() -> got(steve, "[Discord] Alice: hello from discord")));
        assertTrue(Server.await(() -> consoleGot("[Discord] Alice: hello from discord")));
        assertFalse(got(hiding, "hello from discord"));
        assertFalse(got(steve, "other channel"));
        // In bot mode the message is posted by the bot with mentions disabled, so the role mention
        // stays inert. The short sleep lets the test check that the bot's own post is not relayed
        // back to players.
        steve.chat("!from the game <@&300000000000000001>");
        assertTrue(Server.await(() -> discordGot("StandInBot (mentions disabled): **Steve**: from the game <@&300000000000000001>")));
        Thread.sleep(300);
        assertFalse(got(steve, "[Discord] StandInBot"));
    }
}
