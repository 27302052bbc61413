/* Stand-in for the EssentialsX API: only what AFKWarden calls. */
package com.earth2me.essentials;

import org.bukkit.entity.Player;

/** The Essentials plug-in. */
public interface IEssentials {

    /** The player's Essentials user. */
    User getUser(Player player);

    ISettings getSettings();
}
