/*
 * Tracks whether PvP is blocked in each of the three vanilla dimension types, caching flags from
 * pvpControl.* in the plugin config, with unblocked as the default. Checks take either a World,
 * matched by its environment, or a typed token normalized to overworld, nether or end. setBlocked
 * updates the cached flag and the config and saves only when a value changes; edits made to the
 * config are seen only after reload rereads it.
 */
package com.telnemex.kingdoms.managers;

import com.telnemex.kingdoms.Main;

import java.util.Locale;

import org.bukkit.World;

public class PvpControlManager {
    private final Main plugin;
    /**
     * Volatile so a change made on one thread is seen by checks running on another.
     */
    private volatile boolean overworldBlocked;
    private volatile boolean netherBlocked;
    private volatile boolean endBlocked;

    public PvpControlManager(Main plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        this.overworldBlocked = plugin.getConfig().getBoolean("pvpControl.overworldBlocked", false);
        this.netherBlocked = plugin.getConfig().getBoolean("pvpControl.netherBlocked", false);
        this.endBlocked = plugin.getConfig().getBoolean("pvpControl.endBlocked", false);
    }

    /**
     * Environments other than the three vanilla ones, and a null world, are never blocked.
     */
    public boolean isBlockedIn(World world) {
        if (world == null) {
            return false;
        }
        World.Environment environment = world.getEnvironment();
        if (environment == World.Environment.NORMAL) {
            return overworldBlocked;
        }
        if (environment == World.Environment.NETHER) {
            return netherBlocked;
        }
        if (environment == World.Environment.THE_END) {
            return endBlocked;
        }
        return false;
    }

    /**
     * Tokens that do not normalize return false; since normalizeWorldKey yields only three keys,
     * anything past the nether check is end.
     */
    public boolean isBlocked(String token) {
        String key = normalizeWorldKey(token);
        if (key == null) {
            return false;
        }
        if (key.equals("overworld")) {
            return overworldBlocked;
        }
        if (key.equals("nether")) {
            return netherBlocked;
        }
        return endBlocked;
    }

    /**
     * The return value tells whether the token was recognized, not whether anything changed;
     * setBlocked("mundo", true) blocks the overworld and saves, and repeating it returns true
     * without saving again.
     */
    public boolean setBlocked(String token, boolean blocked) {
        String key = normalizeWorldKey(token);
        if (key == null) {
            return false;
        }
        if (key.equals("overworld")) {
            if (overworldBlocked == blocked) {
                return true;
            }
            overworldBlocked = blocked;
            plugin.getConfig().set("pvpControl.overworldBlocked", blocked);
        } else if (key.equals("nether")) {
            if (netherBlocked == blocked) {
                return true;
            }
            netherBlocked = blocked;
            plugin.getConfig().set("pvpControl.netherBlocked", blocked);
        } else {
            if (endBlocked == blocked) {
                return true;
            }
            endBlocked = blocked;
            plugin.getConfig().set("pvpControl.endBlocked", blocked);
        }
        plugin.saveConfig();
        return true;
    }

    /**
     * Matching is case-insensitive and ignores surrounding spaces: "overworld", "mundo" and
     * "normal" map to overworld, "nether" to nether, and "end", "the_end" and "fim" to end;
     * anything else gives null.
     */
    public String normalizeWorldKey(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }
        String lower = token.trim().toLowerCase(Locale.ROOT);
        if (lower.equals("overworld") || lower.equals("mundo") || lower.equals("normal")) {
            return "overworld";
        }
        if (lower.equals("nether")) {
            return "nether";
        }
        if (lower.equals("end") || lower.equals("the_end") || lower.equals("fim")) {
            return "end";
        }
        return null;
    }
}
