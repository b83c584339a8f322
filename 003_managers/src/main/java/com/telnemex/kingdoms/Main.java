/*
 * Builds every manager in onEnable, each with a reference back to this plug-in, and hands them out
 * through the getters. It then registers the menu-item and key-timer managers as listeners and
 * starts the key timer. tr turns keys from the messages section into colored text for them. The
 * Bedrock forms manager exists only while Floodgate is enabled, so its getter can return null. On
 * shutdown the key timer stops and player PvP settings are saved.
 */
package com.telnemex.kingdoms;

import com.telnemex.kingdoms.managers.BedrockFormsManager;
import com.telnemex.kingdoms.managers.CargoManager;
import com.telnemex.kingdoms.managers.CrateManager;
import com.telnemex.kingdoms.managers.JavaModBridgeManager;
import com.telnemex.kingdoms.managers.KeyTimerManager;
import com.telnemex.kingdoms.managers.MenuItemManager;
import com.telnemex.kingdoms.managers.ModuleToggleManager;
import com.telnemex.kingdoms.managers.PlayerPreferenceManager;
import com.telnemex.kingdoms.managers.PlayerPvpManager;
import com.telnemex.kingdoms.managers.PvpControlManager;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Kingdoms plug-in: creates the managers and keeps them for the rest of the plug-in, and
 * translates messages from the messages section of config.yml.
 */
public class Main extends JavaPlugin {

    /**
     * Each manager is assigned once in onEnable. Before that, or after an onEnable that threw
     * partway, the later fields are still null.
     */
    private ModuleToggleManager moduleToggleManager;
    private CrateManager crateManager;
    private CargoManager cargoManager;
    private JavaModBridgeManager javaModBridgeManager;
    private BedrockFormsManager bedrockFormsManager;
    private MenuItemManager menuItemManager;
    private KeyTimerManager keyTimerManager;
    private PlayerPreferenceManager playerPreferenceManager;
    private PlayerPvpManager playerPvpManager;
    private PvpControlManager pvpControlManager;

    @Override
    public void onEnable() {
        // Runs first so config.yml exists in the data folder, defaults included, before any
        // manager reads getConfig.
        saveDefaultConfig();
        moduleToggleManager = new ModuleToggleManager(this);
        crateManager = new CrateManager(this);
        cargoManager = new CargoManager(this);
        javaModBridgeManager = new JavaModBridgeManager(this);
        // Null when Floodgate is not enabled, so code using getBedrockFormsManager must check for
        // null before sending forms.
        bedrockFormsManager = getServer().getPluginManager().isPluginEnabled("floodgate") ? new BedrockFormsManager(this) : null;
        menuItemManager = new MenuItemManager(this);
        keyTimerManager = new KeyTimerManager(this);
        playerPreferenceManager = new PlayerPreferenceManager(this);
        playerPvpManager = new PlayerPvpManager(this);
        pvpControlManager = new PvpControlManager(this);

        getServer().getPluginManager().registerEvents(menuItemManager, this);
        getServer().getPluginManager().registerEvents(keyTimerManager, this);
        keyTimerManager.start();
        // Gives the menu items to players already online when the plug-in enables, as no join
        // event fires for them.
        menuItemManager.refreshOnlinePlayers();
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that threw before these fields were assigned.
        if (keyTimerManager != null) keyTimerManager.stop();
        if (playerPvpManager != null) playerPvpManager.saveIfNeeded();
    }

    /**
     * The translation of the key (messages.KEY in config.yml) with {name} placeholders, given as
     * name/value pairs, filled in and color codes applied; the key itself when there is none.
     */
    public String tr(String key, String... placeholders) {
        // Example: with messages.hi set to "&aHi {who}", tr("hi", "who", "X") yields "&aHi X", and
        // &a then becomes the section-sign color code.
        String text = getConfig().getString("messages." + key);
        if (text == null) return key;
        // Reads name/value pairs two at a time. An odd trailing name has no value and is skipped
        // by the i + 1 bound, and a null array adds nothing.
        for (int i = 0; placeholders != null && i + 1 < placeholders.length; i += 2) {
            // Every occurrence of the placeholder is replaced, and a null value becomes the empty
            // string.
            text = text.replace("{" + placeholders[i] + "}", placeholders[i + 1] == null ? "" : placeholders[i + 1]);
        }
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public ModuleToggleManager getModuleToggleManager() {
        return moduleToggleManager;
    }

    public CrateManager getCrateManager() {
        return crateManager;
    }

    public CargoManager getCargoManager() {
        return cargoManager;
    }

    public JavaModBridgeManager getJavaModBridgeManager() {
        return javaModBridgeManager;
    }

    public BedrockFormsManager getBedrockFormsManager() {
        return bedrockFormsManager;
    }

    public MenuItemManager getMenuItemManager() {
        return menuItemManager;
    }

    public KeyTimerManager getKeyTimerManager() {
        return keyTimerManager;
    }

    public PlayerPreferenceManager getPlayerPreferenceManager() {
        return playerPreferenceManager;
    }

    public PlayerPvpManager getPlayerPvpManager() {
        return playerPvpManager;
    }

    public PvpControlManager getPvpControlManager() {
        return pvpControlManager;
    }
}
