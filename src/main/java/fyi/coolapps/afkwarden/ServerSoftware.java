package fyi.coolapps.afkwarden;

import org.bukkit.Bukkit;
import org.bukkit.Server;

/** Identifies the server software for diagnostic output. */
final class ServerSoftware {

    /** Spigot marker class, checked against the server's class loader. */
    static final String SPIGOT_CLASS = "org.spigotmc.SpigotConfig";

    private ServerSoftware() {}

    /**
     * Name for the diagnostic output: the Bukkit platform name, with
     * "CraftBukkit" refined to "Spigot" when the Spigot marker is on the
     * server's class loader. "Spigot" when the API reports no name but the
     * marker exists; an empty string when neither is available.
     */
    static String detect() {
        return detect(Bukkit.getServer());
    }

    /** Same detection for an explicit server; null is reported as "". */
    static String detect(Server server) {
        if (server == null) {
            return "";
        }
        String platform;
        try {
            // A getName call that throws is treated like an absent name, which leaves only the
            // marker check.
            platform = server.getName();
        } catch (RuntimeException ignored) {
            platform = null;
        }
        return name(platform, hasClass(SPIGOT_CLASS, server.getClass().getClassLoader()));
    }

    /** Pure name resolution: see {@link #detect} for the contract. */
    static String name(String platform, boolean spigotPresent) {
        String trimmed = platform == null ? "" : platform.trim();
        if (trimmed.isEmpty()) {
            return spigotPresent ? "Spigot" : "";
        }
        // The comparison ignores case, and any other platform name is returned trimmed even when
        // the marker is present.
        if (trimmed.equalsIgnoreCase("CraftBukkit") && spigotPresent) {
            return "Spigot";
        }
        return trimmed;
    }

    /** Loadable under the given loader - never initialised, failure is a boolean. */
    static boolean hasClass(String name, ClassLoader loader) {
        try {
            // With initialize=false this only checks that the class can be loaded, and Spigot's
            // static initialisers never run.
            Class.forName(name, false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }
}
