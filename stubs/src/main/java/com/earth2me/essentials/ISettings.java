/* Stand-in for the EssentialsX API: only what AFKWarden calls. */
package com.earth2me.essentials;

/** Settings of plugins/Essentials/config.yml. */
public interface ISettings {

    /** auto-afk: seconds before Essentials marks a player AFK; -1 is off. */
    long getAutoAfk();

    /** auto-afk-timeout (formerly auto-afk-kick): seconds before Essentials kicks; -1 is off. */
    long getAutoAfkTimeout();

    boolean cancelAfkOnMove();

    boolean cancelAfkOnInteract();

    boolean cancelAfkOnFish();

    boolean broadcastAfkMessage();
}
