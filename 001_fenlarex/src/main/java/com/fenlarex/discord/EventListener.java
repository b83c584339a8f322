/*
 * Receives Discord events through JDA and routes each one. Plain messages are sorted by channel
 * and prefix into four paths: server console commands, staff chat relay, prefix commands, or chat
 * sync. Slash commands are switched by name. The slash and prefix forms of link, unlink, status
 * and help do the same work; the slash form replies to the interaction and the prefix form posts
 * to the channel. Linking only issues a code through the link manager and shows it to the online
 * player. Console commands pass a role check and a blacklist, then run on the server thread
 * through the scheduler.
 */
package com.fenlarex.discord;

import com.fenlarex.MCDC;
import com.fenlarex.config.ConfigManager;

import java.util.List;

import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.emoji.Emoji;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * EventListener: Handles incoming Discord events.
 * This class acts as a central router for all incoming bot interactions.
 */
public class EventListener extends ListenerAdapter {

    /**
     * Source of the database, link and Discord managers, which are fetched from it on every call
     * rather than stored here.
     */
    private final MCDC plugin;
    /**
     * Taken once in the constructor; settings are still read through its getters on each event.
     */
    private final ConfigManager config;

    public EventListener(MCDC plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
    }

    // =========================================================================
    // MESSAGE EVENTS
    // Fired when a message is sent in a Discord channel the bot has access to.
    // =========================================================================
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Ignore bots
        if (event.getAuthor().isBot()) return;

        Message message = event.getMessage();
        String content = message.getContentRaw();

        // Raw content is empty for a message with only attachments or embeds, so such messages are
        // dropped before any routing.
        if (content.isEmpty()) return;

        // Handle Console Channel
        if (event.getChannel().getIdLong() == config.getConsoleChannelId()) {
            // The console channel is checked first, so every message there is treated as a server
            // command, even one that starts with the command prefix.
            handleConsoleMessage(event, content);
            return;
        }

        // Handle Staff Chat Channel
        if (config.isStaffChatEnabled() && event.getChannel().getIdLong() == config.getStaffChannelId()) {
            // When staff chat is disabled, a message in the staff channel falls through to the
            // prefix and chat-sync checks below.
            handleStaffChatMessage(event, content);
            return;
        }

        // Handle prefixed commands (players, link, etc.)
        if (content.startsWith(config.getCommandPrefix())) {
            // The prefix is tested before the chat channel, so a prefixed message in the chat
            // channel runs as a command and is not relayed to the game.
            handlePrefixCommand(event, content);
            return;
        }

