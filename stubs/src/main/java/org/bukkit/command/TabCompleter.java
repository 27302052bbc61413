/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.command;

import java.util.List;

/** Completes the arguments of a command. */
public interface TabCompleter {

    /** Null lets the server complete player names. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
