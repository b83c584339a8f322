package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's MetadataValue: a value set on an entity by a plug-in. */
public class MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public MetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    public boolean asBoolean() {
        return value instanceof Boolean b ? b : value != null && Boolean.parseBoolean(value.toString());
    }

    public Plugin getOwningPlugin() {
        return owningPlugin;
    }
}
