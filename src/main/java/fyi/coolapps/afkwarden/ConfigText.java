package fyi.coolapps.afkwarden;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure text transforms for config files. Everything here works on the raw
 * string so comments, blank lines and quoting survive. No Bukkit dependencies.
 */
final class ConfigText {
    /** Top-level settings that older config files may lack. */
    static final List<String> NEWER_SETTINGS = Arrays.asList("banner", "telemetry", "updates", "license");

    /**
     * The old two-line comment above {@code update-check}; it is replaced together
     * with the setting only when it is still unchanged.
     */
    static final List<String> OLD_UPDATE_COMMENT = Arrays.asList(
            "# Tell the console (and staff with afkwarden.admin, on join) when a newer version is published.",
            "# Nothing is ever downloaded or installed by the plugin.");

    /** The comment written above the new {@code updates:} block. */
    static final List<String> UPDATES_HEADER = Arrays.asList(
            "# New versions, from Modrinth: once a day the console (and staff with afkwarden.admin, on join) hears of a newer one.",
            "# download: true also downloads it into the server's update folder (plugins/update/), only from Modrinth and checked",
            "# against its SHA-512; the server puts it in place at its next restart. false: you update it by hand.");

    /**
     * Group 1 is the first token after the colon; a trailing # comment is matched but not carried
     * into the new block.
     */
    private static final Pattern UPDATE_CHECK = Pattern.compile("^update-check\\s*:\\s*(\\S+)\\s*(#.*)?$");

    /**
     * Replaces the old {@code exempt-worlds} setting with a {@code worlds} block in
     * except mode that lists the same worlds.
     */
    static String withWorldsBlock(final String yaml, final List<String> exemptWorlds) {
        List<String> block = new ArrayList<>(WORLDS_HEADER);
        block.add("worlds:");
        block.add("  mode: except");
        block.add(WorldsMigration.listLine(exemptWorlds));
        return WorldsMigration.migrate(yaml, "exempt-worlds",
                "# World names, e.g. [lobby, afk_world].", block);
    }

    /** The comment written above the {@code worlds:} block. */
    static final List<String> WORLDS_HEADER = Arrays.asList(
            "# Where AFK Warden works.",
            "# mode: except = in every world except the ones in the list (a lobby, an AFK world...)",
            "# mode: only = only in the worlds in the list",
            "# A * stands for any text: \"afk_*\" is afk_1, afk_pool... Upper and lower case don't matter.");

    /**
     * Replaces a single {@code update-check} line with an {@code updates:} block in
     * its place: {@code check} keeps the old value and {@code download} is true. The
     * old comment above it is replaced too when unchanged. Returns null when there
     * is nothing to migrate, the file already has an {@code updates:} block, or
     * {@code update-check} appears more than once.
     */
    static String withUpdatesBlock(final String yaml) {
        // The -1 limit keeps trailing empty strings, so joining restores a final newline: "a\n"
        // splits to ["a", ""] and joins back to "a\n".
        List<String> lines = new ArrayList<>(Arrays.asList(yaml.split("\n", -1)));
        int at = -1;
        for (int i = 0; i < lines.size(); i++) {
            // CR is stripped for matching so CRLF files match too; cr() puts it back on the lines
            // written.
            String line = stripCr(lines.get(i));
            // String.matches covers the whole line, so only an unindented, top-level updates:
            // counts.
            if (line.matches("updates\\s*:.*")) {
                return null;    // an updates block already: touch nothing
            }
            if (UPDATE_CHECK.matcher(line).matches()) {
                if (at >= 0) {
                    return null;    // more than one update-check line: leave the file alone
                }
                at = i;
            }
        }
        if (at < 0) {
            return null;    // nothing to migrate
        }
        String cr = cr(lines.get(at));
        Matcher m = UPDATE_CHECK.matcher(stripCr(lines.get(at)));
        // matches() must run before group() can be read; the line is already known to match.
        m.matches();
        String value = m.group(1);
        int start = at;
        // The old comment goes too, but only if it is unchanged and right above the setting.
        if (at >= 2
                && stripCr(lines.get(at - 2)).equals(OLD_UPDATE_COMMENT.get(0))
                && stripCr(lines.get(at - 1)).equals(OLD_UPDATE_COMMENT.get(1))) {
            start = at - 2;
        }
        List<String> block = new ArrayList<>();
        for (String c : UPDATES_HEADER) {
            // Each new line takes the CR of the replaced line, so a CRLF file stays CRLF
            // throughout.
            block.add(c + cr);
        }
        block.add("updates:" + cr);
        block.add("  check: " + value + cr);
        block.add("  download: true" + cr);
        // Lines from start through at are replaced; everything after at is kept as it was.
        List<String> out = new ArrayList<>(lines.subList(0, start));
        out.addAll(block);
        out.addAll(lines.subList(at + 1, lines.size()));
        return String.join("\n", out);
    }

