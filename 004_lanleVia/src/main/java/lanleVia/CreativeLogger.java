/*
 * Records creative-mode activity on a Minecraft server and gives moderators a Discord control
 * panel for a player. Entering or leaving creative, taking items from the creative inventory and
 * dropping items while in creative all pass through sendSimpleLog. It appends a timestamped line
 * to a per-player daily file and, when the bot is running, posts the message to the configured
 * channel. The /player command posts an embed with buttons whose ids carry the action and the
 * player name; DiscordHandler reads them back, opens reason modals for ban and survival, and runs
 * each server change on the main thread through the scheduler. The jda field is set only in
 * startBot and stays null without a token, which switches off every Discord step.
 */
package lanleVia;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.callbacks.IReplyCallback;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.interactions.components.text.TextInput;
import net.dv8tion.jda.api.interactions.components.text.TextInputStyle;
import net.dv8tion.jda.api.interactions.modals.Modal;
import net.dv8tion.jda.api.requests.GatewayIntent;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class CreativeLogger extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * Stays null when the token is missing or the build throws, and every Discord path checks it
     * before use.
     */
    private JDA jda;
    /**
     * Names each per-player log file by calendar day, so all lines written on one day share a
     * file.
     */
    private final DateTimeFormatter fileDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Used only for the prefix of file lines; the Discord message is sent without it.
     */
    private final DateTimeFormatter logTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");

    @Override
    public void onEnable() {
        // Writes the bundled config if none exists, so bot-token and channel-id can be read on
        // first start.
        saveDefaultConfig();
        startBot();
        Bukkit.getPluginManager().registerEvents(this, this);
        // The command must be declared in the plugin descriptor, since getCommand looks it up
        // there.
        getCommand("player").setExecutor(this);
    }

    @Override
    public void onDisable() { if (jda != null) jda.shutdownNow(); }

    private void startBot() {
        String token = getConfig().getString("bot-token");
        // Without a token the plugin still writes file logs; only the Discord features stay off.
        if (token == null || token.isEmpty()) return;
        try {
            // build() connects in the background, so channel lookups can find nothing until login
            // has finished.
            jda = JDABuilder.createDefault(token)
                    .enableIntents(GatewayIntent.GUILD_MESSAGES)
                    .addEventListeners(new DiscordHandler())
                    .build();
        } catch (Exception e) { getLogger().severe("Ошибка бота: " + e.getMessage()); }
    }

    private void sendSimpleLog(Player player, String message) {
        String plain = "[" + LocalDateTime.now().format(logTimeFormatter) + "] " + message;
        // The file is written before the bot check, so logging to disk works even when Discord is
        // off.
        saveToFile(player.getName(), plain);
        if (jda == null) return;
        // If the id matches no channel the bot can see, the lookup gives null and the message
        // exists only in the file.
        TextChannel channel = jda.getTextChannelById(getConfig().getString("channel-id", ""));
        if (channel != null) channel.sendMessage(message).queue();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true tells Bukkit the command was handled, so it doesn't also print the
        // descriptor's usage text.
        if (args.length != 1) { sender.sendMessage("§cИспользование: /player <ник>"); return true; }
        // Only online players are found, and the panel is built from target's full name rather
        // than the typed argument.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) { sender.sendMessage("§cИгрок не найден."); return true; }
        sendAdminPanel(target);
        sender.sendMessage("§aПанель управления для " + target.getName() + " отправлена в Discord.");
        return true;
    }

    private void sendAdminPanel(Player player) {
        if (jda == null) return;
        TextChannel channel = jda.getTextChannelById(getConfig().getString("channel-id", ""));
        if (channel == null) return;

        EmbedBuilder embed = new EmbedBuilder()
                .setTitle("⚡ Режим")
                .setDescription("Управление игроком **" + player.getName() + "**")
                .setColor(Color.WHITE)
                .setThumbnail("https://minotar.net/avatar/" + player.getName() + "/64.png")
                .setFooter("Игрок: " + player.getName())
                .setTimestamp(LocalDateTime.now());

        // Each button id is "action:name", for example "kick:Steve", which onButtonInteraction
        // splits on the colon to recover both parts.
        channel.sendMessageEmbeds(embed.build())
                .addActionRow(
                        Button.primary("survival_modal:" + player.getName(), "в Выживание"),
                        Button.danger("kick:" + player.getName(), "Кик"),
                        Button.danger("ban_modal:" + player.getName(), "Бан"),
                        Button.success("pardon:" + player.getName(), "Разбан")
                ).queue();
    }

    /**
     * MONITOR with ignoreCancelled logs only mode changes that actually go through, after other
     * plugins have decided.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGM(PlayerGameModeChangeEvent event) {
        // Only a change into or out of creative is logged; the player still has the old mode here.
        if (event.getNewGameMode() != GameMode.CREATIVE && event.getPlayer().getGameMode() != GameMode.CREATIVE) return;
        // Passing the filter, a change whose new mode isn't creative must be a change out of
        // creative.
        String action = event.getNewGameMode() == GameMode.CREATIVE ? "ВКЛЮЧИЛ" : "ВЫКЛЮЧИЛ";
        sendSimpleLog(event.getPlayer(), "**" + event.getPlayer().getName() + "** " + action + " Креатив");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInv(InventoryCreativeEvent event) {
        ItemStack item = event.getCursor();
        // Clicks that leave the cursor empty or holding air produce no log line.
        if (item != null && !item.getType().isAir()) {
            sendSimpleLog((Player) event.getWhoClicked(), "📦 **" + event.getWhoClicked().getName() + "** взял: `" + item.getType().name() + " x" + item.getAmount() + "`");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDrop(PlayerDropItemEvent event) {
        // Drops in other game modes are ignored; only items that may have come from the creative
        // menu matter.
        if (event.getPlayer().getGameMode() == GameMode.CREATIVE) {
            ItemStack item = event.getItemDrop().getItemStack();
            sendSimpleLog(event.getPlayer(), "🗑️ **" + event.getPlayer().getName() + "** выбросил: `" + item.getType().name() + " x" + item.getAmount() + "`");
        }
    }

    /**
     * Its callbacks run on JDA threads, so changes to players and bans are handed to the Bukkit
     * scheduler.
     */
    private class DiscordHandler extends ListenerAdapter {
        // The panel's actions are for members who may ban on Discord; others are refused.
        private boolean denied(IReplyCallback event) {
            // A null member means the interaction didn't come from a guild, and it is refused as
            // well.
            if (event.getMember() != null && event.getMember().hasPermission(Permission.BAN_MEMBERS)) return false;
            event.reply("Нет прав.").setEphemeral(true).queue();
            return true;
        }

        @Override
        public void onButtonInteraction(ButtonInteractionEvent event) {
            if (denied(event)) return;
            // For example "ban_modal:Steve" gives action ban_modal and target Steve.
            String[] data = event.getComponentId().split(":");
            String action = data[0];
            String targetName = data[1];

            // Ban and survival need a reason, so the button is answered with a modal whose id
            // carries the target under a new prefix.
            if (action.equals("ban_modal")) {
                TextInput res = TextInput.create("res", "Причина бана", TextInputStyle.SHORT).setRequired(true).build();
                event.replyModal(Modal.create("m_ban:" + targetName, "Бан: " + targetName).addActionRow(res).build()).queue();
            } else if (action.equals("survival_modal")) {
                TextInput res = TextInput.create("res", "Причина перевода", TextInputStyle.SHORT).setRequired(true).build();
                event.replyModal(Modal.create("m_surv:" + targetName, "В выживание: " + targetName).addActionRow(res).build()).queue();
            } else {
                // Kick and pardon act at once; the lambda runs on the main thread on a later tick.
                Bukkit.getScheduler().runTask(CreativeLogger.this, () -> {
                    Player t = Bukkit.getPlayer(targetName);
                    // Pardon works by name, so the player need not be online; a kick of an offline
                    // player falls through to the offline reply.
                    if (action.equals("kick") && t != null) { t.kickPlayer("§cКикнут через Discord."); event.reply("Кикнут.").queue(); }
                    else if (action.equals("pardon")) { Bukkit.getBanList(BanList.Type.NAME).pardon(targetName); event.reply("Разбанен.").queue(); }
                    else event.reply("Игрок оффлайн.").setEphemeral(true).queue();
                });
            }
        }

        @Override
        public void onModalInteraction(ModalInteractionEvent event) {
            if (denied(event)) return;
            // Modal ids are "m_ban:name" or "m_surv:name", and "res" is the required reason field.
            String[] data = event.getModalId().split(":");
            String target = data[1];
            // The reason is read here, on the JDA thread, before the task is scheduled.
            String reason = event.getValue("res").getAsString();
            Bukkit.getScheduler().runTask(CreativeLogger.this, () -> {
                Player p = Bukkit.getPlayer(target);
                // Any id that doesn't start with m_ban is handled as a survival request.
                if (event.getModalId().startsWith("m_ban")) {
                    // A null expiry makes the ban permanent, and it is recorded whether or not the
                    // player is online.
                    Bukkit.getBanList(BanList.Type.NAME).addBan(target, "§cБан: " + reason, null, "Admin");
                    // An online player is also kicked, since a ban alone doesn't remove someone
                    // already connected.
                    if (p != null) p.kickPlayer("§cБан: " + reason);
                    event.reply("Забанен: " + reason).queue();
                } else if (p != null) {
                    p.setGameMode(GameMode.SURVIVAL);
                    p.sendMessage("§cВы переведены в выживание. Причина: " + reason);
                    event.reply("Режим сменен: " + reason).queue();
                } else event.reply("Оффлайн.").setEphemeral(true).queue();
            });
        }
    }

    private void saveToFile(String name, String text) {
        // File writes run off the main thread so disk access doesn't stall the server tick.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            // Each player gets their own folder under logs, named after the player.
            File folder = new File(getDataFolder(), "logs/" + name);
            if (!folder.exists()) folder.mkdirs();
            // Opening in append mode adds each line to the day's file instead of replacing it; a
            // failed write produces no message.
            try (FileWriter fw = new FileWriter(new File(folder, LocalDateTime.now().format(fileDateFormatter) + ".log"), true);
                 PrintWriter pw = new PrintWriter(fw)) { pw.println(text); } catch (IOException ignored) {}
        });
    }
}
