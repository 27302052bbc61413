/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** The server's plug-ins and their event handlers. */
public interface PluginManager {

    /** The loaded plug-in of that name (enabled or not), or null. */
    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    /** Disables the plug-in: onDisable, then its tasks are cancelled and its listeners removed. */
    void disablePlugin(Plugin plugin);

    /** Registers the listener's {@code @EventHandler} methods; the plug-in must be enabled. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Passes the event to the handlers, in priority order, on the calling thread. */
    void callEvent(Event event);
}
