/* Stand-in server: the boat a player sits in (console line "boat NAME on"). */
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;

final class StandInBoat implements Boat {

    private final UUID id = UUID.randomUUID();
    private final World world;

    StandInBoat(World world) {
        this.world = world;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        // Always 0, 64, 0 with yaw and pitch 0; Bukkit gives the boat's real position.
        return getLocation(new Location(world, 0, 64, 0));
    }

    @Override
    public Location getLocation(Location into) {
        if (into != null) {
            into.setWorld(world);
            into.setYaw(0);
            into.setPitch(0);
        }
        return into;
    }

    @Override
    public Entity getVehicle() {
        return null;
    }
}
