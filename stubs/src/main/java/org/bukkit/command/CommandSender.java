/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.command;

/** Who runs a command: a player or the console. */
public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);

    boolean isOp();
}
