package fyi.coolapps.afkwarden;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Rewrites an old root-level key (a block list, or a single-line flow list), together with
 * its known comment line, into the new worlds block. Pure and side-effect free. Returns null,
 * leaving the text untouched, whenever the shape isn't one it can handle safely.
 */
final class WorldsMigration {

    private WorldsMigration() {}

    /**
     * Replaces the root-level {@code oldKey} entry with {@code block}. Returns null when the key
     * is missing or appears more than once, when a worlds key already exists (for any other
     * oldKey), or when the value has nested or multi-line flow content.
     */
    static String migrate(String text, String oldKey, String oldComment, List<String> block) {
        if (text == null) return null;
        // The first CRLF found decides the line ending for the whole output, so mixed endings are
        // unified.
        String nl = text.contains("\r\n") ? "\r\n" : "\n";
        // The -1 limit keeps a trailing empty element, so a final newline survives the join.
        String[] lines = text.split("\r?\n", -1);

        int at = -1;
        for (int i = 0; i < lines.length; i++) {
            // A worlds block already present would make the rewrite a duplicate key.
            if (!oldKey.equals("worlds") && lines[i].matches("worlds:.*")) return null;
            // The key is quoted so regex characters in it match literally.
            if (!lines[i].matches(Pattern.quote(oldKey) + ":.*")) continue;
            if (at >= 0) return null; // the key appears twice: leave it to be fixed by hand
            at = i;
        }
        if (at < 0) return null;

        // The text after "key:". An empty value or a comment means a block list follows.
        String value = lines[at].substring(oldKey.length() + 1).trim();
        int end = at + 1;
        if (value.isEmpty() || value.startsWith("#")) {
            // Block syntax: consume list items, and indented comments directly followed by an item.
            // Any other indented content is nested data this parser can't model, so bail out.
            for (; end < lines.length; end++) {
                String l = lines[end];
                if (l.matches("[ \\t]*-([ \\t].*)?")) continue;
                // An indented comment is consumed only when a list item follows. Otherwise the
                // loop stops and the comment is kept.
                if (l.matches("[ \\t]+#.*") && end + 1 < lines.length
                        && lines[end + 1].matches("[ \\t]*-([ \\t].*)?")) continue;
                if (l.matches("[ \\t]+\\S.*")) return null;
                break;
            }
        } else if (value.startsWith("[") && value.contains("]")) {
            // Flow syntax on a single line: only this line is replaced.
        } else {
            return null; // multiline flow or another shape: leave it alone
        }

        // The known comment directly above the key is removed along with it.
        int start = at > 0 && oldComment != null
                && lines[at - 1].trim().equals(oldComment) ? at - 1 : at;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < start; i++) out.add(lines[i]);
        out.addAll(block);
        for (int i = end; i < lines.length; i++) out.add(lines[i]);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < out.size(); i++) {
            if (i > 0) s.append(nl);
            s.append(out.get(i));
        }
        return s.toString();
    }

    /** The list line with every world double-quoted and escaped. */
    static String listLine(List<String> worlds) {
        StringBuilder list = new StringBuilder("  list: [");
        for (int i = 0; i < worlds.size(); i++) {
            if (i > 0) list.append(", ");
            // Backslashes are escaped first, so the backslash added before a quote is not doubled.
            // For example, a"b becomes "a\"b".
            list.append('"')
                    .append(worlds.get(i).replace("\\", "\\\\").replace("\"", "\\\""))
                    .append('"');
        }
        return list.append(']').toString();
    }
}
