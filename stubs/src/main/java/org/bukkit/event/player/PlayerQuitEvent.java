/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player left (or was kicked); fired on the main thread while the player is still listed online. */
public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
