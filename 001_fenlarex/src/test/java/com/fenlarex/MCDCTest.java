/*
 * Runs the bridge plugin end to end. Each test boots a server on a temporary folder with the
 * plugin's classes and its dependencies on the classpath, writes a per-test config.yml first, and
 * drives players and a Discord object that records what the bot does as printed lines. start()
 * writes the config, records where Discord's output begins and waits for the enable line.
 * discordGot only searches output after that mark, so tests move the mark to stop older lines from
 * satisfying later checks. rows() reads the SQLite file directly to check stored links, users and
 * chat history.
 */
package com.fenlarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.advancement.Advancement;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.metadata.MetadataValue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.discord.Discord;

class MCDCTest {
    static final String GUILD = "100000000000000001";
    static final String CHAT = "200000000000000001";
    @TempDir
    Path folder;
    Server server;
    Discord discord = Discord.start();
    /**
     * Index into discord.getPrinted(). Lines before it are ignored by discordGot, and tests reset
     * it before steps whose expected text could already have been printed.
     */
    int mark;

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Starts with the bot in the stand-in guild, its channels, and the given settings on top. */
    void start(Map<String, Object> settings) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.set("bot.token", "t");
        config.set("bot.guild-id", GUILD);
        config.set("channels.chat", CHAT);
        config.set("channels.staff", "200000000000000002");
        config.set("channels.console", "200000000000000003");
        config.set("channels.notifications", "200000000000000004");
        config.set("commands.allowed-roles", List.of("300000000000000002"));
        config.set("console.send-delay", 1);
        // Test-specific settings are applied after the shared ones, so they override them. Dotted
        // keys such as "role-sync.roles.vip" become nested sections.
        settings.forEach(config::set);
        // The file exists before the server starts, so saveDefaultConfig in onEnable leaves it in
        // place instead of writing the bundled one.
        config.save(folder.resolve("plugins/MCDC/config.yml").toFile());
        // The mark is taken before the server starts, so bot output from startup, such as slash
        // command registration, counts for the test.
        mark = discord.getPrinted().size();
        server = new Server(folder.toFile());
        server.start(List.of(new File("../007_jda/target/classes"), new File("../stubs/placeholderapi/target/classes"),
                new File("../stubs/vault/target/classes"), new File("target/classes")));
        // onEnable logs this line only after the database, bot and listeners are all set up. A
        // failure in any of them therefore fails here, not in a later, less clear assertion.
        assertTrue(server.getConsoleLines().contains("[MCDC] MCDC enabled"));
    }

    private boolean discordGot(String text) {
        List<String> printed = discord.getPrinted();
        return printed.subList(mark, printed.size()).stream().anyMatch(m -> m.contains(text));
    }

    private void awaitDiscord(String text) {
        assertTrue(Server.await(() -> discordGot(text)), text);
    }

    private static boolean got(Player player, String text) {
        // Strips colour codes, each a § followed by one character; for example, "§aHi" becomes
        // "Hi".
        return player.getReceivedMessages().stream().anyMatch(m -> m.replaceAll("§.", "").contains(text));
    }

    private List<String> rows(String query) {
        // Only valid for SQLite runs, since it opens the database file under the plugin folder.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/MCDC/database.db"));
             ResultSet resultSet = connection.createStatement().executeQuery(query)) {
            List<String> rows = new ArrayList<>();
            while (resultSet.next()) rows.add(resultSet.getString(1) + "|" + resultSet.getString(2));
            return rows;
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private String code(Player player) {
        // Finds every six-digit code the player was sent and keeps the last one, in case more than
        // one link was requested. It returns null while none has arrived, which the linking test
        // polls on.
        Matcher matcher = Pattern.compile("Your linking code is: (\\d{6})")
                .matcher(String.join("\n", player.getReceivedMessages()).replaceAll("§.", ""));
        String code = null;
        while (matcher.find()) code = matcher.group(1);
        return code;
    }

    @Test
    void startsOnSqliteWithTablesBotAndSlashCommands() throws Exception {
        start(Map.of());
        awaitDiscord("registered slash commands [players, status, link, unlink, help]");
        assertEquals(List.of(), rows("SELECT minecraft_uuid, discord_id FROM player_links"));
        assertEquals(List.of(), rows("SELECT source, message FROM chat_history"));
        Player steve = server.join("Steve", "127.0.0.1");
        // The bot's presence tracks the online count on join and quit.
        awaitDiscord("presence: online, watching 1/20 players");
        assertEquals(1, rows("SELECT minecraft_name, first_join FROM users").size());
        // Moving the mark stops the "0/20" presence set at startup from satisfying the check after
        // quit.
        mark = discord.getPrinted().size();
        server.quit(steve);
        awaitDiscord("presence: online, watching 0/20 players");
    }

    @Test
    void startsOnMysqlAndUpdatesTheUsersRowOnTheNextJoin() throws Exception {
        start(Map.of("database.type", "mysql", "database.mysql.host", "127.0.0.1", "database.mysql.username", "mcdc",
                "database.mysql.password", "mcdc"));
        // The offline-mode UUID is derived from the name, so it matches the UUID the server gives
        // the joining Steve.
        String uuid = Player.offlineUuid("Steve").toString();
        String saved = "saved " + UUID.randomUUID();
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/mcdc", "mcdc", "mcdc")) {
            // The database may be shared, so only Steve's row is touched: an old one under another
            // name, which only the update on joining renews.
            PreparedStatement old = connection.prepareStatement(
                    "REPLACE INTO users (minecraft_uuid, minecraft_name, first_join, last_join) VALUES (?, ?, ?, ?)");
            old.setString(1, uuid);
            old.setString(2, "Old");
            old.setString(3, "2000-01-01 00:00:00");
            old.setString(4, "2000-01-01 00:00:00");
            old.executeUpdate();
            server.join("Steve", "127.0.0.1").chat(saved);
            PreparedStatement user = connection.prepareStatement(
                    "SELECT minecraft_name, YEAR(first_join), last_join > first_join FROM users WHERE minecraft_uuid = ?");
            user.setString(1, uuid);
            try (ResultSet row = user.executeQuery()) {
                assertTrue(row.next());
                assertEquals("Steve", row.getString(1));
                assertEquals(2000, row.getInt(2));
                assertTrue(row.getBoolean(3));
            }
            PreparedStatement chat = connection.prepareStatement("SELECT COUNT(*) FROM chat_history WHERE message = ?");
            chat.setString(1, saved);
            // Chat history is stored off the calling thread, so the count is polled. A query error
            // counts as "not yet".
            assertTrue(Server.await(() -> {
                try (ResultSet count = chat.executeQuery()) {
                    return count.next() && count.getInt(1) == 1;
                } catch (Exception e) {
                    return false;
                }
            }));
        }
    }

    @Test
    void chatGoesToTheChatChannelAndHistoryAndComesBackFromDiscord() throws Exception {
        start(Map.of());
        Player steve = server.join("Steve", "127.0.0.1");
        steve.chat("hello discord");
        // Matches the default discord-format "**{player}**: {message}".
        awaitDiscord("[Discord #chat] StandInBot: **Steve**: hello discord");
        discord.say("Bob", "chat", "hello game");
        assertTrue(Server.await(() -> got(steve, "[Discord] Bob: hello game")));
        assertTrue(Server.await(() -> server.getConsoleLines().contains("[Discord] Bob: hello game")));
        // Waits for both rows before comparing their contents, since the Discord-side row arrives
        // later.
        assertTrue(Server.await(() -> rows("SELECT source, message FROM chat_history").size() == 2));
        assertEquals(List.of("MINECRAFT|hello discord", "DISCORD|hello game"), rows("SELECT source, message FROM chat_history"));
    }

    @Test
    void webhooksPostUnderThePlayersNameThroughTheConfiguredOrTheMcdcChatWebhook() throws Exception {
        start(Map.of("webhooks.enabled", true, "webhooks.url",
                "https://discord.com/api/webhooks/600000000000000001/standin-webhook-token"));
        Player steve = server.join("Steve", "127.0.0.1");
        steve.setLevel(7);
        // The placeholder text must arrive in the webhook post unchanged.
        steve.chat("level %player_level%");
        awaitDiscord("webhook Chat relay as Steve (avatar https://crafatar.com/avatars/" + steve.getUniqueId() + "?overlay): level %player_level%");
        server.stop();
        // The second start gives no webhook URL, so the plugin creates a webhook named MCDC-Chat
        // in the channel. The third start finds that same webhook, because the Discord object
        // outlives server restarts within a test.
        start(Map.of("webhooks.enabled", true, "webhooks.avatar-provider", "minotar"));
        awaitDiscord("webhook MCDC-Chat created");
        assertTrue(Server.await(() -> server.getConsoleLines().contains("[MCDC] ✓ Created new Discord Webhook for chat")));
        steve = server.join("Steve", "127.0.0.1");
        // The join notice also goes out through the webhook, with the avatar taken from the
        // configured provider.
        awaitDiscord("webhook MCDC-Chat as Steve (avatar https://minotar.net/avatar/" + steve.getUniqueId() + "): :inbox_tray: **Steve joined the server**");
        server.stop();
        start(Map.of("webhooks.enabled", true));
        assertTrue(Server.await(() -> server.getConsoleLines().contains("[MCDC] ✓ Using existing Discord Webhook: MCDC-Chat")));
    }

    @Test
    void staffChatGoesBothWays() throws Exception {
        start(Map.of());
        Player mod = server.join("Mod", "127.0.0.1");
        mod.addPermission("mcdc.staff");
        Player steve = server.join("Steve", "127.0.0.1");
        // A leading ">" from a holder of mcdc.staff goes to the staff channel with the marker
        // removed. From Steve, who lacks the permission, it is ordinary chat with the ">" kept.
        mod.chat(">for staff");
        awaitDiscord("[Discord #staff] StandInBot: **[Staff] Mod**: for staff");
        steve.chat(">not staff");
        awaitDiscord("**Steve**: >not staff");
        assertFalse(discordGot("**Mod**: >for staff"));
        assertFalse(got(steve, "for staff"));
        // Staff-channel messages reach only players with the staff permission and the console.
        discord.say("Alice", "staff", "staff only");
        assertTrue(Server.await(() -> got(mod, "[Staff] Alice: staff only")));
        assertFalse(got(steve, "staff only"));
        assertTrue(Server.await(() -> server.getConsoleLines().contains("[Staff] Alice: staff only")));
    }

    @Test
    void consoleChannelRunsAllowedCommandsAndForwardsTheLog() throws Exception {
        // With the filter at WARNING, warnings are forwarded to the console channel and INFO
        // records are not.
        start(Map.of("console.filter", "WARNING"));
        discord.say("Alice", "console", "say from staff");
        // An accepted command is acknowledged with a reaction, and its effect shows in the server
        // console.
        awaitDiscord("reacted ✅ to message");
        assertTrue(server.getConsoleLines().contains("[Server] from staff"));
        discord.say("Owner", "console", "stop");
        awaitDiscord("StandInBot: :x: Command `stop` is blacklisted.");
        // The mark is reset so the refusal of plain "stop" cannot satisfy the check for
        // "minecraft:stop". That check expects the same message, showing the namespace is removed
        // before the blacklist check.
        mark = discord.getPrinted().size();
        discord.say("Owner", "console", "minecraft:stop");
        awaitDiscord("StandInBot: :x: Command `stop` is blacklisted.");
        discord.say("Carol", "console", "say sneaky");
        // Carol is refused, while Alice's earlier command ran, under the single role in
        // commands.allowed-roles.
        awaitDiscord("StandInBot: :x: You do not have permission to run server commands.");
        server.getLogger().warning("disk almost full");
        server.getLogger().info("just info");
        awaitDiscord("[WARNING] disk almost full");
        assertFalse(discordGot("[INFO] just info"));
    }

    @Test
    void joinLeaveDeathAndAdvancementNotificationsSkipVanishedPlayers() throws Exception {
        start(Map.of());
        Player steve = server.join("Steve", "127.0.0.1");
        awaitDiscord("[embed] Steve joined the server (1/20)");
        server.join("Alex", "127.0.0.1");
        // The events are fired on the server thread, as the server would fire them.
        server.sync(() -> {
            server.getPluginManager().callEvent(new PlayerDeathEvent(steve, new ArrayList<>(), "Steve fell from a high place"));
            server.getPluginManager().callEvent(new PlayerAdvancementDoneEvent(steve, new Advancement("story/mine_stone", "Stone Age")));
            return null;
        });
        awaitDiscord("[embed] Steve fell from a high place");
        awaitDiscord("[embed] **Steve** has completed the advancement **[Stone Age]**!");
        server.quit(steve);
        // The count reads 1/20 because Alex is still online after Steve leaves.
        awaitDiscord("[embed] Steve left the server (1/20)");
        Player ghost = server.join("Ghost", "127.0.0.1");
        // A player with "vanished" metadata set to true gets no leave notice. Absence cannot be
        // awaited, so the test sleeps before checking.
        ghost.setMetadata("vanished", new MetadataValue(null, true));
        server.quit(ghost);
        Thread.sleep(500);
        assertFalse(discordGot("[embed] Ghost left the server"));
        server.stop();
        // With embeds off, the join notice is a plain message prefixed with an emoji.
        start(Map.of("notifications.use-embeds", false));
        server.join("Steve", "127.0.0.1");
        awaitDiscord("StandInBot: :information_source: Steve joined the server (1/20)");
    }

    @Test
    void slashAndPrefixCommandsAnswerAndAreRefusedWhenOff() throws Exception {
        start(Map.of());
        server.join("Steve", "127.0.0.1").setLevel(3);
        discord.slash("Bob", "chat", "players", Map.of());
        awaitDiscord("replies to Bob: **Online Players (1)**:\n:green_circle: Steve - Level 3");
        discord.slash("Bob", "chat", "status", Map.of());
        awaitDiscord("replies to Bob: ```\n=== Server Status ===\nPlayers: 1/20\nMOTD: A Minecraft Server");
        discord.slash("Bob", "chat", "help", Map.of());
        awaitDiscord("/link <username> - Link Discord to Minecraft account");
        discord.say("Bob", "chat", "!online");
        awaitDiscord("StandInBot: **Online Players (1)**:");
        discord.say("Bob", "chat", "!status");
        awaitDiscord("StandInBot: ```\n=== Server Status ===");
        discord.say("Bob", "chat", "!help");
        awaitDiscord("!unlink - Unlink your accounts");
        discord.say("Bob", "chat", "!dance");
        awaitDiscord("StandInBot: :x: Unknown command: dance");
        server.stop();
        // With commands.enabled false, slash commands still get a reply, but only a refusal.
        start(Map.of("commands.enabled", false));
        discord.slash("Bob", "chat", "players", Map.of());
        awaitDiscord("replies to Bob: :x: Discord commands are disabled.");
    }

    @Test
    void linkingByCodeThenRoleSyncAndUnlink() throws Exception {
        start(Map.of("role-sync.enabled", true, "role-sync.roles.vip", "300000000000000003",
                "role-sync.roles.member", "300000000000000004"));
        Player steve = server.join("Steve", "127.0.0.1");
        steve.setGroup("vip");
        // A link request fails when the named player is not online.
        discord.slash("Bob", "chat", "link", Map.of("username", "Nobody"));
        awaitDiscord(":x: Player **Nobody** is not online!");
        discord.slash("Bob", "chat", "link", Map.of("username", "Steve"));
        assertTrue(Server.await(() -> code(steve) != null));
        // A wrong code is rejected before the real one is tried.
        steve.performCommand("mcdc link 000000x");
        assertTrue(got(steve, "Invalid or expired linking code."));
        steve.performCommand("mcdc link " + code(steve));
        assertTrue(got(steve, "Your Minecraft account is now linked to Discord!"));
        // The stored row pairs Steve's offline UUID with the Discord id of Bob, who asked for the
        // link.
        assertEquals(List.of(Player.offlineUuid("Steve") + "|400000000000000003"),
                rows("SELECT minecraft_uuid, discord_id FROM player_links"));
        // Steve is in group vip, so the VIP role is given and the Member role, mapped to a group
        // he is not in, is taken.
        awaitDiscord("role VIP given to Bob");
        awaitDiscord("role Member taken from Bob");
        server.quit(steve);
        mark = discord.getPrinted().size();
        // The group is switched to member as Steve rejoins, and the join-time sync swaps the two
        // roles.
        server.join("Steve", "127.0.0.1", known -> known.setGroup("member"));
        awaitDiscord("role Member given to Bob");
        awaitDiscord("role VIP taken from Bob");
        server.join("Alex", "127.0.0.1");
        discord.say("Bob", "chat", "!link Alex");
        // Links are one-to-one on both sides: Bob cannot link a second account, and Carol cannot
        // claim Steve's.
        awaitDiscord(":x: Your Discord account is already linked to a Minecraft account.");
        discord.say("Carol", "chat", "!link Steve");
        awaitDiscord(":x: This Minecraft account is already linked to a Discord account.");
        discord.say("Bob", "chat", "!unlink");
        awaitDiscord("StandInBot: :white_check_mark: Your accounts have been unlinked");
        // Unlinking deletes the row, and a second unlink is refused.
        assertEquals(List.of(), rows("SELECT minecraft_uuid, discord_id FROM player_links"));
        discord.slash("Bob", "chat", "unlink", Map.of());
        awaitDiscord("replies to Bob: :x: Your Discord account is not linked");
    }
}
