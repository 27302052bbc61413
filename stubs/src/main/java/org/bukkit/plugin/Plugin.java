/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A plug-in loaded by the server. */
public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    boolean isEnabled();

    /** plugins/&lt;name&gt;; not created by the server. */
    File getDataFolder();

    /** Lines logged here show as {@code [Name] message}. */
    Logger getLogger();

    Server getServer();
}
