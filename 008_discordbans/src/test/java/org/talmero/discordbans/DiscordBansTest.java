/*
 * Runs the DiscordBans plug-in in a Server on a temp folder with the JDA classes and, when asked,
 * the DiscordSRV classes, and issues every command as the player Admin. Results are checked in
 * three places: chat lines players received, lines the Discord object printed, and rows counted
 * straight from the plug-in's database.db. Discord lines are awaited, while chat replies, kicks
 * and rows are checked right after the command returns.
 */
package org.talmero.discordbans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.discord.Discord;

class DiscordBansTest {
    /**
     * The tests treat this id as the punish channel that exists; start("1", ...) instead names a
     * channel the plug-in cannot find.
     */
    static final String PUNISH = "200000000000000007";
    @TempDir
    Path folder;
    Server server;
    Player admin;
    Discord discord = Discord.start();

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Starts with the bot, the punish channel and (or not) the DiscordSRV stand-in linking Steve to Bob. */
    void start(String punishChannel, boolean discordSrv) throws Exception {
        Files.createDirectories(folder.resolve("plugins/DiscordBans"));
        // Only the update switch, the token and the punish channel are set here; the update-check
        // test shows that missing keys are merged in from the plug-in's defaults.
        Files.writeString(folder.resolve("plugins/DiscordBans/config.yml"),
                "check-for-updates: 'false'\nBOT-TOKEN: t\npunish-channel: '" + punishChannel + "'\n");
        List<File> plugins = new ArrayList<>(List.of(new File("../007_jda/target/classes")));
        if (discordSrv) plugins.add(new File("../stubs/discordsrv/target/classes"));
        plugins.add(new File("target/classes"));
        server = new Server(folder.toFile());
        server.start(plugins);
        // Admin joins right after start and issues every command, which is why announcements name
        // Admin as punisher.
        admin = server.join("Admin", "127.0.0.1");
    }

    private boolean got(Player player, String text) {
        return player.getReceivedMessages().stream().anyMatch(m -> m.contains(text));
    }

    private boolean discordGot(String text) {
        return discord.getPrinted().stream().anyMatch(m -> m.contains(text));
    }