    private static final Pattern LICENSE_LINE = Pattern.compile("^license\\s*:\\s*(#.*)?$");
    private static final Pattern KEY_LINE = Pattern.compile("^(\\s+)key\\s*:.*$");

    private ConfigText() {
    }

    /**
     * Writes a license key into the {@code license:} section, touching only the
     * key line. An existing {@code key} line is replaced in place; a
     * {@code license:} section without one gains it as its first setting; a file
     * without the section grows a new trailing block.
     */
    static String withLicenseKey(String yaml, String key) {
        // YAML double-quoted scalar: backslash first, then the quote.
        String value = "\"" + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        // The key was quoted above in this order, so a\"b becomes "a\\\"b".
        List<String> lines = new ArrayList<>(Arrays.asList(yaml.split("\n", -1)));
        for (int i = 0; i < lines.size(); i++) {
            // Only a bare header matches, optionally followed by a comment; "license: x" does not.
            if (!LICENSE_LINE.matcher(stripCr(lines.get(i))).matches()) {
                continue;
            }
            // Inside the section = the following lines until the next top-level key
            for (int j = i + 1; j < lines.size(); j++) {
                String line = stripCr(lines.get(j));
                // Blank lines do not end the section; any line starting at column 0, including a #
                // comment, does.
                if (!line.isEmpty() && !Character.isWhitespace(line.charAt(0))) {
                    break; // the section ended without a key line
                }
                Matcher m = KEY_LINE.matcher(line);
                if (m.matches()) {
                    // Keeps the original indentation and line ending; the rest of the line,
                    // including any inline comment, is replaced.
                    lines.set(j, m.group(1) + "key: " + value + cr(lines.get(j)));
                    return String.join("\n", lines);
                }
            }
            // Inserted directly under the header with two-space indentation and the header's line
            // ending.
            lines.add(i + 1, "  key: " + value + cr(lines.get(i)));
            return String.join("\n", lines);
        }
        // No license section at all: append one after a blank line
        String text = !yaml.endsWith("\n") && !yaml.isEmpty() ? yaml + "\n" : yaml;
        return text + "\nlicense:\n  key: " + value + "\n";
    }

    /**
     * Returns {@code userYaml} with every absent top-level setting ({@code keys})
     * appended as its bundled block, its own comments included; {@code added}
     * receives the keys actually inserted. Keys already present at top level are
     * left alone.
     */
    static String withMissingSettings(String userYaml, String bundledYaml, List<String> keys, List<String> added) {
        StringBuilder out = new StringBuilder(userYaml);
        for (String key : keys) {
            // (?m) lets ^ match at every line start; Pattern.quote treats the key literally. A
            // commented-out "#banner:" does not count as present.
            Pattern top = Pattern.compile("(?m)^" + Pattern.quote(key) + "\\s*:");
            // Presence is checked in the original text, not in out, so blocks appended in this
            // loop do not affect the check.
            if (top.matcher(userYaml).find()) {
                continue; // present in some form — hands off, always
            }
            String block = block(bundledYaml, key);
            if (block == null) {
                continue;
            }
            // Guarantees one blank line between the existing text and each appended block.
            if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                out.append('\n');
            }
            out.append('\n').append(block).append('\n');
            added.add(key);
        }
        return out.toString();
    }

    /**
     * The text of the top-level section {@code key}: the contiguous {@code #}
     * comment lines directly above it plus its indented lines, or null when the
     * section is absent.
     */
    static String block(String yaml, String key) {
        // CRs are removed outright, so a returned block is always LF-only.
        List<String> lines = Arrays.asList(yaml.replace("\r", "").split("\n", -1));
        Pattern top = Pattern.compile("^" + Pattern.quote(key) + "\\s*:.*$");
        for (int i = 0; i < lines.size(); i++) {
            if (!top.matcher(lines.get(i)).matches()) {
                continue;
            }
            int start = i;
            // Only unbroken # lines at column 0 directly above the key are taken; a blank line
            // stops the scan.
            while (start > 0 && lines.get(start - 1).startsWith("#")) {
                start--; // the setting's comments with it
            }
            int end = i + 1;
            // The section ends at its first blank line, so any indented lines after that blank
            // line are left out.
            while (end < lines.size() && !lines.get(end).isEmpty() && Character.isWhitespace(lines.get(end).charAt(0))) {
                end++; // indented lines only — a blank or unindented line stops us
            }
            return String.join("\n", lines.subList(start, end));
        }
        return null;
    }

    private static String stripCr(String line) {
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    private static String cr(String line) {
        return line.endsWith("\r") ? "\r" : "";
    }
}
