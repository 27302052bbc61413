/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.plugin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** A plug-in's logger: every message gets the prefix {@code [Name] }. */
public class PluginLogger extends Logger {

    private final String prefix;

    public PluginLogger(Plugin plugin) {
        super(plugin.getClass().getName(), null);
        this.prefix = "[" + plugin.getDescription().getName() + "] ";
        setParent(Logger.getLogger(""));
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