        // Handle Chat Sync
        if (event.getChannel().getIdLong() == config.getChatChannelId()) {
            // Only unprefixed messages reach this point; whether chat sync is enabled is checked
            // inside handleChatMessage.
            handleChatMessage(event, content);
        }
    }

    // =========================================================================
    // COMMAND EVENTS
    // Fired when a user types a /slash command (e.g. /players, /status).
    // Purpose: Route and handle internal bot commands.
    // =========================================================================
    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Unlike prefix commands, which are dropped silently when disabled, slash commands get an
        // ephemeral reply that only the invoker can see.
        if (!config.isDiscordCommandsEnabled()) {
            event.reply(":x: Discord commands are disabled.").setEphemeral(true).queue();
            return;
        }

        String command = event.getName();

        switch (command) {
            case "players":
                // Slash commands have no "online" alias; only the prefix router maps that word to
                // the player list.
                event.reply(plugin.getDiscordManager().getOnlinePlayersList()).queue();
                break;
            case "status":
                handleStatusInteraction(event);
                break;
            case "link":
                // Reads the "username" option as plain text and passes it to the same
                // online-player lookup that the prefix form uses.
                String username = event.getOption("username").getAsString();
                handleLinkInteraction(event, username);
                break;
            case "unlink":
                handleUnlinkInteraction(event);
                break;
            case "help":
                handleHelpInteraction(event);
                break;
            default:
                event.reply(":x: Unknown command: " + command).setEphemeral(true).queue();
        }
    }

    // =========================================================================
    // HELPER METHODS FOR PREFIX COMMANDS
    // =========================================================================
    private void handlePrefixCommand(MessageReceivedEvent event, String content) {
        // Returns without any reply, so users see no feedback while commands are turned off.
        if (!config.isDiscordCommandsEnabled()) return;

        String[] parts = content.split(" ", 2);
        // The prefix is cut off the first word, which is then lower-cased: with prefix "!", "!LINK
        // Steve" gives command "link" and args "Steve".
        String command = parts[0].substring(config.getCommandPrefix().length()).toLowerCase();
        // The limit of 2 keeps everything after the first space as one args string, spaces
        // included; only link uses it.
        String args = parts.length > 1 ? parts[1] : "";

        switch (command) {
            case "players":
            case "online":
                handlePlayersCommand(event);
                break;
            case "link":
                handleLinkCommand(event, args);
                break;
            case "unlink":
                handleUnlinkCommand(event);
                break;
            case "status":
                handleStatusCommand(event);
                break;
            case "help":
                handleHelpCommand(event);
                break;
            default:
                // The reply echoes the lower-cased name without the prefix, for example "foo" for
                // "!Foo".
                event.getChannel().sendMessage(":x: Unknown command: " + command).queue();
        }
    }

    private void handleLinkInteraction(SlashCommandInteractionEvent event, String username) {
        if (!config.isPlayerLinkingEnabled()) {
            event.reply(":x: Player linking is disabled").setEphemeral(true).queue();
            return;
        }

        // Only an online player is found; that is why the error says the player must be online to
        // link.
        Player player = Bukkit.getPlayer(username);
        if (player == null) {
            event.reply(":x: Player **" + username + "** is not online! You must be online to link your account.").setEphemeral(true).queue();
            return;
        }

        try {
            // Check if account is already linked
            if (plugin.getDatabaseManager().getLinkedDiscordId(player.getUniqueId().toString()) != null) {
                event.reply(":x: This Minecraft account is already linked to a Discord account.").setEphemeral(true).queue();
                return;
            }
            
            // This check is keyed by the Discord user id of the person who ran the command, not by
            // the player named in the command.
            if (plugin.getDatabaseManager().getLinkedMinecraftUUID(event.getUser().getIdLong()) != null) {
                event.reply(":x: Your Discord account is already linked to a Minecraft account.").setEphemeral(true).queue();
                return;
            }

            // Generate link code
            String code = plugin.getLinkManager().generateCode(event.getUser().getIdLong(), player.getUniqueId());

            // Send message to player
            player.sendMessage(ChatColor.BLUE + "========================================");
            // The player sees the requesting Discord user's name next to the code and is told to
            // confirm it with /mcdc link in game.
            player.sendMessage(ChatColor.YELLOW + "Discord Link Request from " + ChatColor.WHITE + event.getUser().getName());
            player.sendMessage(ChatColor.YELLOW + "Your linking code is: " + ChatColor.AQUA + ChatColor.BOLD + code);
            player.sendMessage(ChatColor.YELLOW + "Type " + ChatColor.GREEN + "/mcdc link " + code + ChatColor.YELLOW + " to confirm.");
            player.sendMessage(ChatColor.BLUE + "========================================");

            // Unlike the error replies, this confirmation is not ephemeral, and it repeats the
            // code.
            event.reply(":white_check_mark: A linking code has been sent to **" + player.getName() + "** in-game. Please type `/mcdc link " + code + "` on the server.").queue();

        } catch (Exception e) {
            // Any exception from the database lookups or from code generation ends up here; it is
            // logged with a stack trace, and the user gets a generic ephemeral error.
            plugin.getLogger().warning("Error handling link interaction!");
            e.printStackTrace();
            event.reply(":x: An error occurred while processing your request.").setEphemeral(true).queue();
        }
    }

    private void handleUnlinkInteraction(SlashCommandInteractionEvent event) {
        try {
            long discordId = event.getUser().getIdLong();
            String minecraftUUID = plugin.getDatabaseManager().getLinkedMinecraftUUID(discordId);

            if (minecraftUUID == null) {
                event.reply(":x: Your Discord account is not linked").setEphemeral(true).queue();
                return;
            }

            // The row is removed by the Minecraft UUID found for this Discord user, not by the
            // Discord id.
            plugin.getDatabaseManager().unlinkPlayer(minecraftUUID);
            event.reply(":white_check_mark: Your accounts have been unlinked").queue();

        } catch (Exception e) {
            // Logged without the exception or its stack trace, so the cause does not show in the
            // server log.
            plugin.getLogger().warning("Error handling unlink interaction!");
            event.reply(":x: An error occurred").setEphemeral(true).queue();
        }
    }

    private void handleStatusInteraction(SlashCommandInteractionEvent event) {
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        int maxPlayers = Bukkit.getMaxPlayers();
        String motd = Bukkit.getServer().getMotd();

        // With 3 players online out of 20, the line reads "Players: 3/20"; the MOTD is inserted as
        // the server returns it.
        String status = String.format(
            "```\n=== Server Status ===\n" +
            "Players: %d/%d\n" +
            "MOTD: %s\n" +
            "```",
            onlinePlayers, maxPlayers, motd
        );
        event.reply(status).queue();
    }

    private void handleHelpInteraction(SlashCommandInteractionEvent event) {
        // Fixed text listing the slash forms, unlike the prefix help, which builds its lines from
        // the configured prefix.
        String help = "```\n" +
                "=== MCDC Commands ===\n" +
                "/players - Show online players\n" +
                "/status - Show server status\n" +
                "/link <username> - Link Discord to Minecraft account\n" +
                "/unlink - Unlink your accounts\n" +
                "/help - Show this message\n" +
                "```";
        event.reply(help).queue();
    }

    private void handlePlayersCommand(MessageReceivedEvent event) {
        // Formatting of the list is left to the Discord manager, just as in the slash "players"
        // case.
        String playersList = plugin.getDiscordManager().getOnlinePlayersList();
        event.getChannel().sendMessage(playersList).queue();
    }

    private void handleLinkCommand(MessageReceivedEvent event, String args) {
        if (!config.isPlayerLinkingEnabled()) {
            event.getChannel().sendMessage(":x: Player linking is disabled").queue();
            return;
        }

        // Args are also empty for "!link " with a trailing space, because the split yields an
        // empty second part.
        if (args.isEmpty()) {
            event.getChannel().sendMessage(":x: Usage: " + config.getCommandPrefix() + "link <minecraft_username>").queue();
            return;
        }

        // Only outer spaces are trimmed, so a value with an inner space stays one string and
        // matches no player.
        String username = args.trim();
        Player player = Bukkit.getPlayer(username);
        if (player == null) {
            event.getChannel().sendMessage(":x: Player **" + username + "** is not online! You must be online to link your account.").queue();
            return;
        }

        try {
            // Check if account is already linked
            if (plugin.getDatabaseManager().getLinkedDiscordId(player.getUniqueId().toString()) != null) {
                event.getChannel().sendMessage(":x: This Minecraft account is already linked to a Discord account.").queue();
                return;
            }
            
            if (plugin.getDatabaseManager().getLinkedMinecraftUUID(event.getAuthor().getIdLong()) != null) {
                event.getChannel().sendMessage(":x: Your Discord account is already linked to a Minecraft account.").queue();
                return;
            }

            // Generate link code
            String code = plugin.getLinkManager().generateCode(event.getAuthor().getIdLong(), player.getUniqueId());

            // Send message to player
            player.sendMessage(ChatColor.BLUE + "========================================");
            player.sendMessage(ChatColor.YELLOW + "Discord Link Request from " + ChatColor.WHITE + event.getAuthor().getName());
            player.sendMessage(ChatColor.YELLOW + "Your linking code is: " + ChatColor.AQUA + ChatColor.BOLD + code);
            player.sendMessage(ChatColor.YELLOW + "Type " + ChatColor.GREEN + "/mcdc link " + code + ChatColor.YELLOW + " to confirm.");
            player.sendMessage(ChatColor.BLUE + "========================================");

            // Posted to the channel, so everyone who can read it sees the code.
            event.getChannel().sendMessage(":white_check_mark: A linking code has been sent to **" + player.getName() + "** in-game. Please type `/mcdc link " + code + "` on the server.").queue();

        } catch (Exception e) {
            plugin.getLogger().warning("Error handling link command!");
            e.printStackTrace();
            event.getChannel().sendMessage(":x: An error occurred while processing your request.").queue();
        }
    }

    /**
     * Prefix counterpart of handleUnlinkInteraction, keyed by the message author's Discord id.
     */
    private void handleUnlinkCommand(MessageReceivedEvent event) {
        try {
            long discordId = event.getAuthor().getIdLong();
            String minecraftUUID = plugin.getDatabaseManager().getLinkedMinecraftUUID(discordId);

            if (minecraftUUID == null) {
                event.getChannel().sendMessage(":x: Your Discord account is not linked").queue();
                return;
            }

            plugin.getDatabaseManager().unlinkPlayer(minecraftUUID);
            event.getChannel().sendMessage(":white_check_mark: Your accounts have been unlinked").queue();

        } catch (Exception e) {
            plugin.getLogger().warning("Error handling unlink command!");
            event.getChannel().sendMessage(":x: An error occurred").queue();
        }
    }

    private void handleStatusCommand(MessageReceivedEvent event) {
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        int maxPlayers = Bukkit.getMaxPlayers();
        String motd = Bukkit.getServer().getMotd();

        // Same text as the slash status reply, sent as a channel message.
        String status = String.format(
            "```\n=== Server Status ===\n" +
            "Players: %d/%d\n" +
            "MOTD: %s\n" +
            "```",
            onlinePlayers, maxPlayers, motd
        );
        event.getChannel().sendMessage(status).queue();
    }

    private void handleHelpCommand(MessageReceivedEvent event) {
        // Each line is built with the configured prefix; with "!" the first entry reads "!players
        // - Show online players".
        String help = "```\n" +
                "=== MCDC Commands ===\n" +
                config.getCommandPrefix() + "players - Show online players\n" +
                config.getCommandPrefix() + "status - Show server status\n" +
                config.getCommandPrefix() + "link <username> - Link Discord to Minecraft account\n" +
                config.getCommandPrefix() + "unlink - Unlink your accounts\n" +
                config.getCommandPrefix() + "help - Show this message\n" +
                "```";
        event.getChannel().sendMessage(help).queue();
    }

    private void handleStaffChatMessage(MessageReceivedEvent event, String content) {
        try {
            String discordName = event.getAuthor().getName();
            // {player} is replaced before {message}, and both are filled into the configured staff
            // template.
            String staffFormat = config.getStaffChatFormat()
                    .replace("{player}", discordName)
                    .replace("{message}", content);
            
            // Colour translation runs after substitution, so & codes typed in the Discord text are
            // translated as well.
            String formattedMessage = ChatColor.translateAlternateColorCodes('&', staffFormat);

            // Broadcast to staff members
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Only online players with the mcdc.staff permission receive the message; the
                // console copy below is sent either way.
                if (player.hasPermission("mcdc.staff")) {
                    player.sendMessage(formattedMessage);
                }
            }
            
            // Also log to console for record
            Bukkit.getConsoleSender().sendMessage(formattedMessage);

        } catch (Exception e) {
            plugin.getLogger().warning("Error handling Discord staff chat message!");
        }
    }

    private void handleChatMessage(MessageReceivedEvent event, String content) {
        // With chat sync off, messages in the chat channel are dropped without any reply.
        if (!config.isChatSyncEnabled()) return;

        try {
            // Format Minecraft message
            String discordName = event.getAuthor().getName();
            // RESET comes before ": ", so the message text carries no colour; the Discord text
            // itself is not colour-translated.
            String minecraftMessage = ChatColor.BLUE + "[Discord] " + 
                    ChatColor.YELLOW + discordName + 
                    ChatColor.RESET + ": " + content;

            // Broadcast to all players
            Bukkit.broadcastMessage(minecraftMessage);

            // Save to database
            plugin.getDatabaseManager().saveChatMessage("DISCORD", discordName, content);

        } catch (Exception e) {
            // The broadcast runs before the database save, so a save failure still leaves the
            // message shown in game and only logs a warning.
            plugin.getLogger().warning("Error handling Discord chat message!");
            e.printStackTrace();
        }
    }

    private void handleConsoleMessage(MessageReceivedEvent event, String content) {
        // Without this flag, console-channel messages are ignored silently.
        if (!config.isDiscordCommandsEnabled()) return;

        // Check permissions
        boolean allowed = false;
        List<Long> allowedRoles = config.getAllowedRoleIds();

        // getMember is null outside a guild, for example in a direct message, so allowed stays
        // false there.
        if (event.getMember() != null) {
            for (Role role : event.getMember().getRoles()) {
                // One matching role is enough; the loop stops at the first match.
                if (allowedRoles.contains(role.getIdLong())) {
                    allowed = true;
                    break;
                }
            }
        }

        // Owner always has permission
        if (event.getMember() != null && event.getMember().isOwner()) {
            // The guild owner is allowed whatever roles they hold.
            allowed = true;
        }

        if (!allowed) {
            event.getChannel().sendMessage(":x: You do not have permission to run server commands.").queue();
            return;
        }

        // Execute command
        String command = content.startsWith("/") ? content.substring(1) : content;
        
        // Check blacklist; a namespaced form such as minecraft:stop is checked by its name
        String baseCommand = command.split(" ")[0].toLowerCase();
        // indexOf returns -1 when there is no colon, so "say" keeps index 0 and stays whole;
        // "minecraft:stop" cuts after index 9 and gives "stop".
        baseCommand = baseCommand.substring(baseCommand.indexOf(':') + 1);
        // The command name was lower-cased above, so blacklist entries only match if they are
        // stored in lower case.
        if (config.getCommandBlacklist().contains(baseCommand)) {
            event.getChannel().sendMessage(":x: Command `" + baseCommand + "` is blacklisted.").queue();
            return;
        }

        // JDA delivers events on its own threads, and Bukkit commands must run on the main server
        // thread, so dispatch is queued for the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                plugin.getLogger().info("[Discord-Console] " + event.getAuthor().getName() + " executed: /" + command);
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                // The ✅ reaction is added once dispatchCommand returns without throwing.
                event.getMessage().addReaction(Emoji.fromUnicode("✅")).queue();
            } catch (Exception e) {
                // An exception thrown during dispatch is reported back to the Discord channel with
                // its message.
                event.getChannel().sendMessage(":x: Error executing command: " + e.getMessage()).queue();
            }
        });
    }
}
