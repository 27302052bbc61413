/* Stand-in server: an online player, driven by console lines; what it receives is printed. */
package standin;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private volatile World world;
    private volatile float yaw;
    private volatile float pitch;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile Entity vehicle;
    private volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID id, World world) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.world = world;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOffline() {
        online = false;
    }

    @Override
    public World getWorld() {
        return world;
    }

    void setWorld(World world) {
        this.world = world;
        this.vehicle = null;
    }

    @Override
    public Location getLocation() {
        return getLocation(new Location(world, 0, 64, 0));
    }

    @Override
    public Location getLocation(Location into) {
        // Only world, yaw and pitch are written, so the x, y and z of the passed location stay as
        // they were; Bukkit copies the whole position into it.
        if (into != null) {
            into.setWorld(world);
            into.setYaw(yaw);
            into.setPitch(pitch);
        }
        return into;
    }

    void look(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    void setVehicle(Entity vehicle) {
        this.vehicle = vehicle;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    @Override
    public boolean isOp() {
        return server.isOp(id);
    }

    /** Printed as {@code [to NAME] line} for each line; dropped once the player is offline. */
    @Override
    public void sendMessage(String message) {
        if (online && message != null) {
            for (String line : message.split("\n", -1)) {
                ConsoleLog.LOG.info("[to " + name + "] " + line);
            }
        }
    }

    /** Printed as {@code [title to NAME] TITLE | SUBTITLE}. */
    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade times are ignored; Bukkit sends them with the title.
        if (online) {
            ConsoleLog.LOG.info("[title to " + name + "] " + (title == null ? "" : title) + " | "
                    + (subtitle == null ? "" : subtitle));
        }
    }

    @Override
    public void kickPlayer(String reason) {
        server.kick(this, reason);
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
