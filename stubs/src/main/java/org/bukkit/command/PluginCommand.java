package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Stand-in for a command declared in plugin.yml: runs its executor, shows usage on false. */
public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner, Map<?, ?> declaration) {
        super(name);
        this.owner = owner;
        if (declaration != null) {
            if (declaration.get("usage") != null) usageMessage = String.valueOf(declaration.get("usage"));
            if (declaration.get("permission") != null) permission = String.valueOf(declaration.get("permission"));
            Object alias = declaration.get("aliases");
            if (alias instanceof List<?> list) list.forEach(a -> aliases.add(String.valueOf(a)));
            else if (alias != null) aliases.add(String.valueOf(alias));
        }
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException for a disabled plugin, while this stub messages the
        // sender and returns false.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
            return false;
        }
        if (permission != null && !permission.isEmpty() && !sender.hasPermission(permission)) {
            sender.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        CommandExecutor target = executor != null ? executor
                : owner instanceof CommandExecutor ownerExecutor ? ownerExecutor : null;
        // Unlike Bukkit, an exception thrown by the executor is not wrapped in a CommandException.
        boolean success = target != null && target.onCommand(sender, this, label, args);
        if (!success && !usageMessage.isEmpty()) {
            for (String line : usageMessage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter target = completer != null ? completer
                : executor instanceof TabCompleter t ? t
                : owner instanceof TabCompleter t ? t : null;
        List<String> result = target == null ? null : target.onTabComplete(sender, this, alias, args);
        if (result != null) return result;
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        List<String> names = new ArrayList<>();
        // Unlike Bukkit, this fallback neither skips players the sending player cannot see nor
        // sorts the names.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(last)) names.add(player.getName());
        }
        return names;
    }
}
