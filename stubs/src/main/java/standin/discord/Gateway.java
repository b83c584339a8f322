/*
 * Serves a Discord gateway to local bots: hello on open, answers to heartbeats, identify and
 * presence, and dispatch pushes events to identified connections, zlib-stream compressed when
 * asked.
 */
package standin.discord;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;

import javax.net.ssl.SSLContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * The stand-in Discord gateway, wss://gateway.discord.gg on 127.0.0.2:443 (stubs/hosts maps the name): hello, identify, ready, the guild, heartbeats,
 * presence updates, and the dispatches the console verbs cause, zlib-stream compressed when asked.
 */
final class Gateway extends WebSocketServer {
    private final Discord discord;
    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();

    private static final class Session {
        Deflater deflater;
        boolean ready;
        int sequence;
    }

    Gateway(Discord discord, SSLContext tls) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.2", 443));
        this.discord = discord;
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        setReuseAddr(true);
        setDaemon(true);
        start();
    }

    String url() {
        return "wss://gateway.discord.gg";
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Session session = new Session();
        if (handshake.getResourceDescriptor().contains("compress=zlib-stream")) session.deflater = new Deflater();
        sessions.put(conn, session);
        JsonObject hello = new JsonObject();
        hello.addProperty("heartbeat_interval", 41250);
        send(conn, 10, null, hello);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject payload = Discord.parse(text);
        int op = payload.get("op").getAsInt();
        JsonElement d = payload.get("d");
        switch (op) {
            case 1 -> send(conn, 11, null, null);
            case 2 -> {
                // The identify token is never checked here, whereas Discord closes the connection
                // with code 4004 when authentication fails.
                identify(conn);
                if (d.getAsJsonObject().has("presence")) presence(d.getAsJsonObject().getAsJsonObject("presence"));
            }
            case 3 -> presence(d.getAsJsonObject());
            // A resume always gets an invalid session here, whereas Discord replays missed events
            // and sends RESUMED when the session can be resumed.
            case 6 -> send(conn, 9, null, null);
            // Unknown opcodes are ignored here, whereas Discord closes the connection with code
            // 4001.
            default -> {
            }
        }
    }

    private void identify(WebSocket conn) {
        JsonObject ready = new JsonObject();
        ready.addProperty("v", 10);
        JsonObject user = discord.bot.deepCopy();
        user.addProperty("verified", true);
        user.addProperty("mfa_enabled", false);
        ready.add("user", user);
        JsonArray guilds = new JsonArray();
        JsonObject unavailable = new JsonObject();
        unavailable.addProperty("id", discord.guildId);
        unavailable.addProperty("unavailable", true);
        guilds.add(unavailable);
        ready.add("guilds", guilds);
        ready.addProperty("session_id", "standin" + discord.newId());
        ready.addProperty("resume_gateway_url", url());
        JsonObject application = new JsonObject();
        application.addProperty("id", discord.bot.get("id").getAsString());
        application.addProperty("flags", 0);
        ready.add("application", application);
        ready.add("private_channels", new JsonArray());
        ready.add("presences", new JsonArray());
        ready.add("relationships", new JsonArray());
        ready.add("guild_join_requests", new JsonArray());
        JsonArray shard = new JsonArray();
        shard.add(0);
        shard.add(1);
        ready.add("shard", shard);
        send(conn, 0, "READY", ready);
        send(conn, 0, "GUILD_CREATE", discord.guild());
        sessions.get(conn).ready = true;
        discord.print("[Discord] " + discord.bot.get("username").getAsString() + " connected to the gateway");
    }

    private void presence(JsonObject d) {
        StringBuilder text = new StringBuilder("[Discord] " + discord.bot.get("username").getAsString() + " presence: "
                + (d.has("status") ? d.get("status").getAsString() : "online"));
        if (d.has("activities")) {
            for (JsonElement a : d.getAsJsonArray("activities")) {
                int type = a.getAsJsonObject().get("type").getAsInt();
                text.append(", ").append(type == 0 ? "playing " : type == 3 ? "watching " : type == 2 ? "listening to " : "activity ")
                        .append(a.getAsJsonObject().get("name").getAsString());
            }
        }
        discord.print(text.toString());
    }

    /** Sends an event to every bot that is connected. */
    void dispatch(String event, JsonObject data) {
        sessions.forEach((conn, session) -> {
            try {
                if (session.ready) send(conn, 0, event, data);
            } catch (RuntimeException closed) {
                sessions.remove(conn);
            }
        });
    }

    private void send(WebSocket conn, int op, String event, JsonObject data) {
        Session session = sessions.get(conn);
        if (session == null) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("op", op);
        payload.add("d", data);
        if (event != null) {
            payload.addProperty("t", event);
            synchronized (session) {
                payload.addProperty("s", ++session.sequence);
            }
        }
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        if (!conn.isOpen()) return;
        synchronized (session) {
            if (session.deflater == null) {
                conn.send(payload.toString());
                return;
            }
            session.deflater.setInput(bytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = session.deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH)) > 0; ) {
                out.write(buffer, 0, n);
                if (n < buffer.length) break;
            }
            conn.send(out.toByteArray());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        Discord.LOG.warn("[Discord stand-in] gateway: " + ex);
    }

    @Override
    public void onStart() {
    }
}
