/*
 * Drives the AsminDiscordBridge plug-in end to end. Each test starts a Server on a temporary
 * folder with the JDA library classes, the LuckPerms classes when asked, and the plug-in's own
 * classes. It then acts on the server and on the Discord object created for the test instance.
 * Results are read back from several places: console lines, lines the Discord object printed,
 * message ids the plug-in keeps in memory.yml, and the status embed found by that id. Most checks
 * poll with Server.await rather than asserting at once, and @AfterEach stops whichever server is
 * current.
 */
package me.asmin.discordbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

import org.bukkit.BanList;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.discord.Discord;

class AsminDiscordBridgeTest {
    static final String STATUS = "200000000000000005";
    static final String ADMIN = "200000000000000006";
    static final String CONFIG = "discord:\n  token: t\n  channel-id: '" + STATUS + "'\nserver:\n  refresh-seconds: %d\n"
            + "admin-channel-id: '%s'\nweb:\n  host: 127.0.0.1\n  port: 25591\n  alloweddomains: [example.org]\n";
    @TempDir
    Path folder;
    Server server;
    /**
     * Created when JUnit builds the instance for a test, before any server is started.
     */
    Discord discord = Discord.start();

    @AfterEach
    void stop() {
        // server is null when start never got as far as assigning it, or when a test cleared it
        // after stopping it itself, so a stopped server is not stopped twice.
        if (server != null) server.stop();
    }

    /**
     * A null config writes nothing, so the plug-in finds either no config.yml (and writes its own,
     * as the placeholder-token test checks) or the one an earlier start left in the same folder.
     * The class folders go in as the JDA library, then LuckPerms when asked, then the plug-in.
     */
    void start(String config, boolean luckPerms) throws Exception {
        if (config != null) {
            Files.createDirectories(folder.resolve("plugins/AsminDiscordBridge"));
            Files.writeString(folder.resolve("plugins/AsminDiscordBridge/config.yml"), config);
        }
        List<File> plugins = new ArrayList<>(List.of(new File("../007_jda/target/classes")));
        if (luckPerms) plugins.add(new File("../stubs/luckperms/target/classes"));
        plugins.add(new File("target/classes"));
        server = new Server(folder.toFile());
        server.start(plugins);
    }

    /** Starts with the bot, the LuckPerms stand-in and the admin panel; returns when the bot is ready. */
    void startBot(int refreshSeconds, String adminChannel, boolean luckPerms) throws Exception {
        start(String.format(CONFIG, refreshSeconds, adminChannel), luckPerms);
        // Returns only once the console shows the bot's login line; if Server.await gives up, the
        // assertion fails the test here rather than in a later check.
        assertTrue(Server.await(() -> consoleGot("Połączono z Discordem jako StandInBot")));
    }

    /**
     * Keeps the folder, so config.yml and memory.yml survive and the new plug-in instance can edit
     * the messages posted before; LuckPerms is not loaded again.
     */
    void restart() throws Exception {
        server.stop();
        server = new Server(folder.toFile());
        server.start(List.of(new File("../007_jda/target/classes"), new File("target/classes")));
        assertTrue(Server.await(() -> consoleGot("Połączono z Discordem jako StandInBot")));
    }

    private boolean consoleGot(String text) {
        return server.getConsoleLines().stream().anyMatch(l -> l.contains(text));
    }

    private boolean discordGot(String text) {
        return discord.getPrinted().stream().anyMatch(m -> m.contains(text));
    }

    /** Whether the stand-in printed the text after the mark (a count of printed lines). */
    private boolean discordGotSince(int mark, String text) {
        // mark comes from an earlier getPrinted().size(), and the sublist from it skips older
        // lines. A line that repeats, such as a modal opening again, is then matched only by its
        // new copy.
        List<String> printed = discord.getPrinted();
        return printed.subList(mark, printed.size()).stream().anyMatch(m -> m.contains(text));
    }

    /** Starts without this plug-in, lets the players join, then loads and enables it. */
    void startAfterJoins(boolean luckPerms, String... players) throws Exception {
        Files.createDirectories(folder.resolve("plugins/AsminDiscordBridge"));
        // The config is written first, with a 180 second refresh and an empty admin channel,
        // because the plug-in is not among the plug-ins the server starts with.
        Files.writeString(folder.resolve("plugins/AsminDiscordBridge/config.yml"), String.format(CONFIG, 180, ""));
        List<File> plugins = new ArrayList<>(List.of(new File("../007_jda/target/classes")));
        if (luckPerms) plugins.add(new File("../stubs/luckperms/target/classes"));
        server = new Server(folder.toFile());
        server.start(plugins);
        // Each entry is a name or name:group; for example "Zed:vip" joins Zed and sets group vip,
        // while "bob" gets the group default.
        for (String player : players) server.join(player.split(":")[0], "127.0.0.1").setGroup(player.contains(":") ? player.split(":")[1] : "default");
        // Loading and enabling run inside server.sync, and the task returns null only because sync
        // expects a result. The plug-in therefore starts with these players already online and
        // must still list them.
        server.sync(() -> {
            server.getPluginManager().loadPlugins(List.of(new File("target/classes"))).forEach(server.getPluginManager()::enablePlugin);
            return null;
        });
        assertTrue(Server.await(() -> consoleGot("Połączono z Discordem jako StandInBot")));
    }

