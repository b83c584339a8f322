/*
 * Serves Discord REST routes, matched in the order they are registered by method and path, and
 * serves files from a local folder for the updates host.
 */
package standin.discord;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** The stand-in Discord REST API (and update server) over TLS on 127.0.0.1:443. */
final class Rest {
    private final Discord discord;
    private final List<Route> routes = new ArrayList<>();

    private interface Handler {
        Object handle(Matcher path, JsonObject body, HttpExchange exchange) throws IOException;
    }

    private record Route(String method, Pattern path, Handler handler) {
    }

    /** A response with no body. */
    private static final Object NO_CONTENT = new Object();

    Rest(Discord discord, SSLContext tls) throws Exception {
        this.discord = discord;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "Discord stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        routes();
        server.start();
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile("/api(?:/v\\d+)?" + path.replace("{}", "([^/]+)")), handler));
    }

    private void routes() {
        route("GET", "/users/@me", (p, b, e) -> discord.bot);
        route("GET", "/gateway/bot", (p, b, e) -> {
            JsonObject gateway = Discord.parse("{\"shards\":1,\"session_start_limit\":{\"total\":1000,\"remaining\":1000,"
                    + "\"reset_after\":0,\"max_concurrency\":1}}");
            gateway.addProperty("url", discord.gateway.url());
            return gateway;
        });
        route("GET", "/users/{}", (p, b, e) -> discord.memberNamed(p.group(1)).get("user"));
        route("GET", "/guilds/{}/members/{}", (p, b, e) -> discord.memberNamed(p.group(2)));
        route("PUT", "/guilds/{}/members/{}/roles/{}", (p, b, e) -> role(p.group(2), p.group(3), true));
        route("DELETE", "/guilds/{}/members/{}/roles/{}", (p, b, e) -> role(p.group(2), p.group(3), false));
        route("POST", "/channels/{}/messages", (p, b, e) -> {
            JsonObject message = discord.message(p.group(1), discord.bot, b);
            discord.printMessage("[Discord #" + discord.channelName(p.group(1)) + "] " + name(discord.bot)
                    + mentions(b) + ":", message);
            discord.gateway.dispatch("MESSAGE_CREATE", message);
            return message;
        });
        route("PATCH", "/channels/{}/messages/{}", (p, b, e) -> edit(p.group(2), b));
        route("PUT", "/channels/{}/messages/{}/reactions/{}/{}", (p, b, e) -> {
            discord.print("[Discord] " + name(discord.bot) + " reacted " + URLDecoder.decode(p.group(3), StandardCharsets.UTF_8)
                    + " to message " + p.group(2));
            return NO_CONTENT;
        });
        route("PUT", "/applications/{}/commands", (p, b, e) -> commands(e));
        route("POST", "/interactions/{}/{}/callback", (p, b, e) -> callback(p.group(2), b));
        route("POST", "/webhooks/{}/{}", (p, b, e) -> webhook(p.group(1), p.group(2), b, e));
        route("GET", "/channels/{}/webhooks", (p, b, e) -> {
            JsonArray list = new JsonArray();
            synchronized (discord.webhooks) {
                discord.webhooks.values().stream().filter(w -> w.get("channel_id").getAsString().equals(p.group(1))).forEach(list::add);
            }
            return list;
        });
        route("POST", "/channels/{}/webhooks", (p, b, e) -> {
            JsonObject webhook = new JsonObject();
            webhook.addProperty("id", discord.newId());
            webhook.addProperty("type", 1);
            webhook.addProperty("guild_id", discord.guildId);
            webhook.addProperty("channel_id", p.group(1));
            webhook.addProperty("name", b.get("name").getAsString());
            webhook.add("avatar", null);
            webhook.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
            webhook.add("application_id", null);
            webhook.add("user", discord.bot);
            webhook.addProperty("url", "https://discord.com/api/webhooks/" + webhook.get("id").getAsString() + "/"
                    + webhook.get("token").getAsString());
            synchronized (discord.webhooks) {
                discord.webhooks.put(webhook.get("id").getAsString(), webhook);
            }
            discord.print("[Discord #" + discord.channelName(p.group(1)) + "] webhook " + b.get("name").getAsString() + " created");
            return webhook;
        });
    }

    /** Says so when the message asks that no mention be parsed. */
    private static String mentions(JsonObject body) {
        JsonObject allowed = body.has("allowed_mentions") ? body.getAsJsonObject("allowed_mentions") : null;
        boolean none = allowed != null && allowed.has("parse") && allowed.getAsJsonArray("parse").isEmpty()
                && !allowed.has("users") && !allowed.has("roles");
        return none ? " (mentions disabled)" : "";
    }

    private static String name(JsonObject user) {
        return user.get("username").getAsString();
    }

    private void serve(HttpExchange exchange) throws IOException {
        // No Authorization header is checked and no rate-limit headers are sent, whereas Discord
        // answers 401 without a valid token and sends X-RateLimit headers on its responses.
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String path = exchange.getRequestURI().getRawPath();
            if (host != null && host.startsWith("updates.example")) {
                File file = new File(System.getProperty("standin.updates", "updates"), path);
                boolean found = file.isFile();
                reply(exchange, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : "Not Found".getBytes(StandardCharsets.UTF_8),
                        "text/plain");
                return;
            }
            byte[] raw = exchange.getRequestBody().readAllBytes();
            exchange.setAttribute("body", raw);
            JsonObject body = body(exchange, raw);
            for (Route route : routes) {
                Matcher matcher = route.path().matcher(path);
                if (!route.method().equals(exchange.getRequestMethod()) || !matcher.matches()) continue;
                Object result = route.handler().handle(matcher, body, exchange);
                if (result == NO_CONTENT) {
                    exchange.sendResponseHeaders(204, -1);
                } else if (result == null) {
                    // Every unknown target gets code 10008 here, whereas Discord gives its own
                    // code for each kind, such as 10015 for an unknown webhook and 10062 for an
                    // unknown interaction.
                    error(exchange, 404, 10008, "Unknown Message");
                } else {
                    reply(exchange, 200, result.toString().getBytes(StandardCharsets.UTF_8), "application/json");
                }
                return;
            }
            Discord.LOG.warn("[Discord stand-in] no route for " + exchange.getRequestMethod() + " " + path);
            error(exchange, 404, 0, "404: Not Found");
        } catch (RuntimeException e) {
            Discord.LOG.warn("[Discord stand-in] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + e);
            error(exchange, 400, 50035, String.valueOf(e.getMessage()));
        }
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("code", code);
        reply(exchange, status, error.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void reply(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JSON body, or the payload_json part of a multipart body. */
    private static JsonObject body(HttpExchange exchange, byte[] raw) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String text = new String(raw, StandardCharsets.UTF_8);
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : text.split(Pattern.quote(boundary))) {
                // Only the payload_json part is read; any attached files are dropped here, whereas
                // Discord stores them as message attachments.
                if (part.contains("name=\"payload_json\"")) {
                    return Discord.parse(part.substring(part.indexOf("\r\n\r\n") + 4).trim());
                }
            }
            return new JsonObject();
        }
        return text.trim().startsWith("{") ? Discord.parse(text) : new JsonObject();
    }

    private JsonObject known(String messageId) {
        synchronized (discord.messages) {
            return discord.messages.get(messageId);
        }
    }

    /**
     * An edit here is allowed on any stored message and sends no MESSAGE_UPDATE over the gateway,
     * whereas Discord lets a bot edit only its own messages and dispatches the update.
     */
    private JsonObject edit(String messageId, JsonObject body) {
        JsonObject message = known(messageId);
        if (message == null) return null;
        for (String key : new String[] {"content", "embeds", "components"}) {
            if (body.has(key)) message.add(key, body.get(key));
        }
        message.addProperty("edited_timestamp", Discord.now());
        Discord.rich(message);
        discord.printMessage("[Discord #" + discord.channelName(message.get("channel_id").getAsString()) + "] "
                + name(message.getAsJsonObject("author")) + " edited message " + messageId + ":", message);
        return message;
    }

    private Object role(String memberId, String roleId, boolean add) {
        JsonObject member = discord.memberNamed(memberId);
        JsonArray roles = member.getAsJsonArray("roles");
        boolean has = false;
        for (JsonElement r : roles) has |= r.getAsString().equals(roleId);
        if (add && !has) roles.add(roleId);
        if (!add) roles.remove(new com.google.gson.JsonPrimitive(roleId));
        String roleName = discord.roles.entrySet().stream().filter(r -> r.getValue().equals(roleId))
                .map(java.util.Map.Entry::getKey).findFirst().orElse(roleId);
        discord.print("[Discord] role " + roleName + (add ? " given to " : " taken from ") + name(member.getAsJsonObject("user")));
        JsonObject update = member.deepCopy();
        update.addProperty("guild_id", discord.guildId);
        discord.gateway.dispatch("GUILD_MEMBER_UPDATE", update);
        return NO_CONTENT;
    }

    private JsonArray commands(HttpExchange exchange) {
        JsonArray list = com.google.gson.JsonParser.parseString(new String(readAgain(exchange), StandardCharsets.UTF_8)).getAsJsonArray();
        List<String> names = new ArrayList<>();
        for (JsonElement c : list) {
            JsonObject command = c.getAsJsonObject();
            command.addProperty("id", discord.newId());
            command.addProperty("application_id", discord.bot.get("id").getAsString());
            command.addProperty("version", discord.newId());
            if (!command.has("type")) command.addProperty("type", 1);
            if (!command.has("description")) command.addProperty("description", "");
            // Whatever default_member_permissions the bot sent is replaced by null here, whereas
            // Discord keeps the value that was sent.
            command.addProperty("default_member_permissions", (String) null);
            discord.commands.put(command.get("name").getAsString(), command);
            names.add(command.get("name").getAsString());
        }
        discord.print("[Discord] " + name(discord.bot) + " registered slash commands " + names);
        return list;
    }

    private static byte[] readAgain(HttpExchange exchange) {
        return (byte[]) exchange.getAttribute("body");
    }

    private Object callback(String token, JsonObject body) {
        JsonObject interaction;
        synchronized (discord.interactions) {
            interaction = discord.interactions.get(token);
        }
        if (interaction == null) return null;
        String asker = name(interaction.getAsJsonObject("member").getAsJsonObject("user"));
        String channel = interaction.get("channel_id").getAsString();
        int type = body.get("type").getAsInt();
        JsonObject data = body.has("data") ? body.getAsJsonObject("data") : new JsonObject();
        switch (type) {
            case 4 -> {
                JsonObject message = discord.message(channel, discord.bot, data);
                interaction.addProperty("original", message.get("id").getAsString());
                discord.printMessage("[Discord #" + discord.channelName(channel) + "] " + name(discord.bot) + " replies to " + asker + ":", message);
            }
            case 5 -> {
                interaction.addProperty("deferred_flags", data.has("flags") ? data.get("flags").getAsInt() : 0);
                discord.print("[Discord #" + discord.channelName(channel) + "] " + name(discord.bot) + " is thinking (for " + asker + ")");
            }
            case 9 -> {
                data.addProperty("channel_id", channel);
                synchronized (discord.modals) {
                    discord.modals.put(data.get("custom_id").getAsString(), data);
                }
                List<String> fields = new ArrayList<>();
                Discord.components(data.getAsJsonArray("components")).forEach(c -> fields.add(c.get("custom_id").getAsString()
                        + " \"" + c.get("label").getAsString() + "\""));
                discord.print("[Discord] " + name(discord.bot) + " opens modal " + data.get("custom_id").getAsString() + " \""
                        + data.get("title").getAsString() + "\" for " + asker + ": " + fields);
            }
            // Other callback types, such as 6 and 7, only print a line here, whereas Discord
            // defers or applies an update to the message that holds the component.
            default -> discord.print("[Discord] interaction callback of type " + type);
        }
        return NO_CONTENT;
    }

    private Object webhook(String id, String token, JsonObject body, HttpExchange exchange) {
        JsonObject interaction;
        synchronized (discord.interactions) {
            interaction = discord.interactions.get(token);
        }
        if (interaction != null) {
            if (interaction.has("deferred_flags") && !interaction.has("original")) {
                body.addProperty("flags", interaction.get("deferred_flags").getAsInt()
                        | (body.has("flags") ? body.get("flags").getAsInt() : 0));
            }
            String channel = interaction.get("channel_id").getAsString();
            JsonObject message = discord.message(channel, discord.bot, body);
            if (!interaction.has("original")) interaction.addProperty("original", message.get("id").getAsString());
            discord.printMessage("[Discord #" + discord.channelName(channel) + "] " + name(discord.bot) + " follows up for "
                    + name(interaction.getAsJsonObject("member").getAsJsonObject("user")) + ":", message);
            return message;
        }
        JsonObject webhook;
        synchronized (discord.webhooks) {
            webhook = discord.webhooks.get(id);
        }
        if (webhook == null || !webhook.get("token").getAsString().equals(token)) {
            Discord.LOG.warn("[Discord stand-in] unknown webhook " + id);
            return null;
        }
        JsonObject author = Discord.user(id, body.has("username") ? body.get("username").getAsString() : webhook.get("name").getAsString(), true);
        if (body.has("avatar_url")) author.addProperty("avatar", body.get("avatar_url").getAsString());
        JsonObject message = discord.message(webhook.get("channel_id").getAsString(), author, body);
        message.addProperty("webhook_id", id);
        discord.printMessage("[Discord #" + discord.channelName(webhook.get("channel_id").getAsString()) + "] webhook "
                + webhook.get("name").getAsString() + " as " + name(author)
                + (body.has("avatar_url") ? " (avatar " + body.get("avatar_url").getAsString() + ")" : "")
                + mentions(body) + ":", message);
        JsonObject dispatch = message.deepCopy();
        discord.gateway.dispatch("MESSAGE_CREATE", dispatch);
        String query = exchange.getRequestURI().getQuery();
        return query != null && query.contains("wait=true") ? message : NO_CONTENT;
    }
}
