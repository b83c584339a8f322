package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Stand-in for a Bukkit ban list, kept in a file of the server folder as a server keeps it. */
public class BanList {
    public enum Type { NAME, IP }

    private final File file;
    private final YamlConfiguration entries;

    public BanList(File file) {
        this.file = file;
        // Entries are read as YAML, where a server keeps bans in JSON files.
        this.entries = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Returns nothing, where Bukkit's addBan returns the new BanEntry.
     */
    public synchronized void addBan(String target, String reason, Date expires, String source) {
        String key = key(target);
        entries.set(key + ".target", target);
        entries.set(key + ".reason", reason);
        entries.set(key + ".source", source);
        entries.set(key + ".expires", expires == null ? null : expires.getTime());
        save();
    }

    public synchronized boolean isBanned(String target) {
        ConfigurationSection entry = entries.getConfigurationSection(key(target));
        if (entry == null) return false;
        long expires = entry.getLong("expires", 0L);
        if (expires > 0 && expires <= System.currentTimeMillis()) {
            pardon(target);
            return false;
        }
        return true;
    }

    public synchronized String getReason(String target) {
        return entries.getString(key(target) + ".reason");
    }

    public synchronized void pardon(String target) {
        entries.set(key(target), null);
        save();
    }

    private static String key(String target) {
        return target.toLowerCase(Locale.ROOT).replace('.', '_');
    }

    private void save() {
        try {
            entries.save(file);
        } catch (IOException e) {
            Bukkit.getLogger().warning("Could not save " + file + ": " + e.getMessage());
        }
    }
}