    private String memory(String key) {
        // Reads memory.yml fresh on every call, so it sees ids the plug-in wrote after the test
        // began; a missing key yields the empty string.
        return YamlConfiguration.loadConfiguration(folder.resolve("plugins/AsminDiscordBridge/memory.yml").toFile()).getString(key, "");
    }

    private String statusText() {
        String id = memory("message-id");
        // Empty when no id is stored yet or no message in the status channel carries that id.
        // Otherwise it is the embeds array as JSON text, which is why expected line breaks appear
        // as \n escapes in the assertions.
        JsonObject message = id.isEmpty() ? null : discord.find("status", "\"id\":\"" + id + "\"");
        return message == null ? "" : message.getAsJsonArray("embeds").toString();
    }

    @Test
    void withThePlaceholderTokenItWritesItsConfigAsksForTheTokenAndDisablesItself() throws Exception {
        // With no config.yml the plug-in writes one and disables itself, yet the discord command
        // is still registered.
        start(null, false);
        assertTrue(new File(folder.toFile(), "plugins/AsminDiscordBridge/config.yml").isFile());
        assertTrue(server.getPluginCommand("discord") != null);
        assertTrue(consoleGot("Uzupełnij discord.token i discord.channel-id"));
        assertFalse(server.getPluginManager().isPluginEnabled("AsminDiscordBridge"));
    }

    @Test
    void theStatusMessageIsPostedKeptEditedReplacedAndSetOfflineAtStop() throws Exception {
        startBot(180, "", false);
        // Without LuckPerms the plug-in logs that it is missing, then posts the status message and
        // stores its id under message-id.
        assertTrue(consoleGot("LuckPerms nie jest zainstalowany"));
        assertTrue(Server.await(() -> statusText().contains("ONLINE")));
        String first = memory("message-id");
        server.join("Steve", "127.0.0.1");
        // Steve joined before the restart but the edited message must show zero players, and the
        // edit of message first proves the id from memory.yml was reused.
        restart();
        assertTrue(Server.await(() -> discordGot("edited message " + first) && statusText().contains("Online Players (0)")));
        // Stopping sets the same message to OFFLINE, which is checked straight away with no await.
        server.stop();
        assertTrue(statusText().contains("OFFLINE"));
        // Deleting the message makes the next start's edit fail, so the plug-in has to post a new
        // message under a new id and log that it is creating one.
        discord.delete(first);
        // Cleared so that @AfterEach skips this stopped server if the next start throws before
        // assigning a new one.
        server = null;
        start(null, false);
        assertTrue(Server.await(() -> !memory("message-id").equals(first) && statusText().contains("ONLINE")));
        assertTrue(consoleGot("Nie udało się edytować wiadomości statusowej; tworzę nową"));
    }

    @Test
    void discordGivesThePlayerTheInviteLink() throws Exception {
        startBot(180, "", false);
        Player steve = server.join("Steve", "127.0.0.1");
        steve.performCommand("discord");
        assertTrue(steve.getReceivedMessages().contains("Discord: https://community.example/discord/"));
    }

    @Test
    void theStatusIsRefreshedEveryThirtySecondsAtLeast() throws Exception {
        // Asks for a 5 second refresh, yet 25 seconds after Steve joins the status still shows no
        // players, so a 5 second setting is not used as given. The later await then sees Steve
        // listed.
        startBot(5, "", false);
        assertTrue(Server.await(() -> statusText().contains("Online Players (0)")));
        server.join("Steve", "127.0.0.1");
        Thread.sleep(25_000);
        assertTrue(statusText().contains("Online Players (0)"));
        assertTrue(Server.await(() -> statusText().contains("Online Players (1)") && statusText().contains("Steve")));
    }

