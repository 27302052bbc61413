/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit;

import java.util.UUID;

/** A player who may or may not be online. */
public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
