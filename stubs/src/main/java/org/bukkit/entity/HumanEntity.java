/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.entity;

import org.bukkit.GameMode;

/** A human: a player. */
public interface HumanEntity extends Entity {

    String getName();

    GameMode getGameMode();
}