    @Test
    void withLuckPermsPlayersAreListedWithPrefixesByGroupWeight() throws Exception {
        // Boss is admin, Zed vip, and Amy and bob default. The expected list puts the admin first
        // with a bold prefix, then VIP, then the default players. The /status JSON numbers the
        // nicks from 1 in the same order.
        startAfterJoins(true, "bob", "Zed:vip", "Amy", "Boss:admin");
        assertTrue(Server.await(() -> statusText().contains("**[Admin]** Boss\\n[VIP] Zed\\nAmy\\nbob")), statusText());
        assertEquals("{\"server-online\":true,\"online-players\":4,\"online-players-nicks\":{\"1\":\"Boss\",\"2\":\"Zed\",\"3\":\"Amy\",\"4\":\"bob\"}}\n",
                http("GET", "/status", null).body());
    }

    @Test
    void theStatusEndpointAnswersJsonWithCorsForAllowedOrigins() throws Exception {
        // No players and no LuckPerms; only the HTTP endpoint is exercised.
        startAfterJoins(false);
        HttpResponse<String> allowed = http("GET", "/status", "https://example.org");
        // An allowed origin is echoed back in Access-Control-Allow-Origin, while another origin
        // gets the answer without that header.
        assertEquals("https://example.org", allowed.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        assertEquals(200, allowed.statusCode());
        assertTrue(http("GET", "/status", "https://other.org").headers().firstValue("Access-Control-Allow-Origin").isEmpty());
        assertEquals(204, http("OPTIONS", "/status", "http://example.org").statusCode());
        assertEquals(403, http("OPTIONS", "/status", "https://other.org").statusCode());
        // POST on /status and GET on a longer path both get 405.
        assertEquals(405, http("POST", "/status", null).statusCode());
        assertEquals(405, http("GET", "/status/more", null).statusCode());
    }

    /**
     * Sends a request with no body, using any method, to the port from CONFIG, and adds Origin
     * only when one is given. Checked exceptions become IllegalStateException so tests can call it
     * inline.
     */
    private static HttpResponse<String> http(String method, String path, String origin) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:25591" + path))
                    .method(method, HttpRequest.BodyPublishers.noBody());
            if (origin != null) request.header("Origin", origin);
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void theAdminPanelIsPostedOnceAndEditedOnTheNextStart() throws Exception {
        startBot(180, ADMIN, false);
        // The panel's id appears under admin-message-id once it is posted, and the printed select
        // shows its four actions.
        assertTrue(Server.await(() -> !memory("admin-message-id").isEmpty()));
        String panel = memory("admin-message-id");
        assertTrue(discordGot("[select admin:action] [kick, ban, status, console]"));
        // After a restart the same panel message is edited in place and the stored id stays the
        // same, so no second panel id is stored.
        restart();
        assertTrue(Server.await(() -> discordGot("edited message " + panel)));
        assertEquals(panel, memory("admin-message-id"));
    }

    @Test
    void anAdminChannelThatIsNotANumberGivesAWarningAndNoPanel() throws Exception {
        startBot(180, "admin", false);
        // A non-numeric admin channel only logs a warning. The half-second sleep gives a panel
        // time to appear before the check that no id was stored.
        assertTrue(consoleGot("admin-channel-id jest nieprawidłowy"));
        Thread.sleep(500);
        assertEquals("", memory("admin-message-id"));
    }

    @Test
    void kickAndBanGoThroughThePlayerSelectAndTheModal() throws Exception {
        startBot(180, ADMIN, false);
        assertTrue(Server.await(() -> !memory("admin-message-id").isEmpty()));
        // With no one online, choosing kick answers with a follow-up saying there are no players
        // instead of a player select.
        discord.select("Owner", "admin:action", List.of("kick"));
        assertTrue(Server.await(() -> discordGot("follows up for Owner: Brak graczy online.")));
        Player steve = server.join("Steve", "10.1.2.3");
        server.join("Alex", "127.0.0.1");
        discord.select("Owner", "admin:action", List.of("kick"));
        // The select lists the players online, here Alex and then Steve.
        assertTrue(Server.await(() -> discordGot("[select admin:kick-player] [Alex, Steve]")));
        discord.select("Owner", "admin:kick-player", List.of("Steve"));
        // The modal id ends with the chosen name, and the submit uses that same id to reach Steve.
        assertTrue(Server.await(() -> discordGot("opens modal admin:kick-modal:Steve")));
        discord.submit("Owner", "admin:kick-modal:Steve", Map.of("reason", "spam"));
        // The reason typed in the modal shows up both in Discord and in the disconnect line on the
        // console.
        assertTrue(Server.await(() -> !steve.isOnline() && discordGot("Wyrzucono **Steve**. Powód: spam")));
        assertTrue(consoleGot("Steve lost connection: Zostałeś wyrzucony. Powód: spam"));
        // The printed count marks where the second modal opening must appear, so the first one
        // cannot satisfy the check.
        int mark = discord.getPrinted().size();
        discord.select("Owner", "admin:kick-player", List.of("Steve"));
        assertTrue(Server.await(() -> discordGotSince(mark, "opens modal admin:kick-modal:Steve")));
        discord.submit("Owner", "admin:kick-modal:Steve", Map.of("reason", "again"));
        // Submitting for a player who already left kicks no one and reports that Steve is not
        // online.
        assertTrue(Server.await(() -> discordGot("Gracz **Steve** nie jest online.")));

        Player alex = server.getPlayerExact("Alex");
        discord.select("Owner", "admin:action", List.of("ban"));
        assertTrue(Server.await(() -> discordGot("[select admin:ban-player] [Alex]")));
        discord.select("Owner", "admin:ban-player", List.of("Alex"));
        assertTrue(Server.await(() -> discordGot("opens modal admin:ban-modal:Alex")));
        discord.submit("Owner", "admin:ban-modal:Alex", Map.of("reason", "grief", "ban-ip", "tak"));
        assertTrue(Server.await(() -> !alex.isOnline() && discordGot("Zbanowano **Alex**. Powód: grief + IP 127.0.0.1")));
        assertTrue(server.getBanList(BanList.Type.IP).isBanned("127.0.0.1"));
        assertNull(server.join("Alex", "127.0.0.1"));
        // Banning Alex again while he is offline still bans the name but skips the IP ban, and the
        // message says so.
        int again = discord.getPrinted().size();
        discord.select("Owner", "admin:ban-player", List.of("Alex"));
        assertTrue(Server.await(() -> discordGotSince(again, "opens modal admin:ban-modal:Alex")));
        discord.submit("Owner", "admin:ban-modal:Alex", Map.of("reason", "x", "ban-ip", "tak"));
        assertTrue(Server.await(() -> discordGot("Zbanowano **Alex**. Powód: x (gracz offline – IP nie zostało zbanowane)")));
        assertTrue(server.getBanList(BanList.Type.NAME).isBanned("Alex"));
    }

    @Test
    void statusAndConsoleAnswerOnlyTheAsker() throws Exception {
        startBot(180, ADMIN, false);
        assertTrue(Server.await(() -> !memory("admin-message-id").isEmpty()));
        server.join("Steve", "127.0.0.1");
        discord.select("Owner", "admin:action", List.of("status"));
        // The status action answers with TPS, MSPT and the online count. Masking with 64 tests
        // that one flag bit alone, whatever the other bits are.
        assertTrue(Server.await(() -> discordGot("Server Status | TPS (1m / 5m / 15m): ")));
        JsonObject status = discord.find("admin", "Server Status");
        assertTrue(status.toString().contains("MSPT") && status.toString().contains("Gracze online (1)"));
        assertEquals(64, status.get("flags").getAsInt() & 64);
        discord.select("Owner", "admin:action", List.of("console"));
        assertTrue(Server.await(() -> discordGot("opens modal admin:cmd-modal")));
        // The command is given with a leading slash, and its /list output comes back inside a code
        // block.
        discord.submit("Owner", "admin:cmd-modal", Map.of("command", "/list"));
        assertTrue(Server.await(() -> discordGot("Rezultat komendy | ```\nThere are 1 of a max of 20 players online: Steve")));
        int mark = discord.getPrinted().size();
        discord.select("Owner", "admin:action", List.of("console"));
        assertTrue(Server.await(() -> discordGotSince(mark, "opens modal admin:cmd-modal")));
        // A blank command is refused with a prompt, which is then found in the admin channel.
        discord.submit("Owner", "admin:cmd-modal", Map.of("command", "  "));
        assertTrue(Server.await(() -> discordGot("replies to Owner: Podaj komendę do wykonania.")));
        assertNotNull(discord.find("admin", "Podaj komend"));
        // Bob lacks permission, so his choice from the select is refused.
        discord.select("Bob", "admin:action", List.of("console"));
        assertTrue(Server.await(() -> discordGot("replies to Bob: Brak uprawnień.")));
        int asked = discord.getPrinted().size();
        discord.select("Owner", "admin:action", List.of("console"));
        assertTrue(Server.await(() -> discordGotSince(asked, "opens modal admin:cmd-modal")));
        // Bob submits the modal that Owner opened and is still refused, and the say command never
        // reaches the console. The console check sits outside the await, so it is made once after
        // the refusal.
        discord.submit("Bob", "admin:cmd-modal", Map.of("command", "say hacked"));
        assertTrue(Server.await(() -> discordGotSince(asked, "replies to Bob: Brak uprawnień.")) && !consoleGot("hacked"));
    }
}
