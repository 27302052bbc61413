/* Stand-in for the EssentialsX API: only what AFKWarden calls. */
package com.earth2me.essentials;

import java.util.logging.Logger;

import net.ess3.api.events.AfkStatusChangeEvent;

/** A player as Essentials knows them. Each change of the AFK flag is logged. */
public class User {

    private final String name;
    private final Logger log;
    private volatile boolean afk;

    public User(String name, Logger log) {
        this.name = name;
        this.log = log;
    }

    public boolean isAfk() {
        return afk;
    }

    public void setAfk(boolean set) {
        change(set, null);
    }

    public void setAfk(boolean set, AfkStatusChangeEvent.Cause cause) {
        change(set, cause);
    }

    private synchronized void change(boolean set, AfkStatusChangeEvent.Cause cause) {
        if (afk == set) {
            return;
        }
        afk = set;
        log.info(name + (set ? " is now AFK" : " is no longer AFK") + (cause == null ? "" : " (cause " + cause + ")"));
    }
}
