/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit;

/** A world of the server. */
public interface World {

    String getName();
}
