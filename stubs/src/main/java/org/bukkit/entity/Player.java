/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** A player who is online. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {

    /** Shows a title; the times are in ticks. */
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    /** Disconnects the player with that reason. Main thread only. */
    void kickPlayer(String reason);
}
