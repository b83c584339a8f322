package org.bukkit.plugin.messaging;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's Messenger: the plug-in channels a plug-in may send on. */
public class Messenger {
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(plugin.getName() + " " + channel);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(plugin.getName() + " " + channel);
    }
}
