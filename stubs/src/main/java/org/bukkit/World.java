package org.bukkit;

/** Stand-in for a Bukkit world: a name and an environment. */
public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final Environment environment;

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /** Drops the item at the place, as an item entity lying on the ground. */
    public org.bukkit.entity.Item dropItemNaturally(Location location, org.bukkit.inventory.ItemStack item) {
        Bukkit.getLogger().info("[" + item + " dropped at " + location + "]");
        return new org.bukkit.entity.Item(item, location);
    }

    public Location getSpawnLocation() {
        return new Location(this, 0, 64, 0);
    }

    @Override
    public String toString() {
        return name;
    }
}
