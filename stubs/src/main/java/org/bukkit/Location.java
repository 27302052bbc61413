/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit;

/** A position with a view direction in a world. */
public class Location {

    private World world;
    /**
     * x, y and z have no getters in this stub, while Bukkit's Location offers getX, getY and getZ.
     */
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y
                + ",z=" + z + ",yaw=" + yaw + ",pitch=" + pitch + "}";
    }
}
