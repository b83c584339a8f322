package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

/**
 * Module switches from config.yml (modules.NAME); a module without a switch is enabled.
 */
public class ModuleToggleManager {

    private final Main plugin;

    public ModuleToggleManager(Main plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled(String module) {
        return plugin.getConfig().getBoolean("modules." + module, true);
    }
}
