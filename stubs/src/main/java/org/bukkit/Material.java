package org.bukkit;

/** Stand-in for Bukkit's Material: the item types a run or the code names. */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_LOG, OAK_PLANKS, GLASS,
    SAND, GRAVEL, TNT, BEDROCK, DIAMOND, DIAMOND_BLOCK, DIAMOND_SWORD, IRON_INGOT, GOLD_INGOT,
    EMERALD, PAPER, BOOK, TRIPWIRE_HOOK, CHEST, BARRIER, CLOCK, COMPASS, APPLE, BREAD, TORCH,
    LAVA_BUCKET, WATER_BUCKET, ARROW, BOW, IRON_SWORD, NETHERITE_SWORD, ELYTRA,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE, NAME_TAG, NETHER_STAR, GOLD_NUGGET, IRON_NUGGET, COPPER_INGOT;

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(java.util.Locale.ROOT).replace("MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
