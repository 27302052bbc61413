package fyi.coolapps.afkwarden;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Where AFK Warden watches players: a mode (except the listed worlds, or only them) and the
 * glob list (* is any run of characters, case-insensitive).
 */
final class WorldRule {

    enum Mode { EXCEPT, ONLY }

    final Mode mode;
    final List<String> names;
    private final List<Pattern> patterns;

    WorldRule(Mode mode, List<String> names) {
        this.mode = mode;
        List<String> kept = new ArrayList<>();
        List<Pattern> compiled = new ArrayList<>();
        for (String name : names) {
            if (name == null || name.trim().isEmpty()) continue;
            kept.add(name.trim());
            compiled.add(glob(name.trim()));
        }
        this.names = Collections.unmodifiableList(kept);
        this.patterns = compiled;
    }

    boolean applies(String world) {
        // A null world is never watched, in either mode.
        if (world == null) return false;
        boolean listed = listed(world);
        // With an empty list, EXCEPT watches every world and ONLY watches none.
        return mode == Mode.ONLY ? listed : !listed;
    }

    boolean listed(String world) {
        for (Pattern pattern : patterns) {
            // matches() requires the whole world name to fit, so "world" does not match
            // "world_nether".
            if (pattern.matcher(world).matches()) return true;
        }
        return false;
    }

    /** Whether the list holds this exact entry, ignoring case. */
    boolean holds(String name) {
        for (String own : this.names) {
            if (own.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /** The mode a configured word stands for, or null when the word is not recognised. */
    static Mode mode(String raw) {
        if (raw == null) return null;
        // Underscores become hyphens, so "all_except" is read as "all-except".
        String word = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        if (word.equals("except") || word.equals("exclude") || word.equals("blacklist") || word.equals("all-except")
                || word.equals("excepto") || word.equals("menos") || word.equals("excluir")) return Mode.EXCEPT;
        if (word.equals("only") || word.equals("include") || word.equals("whitelist")
                || word.equals("solo") || word.equals("sólo") || word.equals("incluir")) return Mode.ONLY;
        return null;
    }

    /** Escaped and anchored: '*' in a config name is a wildcard, never a regex metacharacter. */
    static Pattern glob(String name) {
        // The -1 limit keeps empty edge parts: "world*" becomes \Qworld\E.* and a lone "*" becomes
        // .* that matches any name.
        String[] parts = name.split("\\*", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) regex.append(".*");
            if (!parts[i].isEmpty()) regex.append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex.toString(),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
}
