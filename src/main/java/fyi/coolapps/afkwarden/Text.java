package fyi.coolapps.afkwarden;

import fyi.coolapps.afkwarden.lib.kyori.adventure.text.Component;
import fyi.coolapps.afkwarden.lib.kyori.adventure.text.minimessage.MiniMessage;
import fyi.coolapps.afkwarden.lib.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import fyi.coolapps.afkwarden.lib.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Renders the plugin's MiniMessage texts into the legacy section-sign strings the Bukkit APIs
 * take, with hex colours in the repeated-character form.
 */
final class Text {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    /**
     * Hex colours come out as §x followed by each of the six digits with its own §. This is the
     * form Bukkit's legacy strings accept.
     */
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.builder()
                    .character('§')
                    .hexColors()
                    .useUnusualXRepeatedCharacterHexFormat()
                    .build();

    // The sixteen named colours only, no hex.
    private static final LegacyComponentSerializer LEGACY_STANDARD_COLOURS =
            LegacyComponentSerializer.builder().character('§').build();

    private Text() {}

    static Component parse(String miniMessage, TagResolver resolver) {
        return MINI.deserialize(miniMessage, resolver);
    }

    static String legacy(Component component) {
        return LEGACY.serialize(component);
    }

    /** Rendering with standard colours, no hex. */
    static String legacyStandardColours(Component component) {
        return LEGACY_STANDARD_COLOURS.serialize(component);
    }

    /** Renders a MiniMessage string that needs no tag resolver. */
    static String render(String miniMessage) {
        // Only built-in tags are resolved here. Use parse() when placeholders are needed.
        return legacy(MINI.deserialize(miniMessage));
    }
}
