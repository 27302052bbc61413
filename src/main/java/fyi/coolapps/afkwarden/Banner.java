package fyi.coolapps.afkwarden;

import fyi.coolapps.afkwarden.license.Tier;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The startup banner: plain ASCII art and an info line with version and edition.
 */
final class Banner {
    /** "AFK Warden" in plain ASCII characters. */
    static final List<String> ART = Collections.unmodifiableList(Arrays.asList(
            "   _   ___ _  __   __      ___   ___ ___  ___ _  _",
            "  /_\\ | __| |/ /   \\ \\    / /_\\ | _ \\   \\| __| \\| |",
            " / _ \\| _|| ' <     \\ \\/\\/ / _ \\|   / |) | _|| .` |",
            "/_/ \\_\\_| |_|\\_\\     \\_/\\_/_/ \\_\\_|_\\___/|___|_|\\_|"));

    /** The widest line the banner is meant to have. */
    static final int MAX_WIDTH = 56;

    /**
     * Static helpers only; never instantiated.
     */
    private Banner() {
    }

    /**
     * The info line: name, version, edition, domain, separated by " · " when the
     * console can take it, " | " when not. A missing edition reads as free.
     */
    static String infoLine(String version, Tier tier, boolean utf8) {
        // The middle dot is used only on a UTF-8 console; any other encoding gets the ASCII pipe.
        String sep = utf8 ? " \u00B7 " : " | ";
        // A null tier is shown as FREE.
        Tier shown = tier == null ? Tier.FREE : tier;
        return "AFK Warden v" + version + sep + shown.displayName() + sep + "coolapps.fyi";
    }

    /** The art lines, if wanted, then the info line. */
    static List<String> lines(String version, Tier tier, boolean art, boolean utf8) {
        List<String> out = new ArrayList<>();
        if (art) {
            out.addAll(ART);
        }
        out.add(infoLine(version, tier, utf8));
        return out;
    }

    /**
     * The whole banner as one string, so it is logged as a single record; the
     * leading newline starts it on a line of its own.
     */
    static String record(List<String> lines) {
        // The leading newline keeps the first art line off the logger's prefix line.
        return "\n" + String.join("\n", lines);
    }

    /**
     * Whether the console's stdout encoding is UTF-8, falling back to the default
     * charset when none is given. Anything unknown counts as not UTF-8.
     */
    static boolean consoleIsUtf8() {
        // stdout.encoding is read first, and sun.stdout.encoding only when that is absent or
        // blank.
        String name = System.getProperty("stdout.encoding");
        if (name == null || name.trim().isEmpty()) {
            name = System.getProperty("sun.stdout.encoding");
        }
        try {
            Charset cs = name == null || name.trim().isEmpty()
                    ? Charset.defaultCharset()
                    : Charset.forName(name.trim());
            // Charset.forName throws on an illegal or unsupported name; the catch below turns that
            // into false.
            return StandardCharsets.UTF_8.equals(cs);
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
