/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.event;

/** A class with {@link EventHandler} methods. */
public interface Listener {
}
