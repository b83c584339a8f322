package org.bukkit;

/** Stand-in for Bukkit's Material: the item types a run or the code names. */
public enum Material {
    AIR, DIRT, TNT, DIAMOND, PAPER, TRIPWIRE_HOOK, BARRIER, GRAY_STAINED_GLASS_PANE;

    public boolean isAir() {
        return this == AIR;
    }

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(java.util.Locale.ROOT).replace("MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
