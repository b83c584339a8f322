package org.bukkit;

/** Stand-in for Bukkit's Sound: the sounds the code plays. */
public enum Sound {
    ENTITY_PLAYER_LEVELUP, ENTITY_EXPERIENCE_ORB_PICKUP, UI_BUTTON_CLICK, BLOCK_NOTE_BLOCK_PLING
}
