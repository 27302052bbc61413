/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.command;

/** The server console; it has every permission. */
public interface ConsoleCommandSender extends CommandSender {
}
