/* Stand-in for PlaceholderAPI: only what AFKWarden calls (expansions and their placeholders). */
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in named {@code PlaceholderAPI}: registered expansions by identifier. */
public final class PlaceholderApiStandIn extends JavaPlugin {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]+)%");

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** False when the identifier is taken. */
    public boolean register(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        if (expansions.putIfAbsent(id, expansion) != null) {
            return false;
        }
        getLogger().info("Registered expansion " + id + " [" + expansion.getVersion() + "]");
        return true;
    }

    public void unregister(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        if (expansions.remove(id, expansion)) {
            getLogger().info("Unregistered expansion " + id);
        }
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }

    /** Replaces each {@code %identifier_params%}; unknown identifiers and null answers stay as typed. */
    public String apply(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            PlaceholderExpansion expansion = expansions.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = null;
            if (expansion != null) {
                try {
                    value = expansion.onRequest(player, m.group(2));
                } catch (RuntimeException e) {
                    getLogger().log(Level.WARNING, "Expansion " + m.group(1) + " failed on " + m.group(), e);
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }
}
