package standin.discord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Discord: the REST API over TLS on 127.0.0.1:443 and the gateway on 127.0.0.2:443
 * (stubs/hosts maps discord.com and gateway.discord.gg there), serving one guild (standin/guild.yml) to
 * every bot token. What the bots do is printed; the console verbs act as the guild's members.
 * GET https://updates.example/PATH answers the file PATH under the folder the system property
 * standin.updates names (read at each request), as an update server would.
 */
public final class Discord {
    private static Discord instance;
    // Printed to the console apart from the loggers plug-ins hook (log4j2.xml), as a server does not log what Discord receives.
    static final Logger LOG = LogManager.getLogger("standin.discord");
    /** A user (<@id>, <@!id>) or role (<@&id>) mention in a message's content. */
    private static final Pattern MENTION = Pattern.compile("<@(!|&)?(\\d+)>");

    final String guildId;
    final String guildName;
    final JsonObject bot;
    final String ownerId;
    final Map<String, String> channels = new LinkedHashMap<>();
    final Map<String, String> roles = new LinkedHashMap<>();
    final Map<String, JsonObject> members = new LinkedHashMap<>();
    final Map<String, JsonObject> messages = new LinkedHashMap<>();
    final Map<String, JsonObject> webhooks = new LinkedHashMap<>();
    final Map<String, JsonObject> interactions = new LinkedHashMap<>();
    final Map<String, JsonObject> modals = new LinkedHashMap<>();
    final Map<String, JsonObject> commands = new LinkedHashMap<>();
    final List<String> printed = new CopyOnWriteArrayList<>();
    private final AtomicLong sequence = new AtomicLong();
    final Gateway gateway;
    final Rest rest;

    @SuppressWarnings("unchecked")
    private Discord() throws Exception {
        Map<String, Object> file;
        try (InputStream in = Discord.class.getResourceAsStream("/standin/guild.yml")) {
            file = new Yaml().load(in);
        }
        guildId = (String) file.get("id");
        guildName = (String) file.get("name");
        Map<String, Object> botFile = (Map<String, Object>) file.get("bot");
        bot = user((String) botFile.get("id"), (String) botFile.get("name"), true);
        ((Map<String, String>) file.get("channels")).forEach(channels::put);
        ((Map<String, String>) file.get("roles")).forEach(roles::put);
        ((Map<String, Map<String, Object>>) file.get("members")).forEach((name, m) -> {
            JsonObject member = member(user((String) m.get("id"), name, false));
            ((List<String>) m.get("roles")).forEach(r -> member.getAsJsonArray("roles").add(roles.get(r)));
            members.put(name, member);
        });
        ((Map<String, Map<String, String>>) file.get("webhooks")).forEach((name, w) -> {
            JsonObject webhook = new JsonObject();
            webhook.addProperty("id", w.get("id"));
            webhook.addProperty("type", 1);
            webhook.addProperty("guild_id", guildId);
            webhook.addProperty("channel_id", channels.get(w.get("channel")));
            webhook.addProperty("name", name);
            webhook.add("avatar", null);
            webhook.addProperty("token", w.get("token"));
            webhooks.put(w.get("id"), webhook);
        });
        JsonObject botMember = member(bot);
        botMember.getAsJsonArray("roles").add(roles.get("Bot"));
        members.put(bot.get("username").getAsString(), botMember);
        ownerId = members.get((String) file.get("owner")).getAsJsonObject("user").get("id").getAsString();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(trustedKeys(), "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        gateway = new Gateway(this, tls);
        rest = new Rest(this, tls);
    }

    /** Starts the stand-in once for this JVM (later calls return the running one). */
    public static synchronized Discord start() {
        if (instance == null) {
            // Java-WebSocket's TLS channel trips its own assertions when they are on (as in tests).
            Discord.class.getClassLoader().setPackageAssertionStatus("org.java_websocket", false);
            try {
                instance = new Discord();
            } catch (Exception e) {
                throw new IllegalStateException("The Discord stand-in could not start: " + e, e);
            }
        }
        return instance;
    }

    /** Makes a key for discord.com, updates.example and localhost, and has this JVM trust it. */
    private static KeyStore trustedKeys() throws Exception {
        File dir = Files.createTempDirectory("discord-standin").toFile();
        File keys = new File(dir, "keys.p12");
        // Discord presents a publicly trusted certificate; here a new self-signed key is made in a
        // temporary folder at each start.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "discord", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=discord.com", "-ext", "SAN=dns:discord.com,dns:gateway.discord.gg,dns:updates.example,dns:localhost,ip:127.0.0.1",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + output);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys.toPath())) {
            store.load(in, "standin".toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("discord", store.getCertificate("discord"));
        File trustFile = new File(dir, "trust.p12");
        try (var out = Files.newOutputStream(trustFile.toPath())) {
            trust.store(out, "standin".toCharArray());
        }
        // If the JVM's default SSL context is made after this, it trusts only this certificate and
        // not the usual certificate authorities, so TLS to other hosts through it fails.
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return store;
    }

    // ---- ids and entities ----

    synchronized String newId() {
        // The millisecond count goes in the high bits as in a Discord snowflake, but the low 22
        // bits are only one shared counter rather than worker, process and increment fields;
        // masked to 22 bits, adding equals OR-ing, and the counter wraps after 4194304 ids.
        return Long.toUnsignedString(((System.currentTimeMillis() - 1420070400000L) << 22) + (sequence.incrementAndGet() & 0x3FFFFF));
    }

    static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).toString();
    }

