package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/** Stand-in for Bukkit's FileConfiguration: a root section with defaults that loads and saves. */
public abstract class FileConfiguration extends ConfigurationSection {

    public FileConfigurationOptions options() {
        return new FileConfigurationOptions(this);
    }

    void setCopyDefaults(boolean value) {
        copyDefaults = value;
    }

    boolean isCopyDefaults() {
        return copyDefaults;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new YamlConfiguration();
        defaults.set(path, value);
    }

    public void setDefaults(ConfigurationSection defaults) {
        // Null is accepted here, whereas Bukkit rejects null defaults with
        // IllegalArgumentException.
        this.defaults = defaults;
    }

    public abstract String saveToString();

    /**
     * Unlike Bukkit, which throws the checked InvalidConfigurationException for malformed text,
     * this stub declares no checked exception.
     */
    public abstract void loadFromString(String contents);

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) > 0; ) text.append(buffer, 0, n);
        loadFromString(text.toString());
    }

    protected void loadMap(Map<?, ?> values) {
        fill(values);
    }
}
