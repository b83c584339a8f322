package org.bukkit;

/** Stand-in for Bukkit's Sound: the sounds the code plays. */
public enum Sound {
    ENTITY_PLAYER_LEVELUP
}