    static JsonObject user(String id, String name, boolean isBot) {
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("username", name);
        user.addProperty("discriminator", "0");
        user.addProperty("global_name", name);
        user.add("avatar", null);
        user.addProperty("bot", isBot);
        user.addProperty("public_flags", 0);
        user.addProperty("flags", 0);
        return user;
    }

    static JsonObject member(JsonObject user) {
        JsonObject member = new JsonObject();
        member.add("user", user);
        member.add("roles", new JsonArray());
        // Every member has the same fixed joined_at, where Discord keeps each member's own join
        // time.
        member.addProperty("joined_at", "2024-01-01T00:00:00.000000+00:00");
        member.addProperty("deaf", false);
        member.addProperty("mute", false);
        member.addProperty("flags", 0);
        member.addProperty("pending", false);
        member.add("nick", null);
        member.add("avatar", null);
        member.add("premium_since", null);
        member.add("communication_disabled_until", null);
        return member;
    }

    JsonObject memberNamed(String nameOrId) {
        for (JsonObject member : members.values()) {
            JsonObject user = member.getAsJsonObject("user");
            if (user.get("username").getAsString().equalsIgnoreCase(nameOrId) || user.get("id").getAsString().equals(nameOrId)) {
                return member;
            }
        }
        throw new IllegalArgumentException("no member " + nameOrId + " in the stand-in guild");
    }

    /** The name of the guild member with this id, or null when there is none. */
    public String userName(String id) {
        JsonObject user = userById(id);
        return user == null ? null : user.get("username").getAsString();
    }

    /** The user of the guild member with this id, or null when there is none. */
    private JsonObject userById(String id) {
        return members.values().stream().map(m -> m.getAsJsonObject("user"))
                .filter(u -> u.get("id").getAsString().equals(id)).findFirst().orElse(null);
    }

    String channelId(String nameOrId) {
        if (channels.containsValue(nameOrId)) return nameOrId;
        String id = channels.get(nameOrId.replace("#", ""));
        if (id == null) throw new IllegalArgumentException("no channel " + nameOrId + " in the stand-in guild");
        return id;
    }

    String channelName(String id) {
        return channels.entrySet().stream().filter(e -> e.getValue().equals(id)).map(Map.Entry::getKey).findFirst().orElse(id);
    }

