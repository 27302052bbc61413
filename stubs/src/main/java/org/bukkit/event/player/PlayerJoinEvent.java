/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player joined; fired on the main thread, the player is already online. */
public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player who) {
        super(who);
    }
}
