package fyi.coolapps.afkwarden;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * Exposes afk state as PlaceholderAPI placeholders. Requests are answered from the tracker's state,
 * never by querying player entities.
 */
final class PapiExpansion extends PlaceholderExpansion {

    private final AFKWarden plugin;

    PapiExpansion(AFKWarden plugin) {
        this.plugin = plugin;
    }

    @Override public String getIdentifier() { return Placeholders.IDENTIFIER; }
    @Override public String getAuthor() { return "Example Studio"; }
    @Override public String getVersion() { return plugin.getDescription().getVersion(); }

    // Survive /papi reload.
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        ActivityTracker tracker = plugin.tracker();
        // A request without a player passes a null state. afk_count still answers, and the other
        // known params give "".
        return Placeholders.value(tracker, player == null ? null : tracker.get(player.getUniqueId()),
                params, System.currentTimeMillis());
    }
}
