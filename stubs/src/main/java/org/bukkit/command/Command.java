package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Bukkit's Command: a name, aliases, usage and permission. */
public abstract class Command {
    private final String name;
    protected String usageMessage;
    protected List<String> aliases = new ArrayList<>();
    protected String permission;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /**
     * Abstract here, while Bukkit's version defaults to matching online player names.
     */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