    JsonObject channel(String name, String id, int position) {
        JsonObject channel = new JsonObject();
        channel.addProperty("id", id);
        // Every channel is served as a plain text channel with no category, topic or overwrites,
        // whatever it is named.
        channel.addProperty("type", 0);
        channel.addProperty("name", name);
        channel.addProperty("guild_id", guildId);
        channel.addProperty("position", position);
        channel.add("permission_overwrites", new JsonArray());
        channel.addProperty("nsfw", false);
        channel.add("topic", null);
        channel.add("parent_id", null);
        channel.addProperty("rate_limit_per_user", 0);
        channel.addProperty("flags", 0);
        channel.add("last_message_id", null);
        return channel;
    }

    JsonObject role(String name, String id, int position, String permissions) {
        JsonObject role = new JsonObject();
        role.addProperty("id", id);
        role.addProperty("name", name);
        role.addProperty("color", 0);
        role.addProperty("hoist", false);
        role.add("icon", null);
        role.add("unicode_emoji", null);
        role.addProperty("position", position);
        role.addProperty("permissions", permissions);
        role.addProperty("managed", false);
        role.addProperty("mentionable", true);
        role.addProperty("flags", 0);
        return role;
    }

    JsonObject guild() {
        JsonObject guild = new JsonObject();
        guild.addProperty("id", guildId);
        guild.addProperty("name", guildName);
        for (String key : new String[] {"icon", "splash", "discovery_splash", "banner", "afk_channel_id", "application_id",
                "system_channel_id", "rules_channel_id", "vanity_url_code", "description", "public_updates_channel_id",
                "safety_alerts_channel_id"}) {
            guild.add(key, null);
        }
        guild.addProperty("owner_id", ownerId);
        guild.addProperty("afk_timeout", 300);
        for (String key : new String[] {"verification_level", "default_message_notifications", "explicit_content_filter",
                "mfa_level", "system_channel_flags", "premium_tier", "premium_subscription_count", "nsfw_level"}) {
            guild.addProperty(key, 0);
        }
        guild.addProperty("preferred_locale", "en-US");
        guild.addProperty("max_members", 500000);
        guild.addProperty("premium_progress_bar_enabled", false);
        guild.addProperty("joined_at", "2024-01-01T00:00:00.000000+00:00");
        guild.addProperty("large", false);
        guild.addProperty("unavailable", false);
        guild.addProperty("member_count", members.size());
        JsonArray roleList = new JsonArray();
        roleList.add(role("@everyone", guildId, 0, "1071698660929"));
        int position = roles.size();
        for (Map.Entry<String, String> r : roles.entrySet()) {
            // A role's permissions here depend only on whether it is named Bot or Admin, where
            // Discord keeps each role's own permissions.
            roleList.add(role(r.getKey(), r.getValue(), position--, r.getKey().equals("Bot") || r.getKey().equals("Admin") ? "8" : "1071698660929"));
        }
        guild.add("roles", roleList);
        JsonArray channelList = new JsonArray();
        int index = 0;
        for (Map.Entry<String, String> c : channels.entrySet()) channelList.add(channel(c.getKey(), c.getValue(), index++));
        guild.add("channels", channelList);
        JsonArray memberList = new JsonArray();
        members.values().forEach(memberList::add);
        guild.add("members", memberList);
        for (String key : new String[] {"emojis", "stickers", "features", "voice_states", "threads", "presences",
                "stage_instances", "guild_scheduled_events", "soundboard_sounds"}) {
            guild.add(key, new JsonArray());
        }
        return guild;
    }

