package org.bukkit;

/** Stand-in for Bukkit's Statistic. */
public enum Statistic {
    PLAY_ONE_MINUTE
}
