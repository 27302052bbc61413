/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit;

/** A player's game mode. */
public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
