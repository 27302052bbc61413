/* Stand-in for the PlaceholderAPI API: only what AFKWarden calls. */
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

import standin.PlaceholderApiStandIn;

/** Answers the placeholders {@code %identifier_params%}. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    /** The value of {@code %identifier_params%} for the player (may be offline, or null); null leaves it as typed. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** True when PlaceholderAPI is enabled and no other expansion has this identifier. */
    public boolean register() {
        Plugin papi = Bukkit.getServer() == null ? null : Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        return papi instanceof PlaceholderApiStandIn && papi.isEnabled()
                && ((PlaceholderApiStandIn) papi).register(this);
    }

    /** Removes this expansion if it is the registered one. */
    public void unregister() {
        Plugin papi = Bukkit.getServer() == null ? null : Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (papi instanceof PlaceholderApiStandIn) {
            ((PlaceholderApiStandIn) papi).unregister(this);
        }
    }
}
