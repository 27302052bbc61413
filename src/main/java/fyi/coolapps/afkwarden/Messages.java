package fyi.coolapps.afkwarden;

import fyi.coolapps.afkwarden.lib.kyori.adventure.text.Component;
import fyi.coolapps.afkwarden.lib.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import fyi.coolapps.afkwarden.lib.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Player-facing text from the active `messages_<lang>.yml`, resolved at runtime through MiniMessage.
 */
final class Messages {

    static final String FALLBACK_LANGUAGE = "en";

    private YamlConfiguration yaml = new YamlConfiguration();
    private Component prefix = Component.empty();

    /**
     * Loads messages for `language`, copying the bundled default to disk on first use and falling back to `FALLBACK_LANGUAGE` defaults for missing keys. Throws if a file fails to parse.
     */
    void load(JavaPlugin plugin, String language) throws IOException, InvalidConfigurationException {
        String name = "messages_" + language + ".yml";
        boolean bundled;
        // The stream is opened only to test whether the file is bundled, and it is closed at once.
        try (InputStream in = plugin.getResource(name)) {
            bundled = in != null;
        }
        // A language without a bundled file takes its defaults from the fallback language.
        String defaultsName = bundled ? name : "messages_" + FALLBACK_LANGUAGE + ".yml";
        if (!bundled) {
            plugin.getLogger().warning("No bundled " + name + "; missing keys fall back to " + defaultsName);
        }

        File file = new File(plugin.getDataFolder(), name);
        // saveResource is only called for a language that exists, so an unknown `language` value still
        // runs on the bundled English rather than failing to find a resource to copy.
        if (!file.exists() && bundled) {
            plugin.saveResource(name, false);
        }

        YamlConfiguration defaults = new YamlConfiguration();
        try (InputStream in = plugin.getResource(defaultsName)) {
            if (in != null) {
                // Bundled defaults are always read as UTF-8, whatever the platform charset.
                defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }

        YamlConfiguration loaded = new YamlConfiguration();
        // The file may not exist: an unknown language with no user file then runs entirely on the
        // defaults.
        if (file.exists()) loaded.load(file);
        use(loaded, defaults);
    }

    /**
     * Installs the loaded texts over their defaults and parses the prefix.
     */
    void use(YamlConfiguration loaded, YamlConfiguration defaults) {
        // With defaults set, getString() answers keys the file lacks from the bundled texts.
        loaded.setDefaults(defaults);
        this.yaml = loaded;
        // The prefix is parsed once, at load time, with no resolvers, so it cannot use other
        // placeholders. A change to it needs a reload.
        this.prefix = Text.parse(raw("prefix"), TagResolver.empty());
    }

    /** The raw (un-parsed) template for a key. */
    String raw(String key) {
        String value = yaml.getString(key);
        // A missing key shows a visible red marker instead of null, so sending it never fails.
        return value != null ? value : "<red>[missing message: " + key + "]";
    }

    /**
     * Whether the messages define `key`. Checks the merged YAML instead of raw(), since raw() substitutes a visible placeholder for a missing key, which would make every absent key
     * look defined.
     */
    boolean has(String key) {
        return yaml.getString(key) != null;
    }

    /**
     * Whether a message is switched off by setting it to an empty or blank text.
     */
    boolean isOff(String key) {
        // A missing key gives the marker, which is not blank, so a missing key is never treated as
        // off.
        return raw(key).trim().isEmpty();
    }

    /** Parses a key into a {@link Component}, with the prefix available as a `prefix` placeholder. */
    Component component(String key, TagResolver... resolvers) {
        TagResolver.Builder builder = TagResolver.builder().resolver(Placeholder.component("prefix", prefix));
        for (TagResolver resolver : resolvers) builder.resolver(resolver);
        return Text.parse(raw(key), builder.build());
    }

    /** Renders a key as a Minecraft legacy-colour string for chat sending. */
    String text(String key, TagResolver... resolvers) {
        return Text.legacy(component(key, resolvers));
    }

    /** As `text`, limited to the standard colours. */
    String textStandardColours(String key, TagResolver... resolvers) {
        return Text.legacyStandardColours(component(key, resolvers));
    }

    /** Sends a message to a sender, doing nothing when the key is set to an empty string. */
    void send(CommandSender sender, String key, TagResolver... resolvers) {
        if (isOff(key)) return;
        sender.sendMessage(text(key, resolvers));
    }

    /** Formats whole seconds as `Xh Ym Zs`, leaving out leading zero units. */
    static String formatTime(long totalSeconds) {
        // Negative input counts as 0. For example, 3725 gives "1h 2m 5s", 3605 gives "1h 0m 5s",
        // 65 gives "1m 5s" and 0 gives "0s".
        long seconds = Math.max(0, totalSeconds);
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) sb.append(h).append("h ");
        // Minutes are always shown once hours are shown, even when they are zero.
        if (h > 0 || m > 0) sb.append(m).append("m ");
        sb.append(s).append("s");
        return sb.toString();
    }
}