    /** A message as Discord returns and dispatches it. */
    JsonObject message(String channelId, JsonObject author, JsonObject body) {
        JsonObject message = new JsonObject();
        message.addProperty("id", newId());
        message.addProperty("type", 0);
        message.addProperty("channel_id", channelId);
        message.addProperty("guild_id", guildId);
        message.add("author", author);
        message.addProperty("content", body.has("content") && !body.get("content").isJsonNull() ? body.get("content").getAsString() : "");
        message.addProperty("timestamp", now());
        message.add("edited_timestamp", null);
        message.addProperty("tts", false);
        // mention_everyone stays false even when the content has @everyone, and attachments are
        // always empty, unlike Discord.
        message.addProperty("mention_everyone", false);
        JsonArray mentions = new JsonArray();
        JsonArray mentionRoles = new JsonArray();
        Matcher mention = MENTION.matcher(message.get("content").getAsString());
        while (mention.find()) {
            String id = mention.group(2);
            if ("&".equals(mention.group(1))) {
                if (roles.containsValue(id)) mentionRoles.add(id);
            } else {
                JsonObject user = userById(id);
                if (user != null) mentions.add(user);
            }
        }
        message.add("mentions", mentions);
        message.add("mention_roles", mentionRoles);
        message.add("attachments", new JsonArray());
        message.add("embeds", body.has("embeds") ? body.get("embeds") : new JsonArray());
        rich(message);
        message.add("components", body.has("components") ? body.get("components") : new JsonArray());
        message.addProperty("pinned", false);
        message.addProperty("flags", body.has("flags") ? body.get("flags").getAsInt() : 0);
        synchronized (messages) {
            messages.put(message.get("id").getAsString(), message);
        }
        return message;
    }

    /** Marks the message's embeds as rich ones, as Discord does. */
    static void rich(JsonObject message) {
        message.getAsJsonArray("embeds").forEach(e -> {
            if (!e.getAsJsonObject().has("type")) e.getAsJsonObject().addProperty("type", "rich");
        });
    }

    /** ddelete MESSAGE_ID: a moderator deletes a message. */
    public void delete(String messageId) {
        // Only the stored copy goes; no MESSAGE_DELETE event is sent through the gateway as
        // Discord would.
        synchronized (messages) {
            if (messages.remove(messageId) == null) throw new IllegalArgumentException("no message " + messageId);
        }
        print("[Discord] message " + messageId + " deleted");
    }