    /**
     * Opens the database file directly and counts rows by stepping through the result, so any
     * SELECT can be checked.
     */
    private int rows(String query) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/DiscordBans/database.db"));
             ResultSet resultSet = connection.createStatement().executeQuery(query)) {
            int count = 0;
            while (resultSet.next()) count++;
            return count;
        }
    }

    @Test
    void startMergesTheConfigChecksForUpdatesAndShowsTheBotAsBusyPlayingMinecraft() throws Exception {
        Path updates = Files.createDirectories(folder.resolve("updates/discordbans"));
        // version.txt under updates/discordbans holds 1.2.31, and the config has only BOT-TOKEN.
        // The first start therefore merges in missing keys such as ban-title and, with
        // standin.updates as it came, reports 1.3.0.
        Files.writeString(updates.resolve("version.txt"), "1.2.31\n");
        Files.createDirectories(folder.resolve("server/plugins/DiscordBans"));
        Files.writeString(folder.resolve("server/plugins/DiscordBans/config.yml"), "BOT-TOKEN: t\n");
        String shipped = System.getProperty("standin.updates");
        try {
            server = new Server(folder.resolve("server").toFile());
            server.start(List.of(new File("../007_jda/target/classes"), new File("target/classes")));
            assertTrue(Server.await(() -> server.getConsoleLines().contains("[DiscordBans] New plugin version available: 1.3.0")));
            assertTrue(discordGot("StandInBot presence: dnd, playing Minecraft"));
            assertTrue(Files.readString(folder.resolve("server/plugins/DiscordBans/config.yml")).contains("ban-title:"));
            server.stop();
            // Pointing standin.updates at this folder makes the plug-in read 1.2.31 and report no
            // update; finally puts the property back for the tests that follow.
            System.setProperty("standin.updates", folder.resolve("updates").toString());
            server = new Server(folder.resolve("server").toFile());
            server.start(List.of(new File("../007_jda/target/classes"), new File("target/classes")));
            assertTrue(Server.await(() -> server.getConsoleLines().contains("[DiscordBans] No update available.")));
        } finally {
            System.setProperty("standin.updates", shipped);
        }
    }

    @Test
    void banStoresKicksKeepsOutAndAnnouncesWithTheLinkedMention() throws Exception {
        start(PUNISH, true);
        Player steve = server.join("Steve", "127.0.0.1");
        // Without a reason the command only prints its usage.
        admin.performCommand("ban Steve");
        assertTrue(got(admin, "Usage: /ban <player> <reason>"));
        admin.performCommand("ban Steve griefing a lot");
        assertTrue(got(admin, "Steve was banned: griefing a lot"));
        assertFalse(steve.isOnline());
        assertNull(server.join("Steve", "127.0.0.1"));
        assertEquals(1, rows("SELECT * FROM bans WHERE player = 'Steve' AND reason = 'griefing a lot'"));
        // With the DiscordSRV classes Steve is linked to a Discord account, so the announcement
        // starts with that account's mention.
        assertTrue(Server.await(() -> discordGot("StandInBot: <@400000000000000003>\n  [embed] Steve was banned | Reason: griefing a lot | Punisher: Admin")));
        Player stevenson = server.join("Stevenson", "127.0.0.1");
        // Banning Steve again leaves Stevenson online, so the kick matches the whole name and not
        // a prefix.
        admin.performCommand("ban Steve again");
        assertTrue(stevenson.isOnline());
    }

    @Test
    void withoutThePunishChannelCommandsSaySoAndStillAct() throws Exception {
        start("1", false);
        // Channel 1 cannot be found, so the command warns about the channel but still acts.
        admin.performCommand("ban Steve griefing");
        assertTrue(got(admin, "Can't find the punish channel"));
        // The third warning bans Alex, so Alex cannot join afterwards.
        for (String reason : new String[] {"one", "two", "three"}) admin.performCommand("warn Alex " + reason);
        assertTrue(got(admin, "Alex was warned (warning #3)"));
        assertNull(server.join("Alex", "127.0.0.1"));
        admin.performCommand("unwarn Alex 1");
        assertTrue(got(admin, "Warning #1 of Alex removed"));
        // unwarn has to succeed without an internal error even with no channel.
        assertFalse(got(admin, "internal error"));
    }

    @Test
    void tempbanKicksWithItsMessageAndKeepsOutUntilTheEndEvenWithoutTheChannel() throws Exception {
        start("1", false);
        Player bob = server.join("Bob", "127.0.0.1");
        // The name is typed in lower case: the row keeps bob, while the kick still reaches Bob and
        // uses the config's tempban message.
        admin.performCommand("tempban bob 2s spam");
        assertTrue(got(admin, "bob was banned for 2s: spam"));
        assertFalse(bob.isOnline());
        assertTrue(server.getConsoleLines().contains("Bob lost connection: You are temporarily banned from this server."));
        assertNull(server.join("Bob", "127.0.0.1"));
        assertEquals(1, rows("SELECT * FROM tempbans WHERE player = 'bob' AND end_duration > " + System.currentTimeMillis()));
        // 2.1 seconds passes the 2 second end, so end_duration > now no longer matches at login
        // and Bob gets in.
        Thread.sleep(2100);
        assertNotNull(server.join("Bob", "127.0.0.1"));
        // soon is not a duration, so only the usage is printed and no row is stored.
        admin.performCommand("tempban Carl soon x");
        assertTrue(got(admin, "Usage: /tempban <player> <duration> <reason>"));
        assertEquals(0, rows("SELECT * FROM tempbans WHERE player = 'Carl'"));
    }

    @Test
    void tempbanIsAnnounced() throws Exception {
        start(PUNISH, false);
        admin.performCommand("tempban Bob 1h spam");
        assertTrue(Server.await(() -> discordGot("[embed] Bob was temporarily banned | Duration: 1h | Reason: spam | Punisher: Admin")));
    }

    @Test
    void muteBlocksChatUntilItsEnd() throws Exception {
        start(PUNISH, false);
        Player alex = server.join("Alex", "127.0.0.1");
        Player other = server.join("Other", "127.0.0.1");
        admin.performCommand("mute alex 2s caps lock");
        assertTrue(got(admin, "alex was muted for 2s: caps lock"));
        // The muted player is told about the mute too, and the other player never sees the blocked
        // line.
        assertTrue(got(alex, "You are muted for 2s: caps lock"));
        assertTrue(Server.await(() -> discordGot("[embed] alex was muted | Duration: 2s | Reason: caps lock | Punisher: Admin")));
        alex.chat("HELLO");
        assertFalse(got(other, "HELLO"));
        // After the 2 second end the mute no longer matches, so the next line reaches the other
        // player.
        Thread.sleep(2100);
        alex.chat("hello");
        assertTrue(got(other, "<Alex> hello"));
        admin.performCommand("mute Alex 10 spam");
        assertTrue(got(admin, "Usage: /mute <player> <duration> <reason>"));
        // SQLite's = compares case-sensitively here, so this count looks only for a row the
        // rejected command would have written, not for the earlier alex mute.
        assertEquals(0, rows("SELECT * FROM mutes WHERE player = 'Alex'"));
    }

    @Test
    void threeWarnsBanAndUnwarnRemovesOne() throws Exception {
        start(PUNISH, true);
        Player alex = server.join("Alex", "127.0.0.1");
        admin.performCommand("warn Alex one");
        // Each warning reports its running number, here #1, both in chat and in the embed.
        assertTrue(got(admin, "Alex was warned (warning #1)"));
        assertTrue(Server.await(() -> discordGot("[embed] Alex was warned (#1) | Reason: one | Punisher: Admin")));
        admin.performCommand("warn Alex two");
        assertTrue(alex.isOnline());
        admin.performCommand("warn Alex three");
        // The third warning kicks and bans with reason 3 warns, and that ban is announced with
        // CONSOLE as punisher.
        assertFalse(alex.isOnline());
        assertEquals(1, rows("SELECT * FROM bans WHERE player = 'Alex' AND reason = '3 warns'"));
        assertTrue(Server.await(() -> discordGot("[embed] Alex was banned | Reason: 3 warns | Punisher: CONSOLE")));
        admin.performCommand("unwarn Alex 2");
        assertTrue(got(admin, "Warning #2 of Alex removed"));
        // Removing warning #2 leaves the other two warn rows.
        assertEquals(2, rows("SELECT * FROM warns WHERE player = 'Alex'"));
        assertTrue(Server.await(() -> discordGot("[embed] Warning of Alex (#2) removed | Punisher: Admin")));
        admin.performCommand("unwarn Alex two");
        // A non-numeric id and an id with no warning each get their own message.
        assertTrue(got(admin, "The warning id must be a number."));
        admin.performCommand("unwarn Alex 9");
        assertTrue(got(admin, "Alex has no warning #9."));
    }

    @Test
    void unbanLiftsBansTempbansAndWarnsAndUnmuteLiftsTheMute() throws Exception {
        start(PUNISH, true);
        admin.performCommand("warn Alex spam");
        admin.performCommand("tempban Alex 1h spam");
        admin.performCommand("ban Alex spam");
        admin.performCommand("mute Alex 1h spam");
        admin.performCommand("unban Alex");
        assertTrue(got(admin, "Alex was unbanned"));
        // A single unban clears Alex's ban, tempban and warn rows. The UNION ALL takes two columns
        // from each table so all three counts add up in one query.
        assertEquals(0, rows("SELECT * FROM bans UNION ALL SELECT player, reason FROM tempbans UNION ALL SELECT player, reason FROM warns"));
        assertTrue(Server.await(() -> discordGot("[embed] Alex was unbanned | Punisher: Admin")));
        admin.performCommand("unban Alex");
        // A second unban finds nothing and says the player is not banned.
        assertTrue(got(admin, "Player not banned"));
        admin.performCommand("tempban Eve 1h spam");
        // A player with only a tempban is also lifted by unban and can join afterwards.
        admin.performCommand("unban Eve");
        assertTrue(got(admin, "Eve was unbanned"));
        assertNotNull(server.join("Eve", "127.0.0.1"));
        Player alex = server.join("Alex", "127.0.0.1");
        // Alex's one-hour mute from above is lifted, so his chat reaches Admin again.
        admin.performCommand("unmute Alex");
        assertTrue(got(admin, "Alex was unmuted"));
        assertTrue(Server.await(() -> discordGot("[embed] Alex was unmuted | Punisher: Admin")));
        alex.chat("free");
        assertTrue(got(admin, "<Alex> free"));
        admin.performCommand("unmute Alex");
        assertTrue(got(admin, "Player not muted"));
    }

    @Test
    void reloadPutsAnEditedConfigInForce() throws Exception {
        start(PUNISH, false);
        Path config = folder.resolve("plugins/DiscordBans/config.yml");
        // Only the ban message in config.yml is edited, and the reload command makes the next ban
        // use it without a restart.
        Files.writeString(config, Files.readString(config).replace("was banned: %reason%", "is gone: %reason%"));
        admin.performCommand("discordbansreload");
        admin.performCommand("ban Zed x");
        assertTrue(got(admin, "Zed is gone: x"));
    }
}
