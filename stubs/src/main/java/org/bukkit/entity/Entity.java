/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/** Something in a world. */
public interface Entity {

    UUID getUniqueId();

    World getWorld();

    /** A new Location of this entity. */
    Location getLocation();

    /** Fills {@code into} with this entity's world, position and view and returns it; null stays null. */
    Location getLocation(Location into);

    /** What this entity rides, or null. */
    Entity getVehicle();
}
