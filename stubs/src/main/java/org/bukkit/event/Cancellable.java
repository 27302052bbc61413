/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.event;

/** An event that a handler can cancel. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
