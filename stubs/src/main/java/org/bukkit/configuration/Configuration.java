/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.configuration;

/** A root section that may have defaults. */
public interface Configuration extends ConfigurationSection {

    /** The configuration the one-argument getters fall back to. */
    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
