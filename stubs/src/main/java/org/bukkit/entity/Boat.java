/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.entity;

/** A boat. */
public interface Boat extends Entity {
}
