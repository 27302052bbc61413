/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.plugin;

/** Thrown when a disabled plug-in schedules a task or registers a listener. */
public class IllegalPluginAccessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
