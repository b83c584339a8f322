package org.bukkit.configuration.file;

/** Stand-in for Bukkit's configuration options: whether defaults are copied into the file. */
public class FileConfigurationOptions {
    private final FileConfiguration configuration;

    FileConfigurationOptions(FileConfiguration configuration) {
        this.configuration = configuration;
    }

    public FileConfigurationOptions copyDefaults(boolean value) {
        configuration.setCopyDefaults(value);
        return this;
    }

    public boolean copyDefaults() {
        return configuration.isCopyDefaults();
    }
}
