/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {

    /** False shows the command's usage from plugin.yml. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