    /** Keeps the messages in the file across starts, as Discord does: loads them now and saves them at exit. */
    public void keepMessages(File file) throws IOException {
        if (file.exists()) {
            synchronized (messages) {
                parse(Files.readString(file.toPath())).entrySet().forEach(e -> messages.put(e.getKey(), e.getValue().getAsJsonObject()));
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            JsonObject all = new JsonObject();
            synchronized (messages) {
                messages.forEach(all::add);
            }
            try {
                Files.writeString(file.toPath(), all.toString());
            } catch (IOException e) {
                LOG.warn("[Discord stand-in] could not keep the messages: " + e);
            }
        }));
    }

    /** The newest message in the channel whose text or embeds contain the text, or null. */
    public JsonObject find(String channel, String text) {
        synchronized (messages) {
            JsonObject found = null;
            for (JsonObject message : messages.values()) {
                if (message.get("channel_id").getAsString().equals(channelId(channel)) && message.toString().contains(text)) found = message;
            }
            return found;
        }
    }

    // ---- printing ----

    void print(String line) {
        printed.add(line);
        LOG.info(line);
    }

    /** Every line the stand-in printed (what the bots did), for tests. */
    public List<String> getPrinted() {
        return printed;
    }

    void printMessage(String header, JsonObject message) {
        StringBuilder text = new StringBuilder(header).append(' ').append(message.get("content").getAsString());
        for (JsonElement e : message.getAsJsonArray("embeds")) {
            JsonObject embed = e.getAsJsonObject();
            text.append("\n  [embed]");
            for (String key : new String[] {"title", "description"}) {
                if (embed.has(key)) text.append(' ').append(embed.get(key).getAsString()).append(" |");
            }
            if (embed.has("fields")) {
                for (JsonElement f : embed.getAsJsonArray("fields")) {
                    text.append(' ').append(f.getAsJsonObject().get("name").getAsString()).append(": ")
                            .append(f.getAsJsonObject().get("value").getAsString()).append(" |");
                }
            }
            if (embed.has("footer")) text.append(" footer: ").append(embed.getAsJsonObject("footer").get("text").getAsString());
        }
        for (JsonObject component : components(message.getAsJsonArray("components"))) {
            text.append("\n  [").append(component.get("type").getAsInt() == 2 ? "button " : "select ")
                    .append(component.get("custom_id").getAsString()).append("] ");
            if (component.has("label")) text.append(component.get("label").getAsString());
            if (component.has("options")) {
                List<String> values = new ArrayList<>();
                component.getAsJsonArray("options").forEach(o -> values.add(o.getAsJsonObject().get("value").getAsString()));
                text.append(values);
            }
        }
        if ((message.get("flags").getAsInt() & 64) != 0) text.append("\n  (only the asker sees it)");
        print(text.toString());
    }

    /** The buttons and select menus in the action rows of a message or modal. */
    static List<JsonObject> components(JsonArray rows) {
        List<JsonObject> result = new ArrayList<>();
        if (rows == null) return result;
        for (JsonElement row : rows) {
            JsonArray inner = row.getAsJsonObject().getAsJsonArray("components");
            if (inner == null) result.add(row.getAsJsonObject());
            else inner.forEach(c -> result.add(c.getAsJsonObject()));
        }
        return result;
    }

    // ---- what members do (the console verbs) ----

    /** dsay MEMBER CHANNEL TEXT: the member posts a message. */
    public JsonObject say(String memberName, String channel, String text) {
        JsonObject member = memberNamed(memberName);
        JsonObject body = new JsonObject();
        body.addProperty("content", text);
        JsonObject message = message(channelId(channel), member.getAsJsonObject("user"), body);
        printMessage("[Discord #" + channelName(message.get("channel_id").getAsString()) + "] "
                + member.getAsJsonObject("user").get("username").getAsString() + ":", message);
        JsonObject dispatch = message.deepCopy();
        JsonObject partial = member.deepCopy();
        partial.remove("user");
        dispatch.add("member", partial);
        gateway.dispatch("MESSAGE_CREATE", dispatch);
        return message;
    }

    /** dslash MEMBER CHANNEL COMMAND [option=value ...]: the member uses a slash command. */
    public void slash(String memberName, String channel, String name, Map<String, String> options) {
        JsonObject command = commands.get(name);
        JsonObject data = new JsonObject();
        // A command that was never registered still runs here, with a fresh id, though Discord
        // only offers registered commands.
        data.addProperty("id", command != null ? command.get("id").getAsString() : newId());
        data.addProperty("name", name);
        data.addProperty("type", 1);
        JsonArray list = new JsonArray();
        options.forEach((key, value) -> {
            JsonObject option = new JsonObject();
            option.addProperty("name", key);
            // Every option is sent as type 3, a string, whatever the registered command declares,
            // where Discord sends each option with its declared type and value.
            option.addProperty("type", 3);
            option.addProperty("value", value);
            list.add(option);
        });
        data.add("options", list);
        interact(memberName, channelId(channel), 2, data, null, "/" + name + " " + options);
    }

    /** dbutton MEMBER CUSTOM_ID: the member clicks the newest button with that id. */
    public void button(String memberName, String customId) {
        // The newest message with that custom id is used, and nothing checks that the button is
        // enabled, as Discord would.
        JsonObject message = messageWith(customId);
        JsonObject data = new JsonObject();
        data.addProperty("custom_id", customId);
        data.addProperty("component_type", 2);
        interact(memberName, message.get("channel_id").getAsString(), 3, data, message, "clicks " + customId);
    }

    /** dselect MEMBER CUSTOM_ID VALUE...: the member picks in the newest select menu with that id. */
    public void select(String memberName, String customId, List<String> values) {
        JsonObject message = messageWith(customId);
        JsonObject data = new JsonObject();
        data.addProperty("custom_id", customId);
        data.addProperty("component_type", 3);
        JsonArray picked = new JsonArray();
        values.forEach(picked::add);
        data.add("values", picked);
        interact(memberName, message.get("channel_id").getAsString(), 3, data, message, "picks " + values + " in " + customId);
    }

    /** dmodal MEMBER CUSTOM_ID [field=value ...]: the member submits the open modal with that id. */
    public void submit(String memberName, String customId, Map<String, String> values) {
        JsonObject modal;
        synchronized (modals) {
            modal = modals.remove(customId);
        }
        if (modal == null) throw new IllegalArgumentException("no modal " + customId + " is open");
        JsonObject data = new JsonObject();
        data.addProperty("custom_id", customId);
        JsonArray rows = new JsonArray();
        for (JsonObject input : components(modal.getAsJsonArray("components"))) {
            JsonObject field = new JsonObject();
            field.addProperty("type", 4);
            field.addProperty("custom_id", input.get("custom_id").getAsString());
            // A text input with no value given is sent as an empty string, and no required-field
            // or length check is made as on Discord; the modal is removed above, so it can be
            // submitted only once.
            field.addProperty("value", values.getOrDefault(input.get("custom_id").getAsString(), ""));
            JsonArray inner = new JsonArray();
            inner.add(field);
            JsonObject row = new JsonObject();
            row.addProperty("type", 1);
            row.add("components", inner);
            rows.add(row);
        }
        data.add("components", rows);
        interact(memberName, modal.get("channel_id").getAsString(), 5, data, null, "submits " + customId + " " + values);
    }

    private JsonObject messageWith(String customId) {
        synchronized (messages) {
            List<JsonObject> newestFirst = new ArrayList<>(messages.values());
            java.util.Collections.reverse(newestFirst);
            for (JsonObject message : newestFirst) {
                for (JsonObject component : components(message.getAsJsonArray("components"))) {
                    if (component.has("custom_id") && component.get("custom_id").getAsString().equals(customId)) return message;
                }
            }
        }
        throw new IllegalArgumentException("no message has a component " + customId);
    }

    private void interact(String memberName, String channelId, int type, JsonObject data, JsonObject message, String what) {
        JsonObject member = memberNamed(memberName).deepCopy();
        // Every member acts with permissions "8" whatever its roles, and app_permissions is fixed
        // too, where Discord computes both from the roles and the channel.
        member.addProperty("permissions", "8");
        JsonObject interaction = new JsonObject();
        interaction.addProperty("id", newId());
        interaction.addProperty("application_id", bot.get("id").getAsString());
        interaction.addProperty("type", type);
        interaction.add("data", data);
        interaction.addProperty("guild_id", guildId);
        interaction.addProperty("channel_id", channelId);
        // The channel sent along always has position 0 and is a plain text channel.
        interaction.add("channel", channel(channelName(channelId), channelId, 0));
        interaction.add("member", member);
        interaction.addProperty("token", UUID.randomUUID().toString().replace("-", "") + new SecureRandom().nextInt(1000));
        interaction.addProperty("version", 1);
        interaction.addProperty("app_permissions", "8");
        interaction.addProperty("locale", "en-US");
        interaction.addProperty("guild_locale", "en-US");
        interaction.add("entitlements", new JsonArray());
        interaction.addProperty("context", 0);
        JsonObject owners = new JsonObject();
        owners.addProperty("0", guildId);
        interaction.add("authorizing_integration_owners", owners);
        JsonObject guild = new JsonObject();
        guild.addProperty("id", guildId);
        guild.addProperty("locale", "en-US");
        guild.add("features", new JsonArray());
        interaction.add("guild", guild);
        if (message != null) interaction.add("message", message);
        synchronized (interactions) {
            interactions.put(interaction.get("token").getAsString(), interaction);
        }
        print("[Discord #" + channelName(channelId) + "] " + member.getAsJsonObject("user").get("username").getAsString() + " " + what);
        gateway.dispatch("INTERACTION_CREATE", interaction);
    }

    /** Splits "a=1 b=two words" into its options. */
    public static Map<String, String> options(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        if (text == null || text.isBlank()) return result;
        for (String part : text.trim().split("\\s+(?=[\\w-]+=)")) {
            int eq = part.indexOf('=');
            if (eq > 0) result.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return result;
    }

    static JsonObject parse(String json) {
        return json == null || json.isBlank() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
    }
}
