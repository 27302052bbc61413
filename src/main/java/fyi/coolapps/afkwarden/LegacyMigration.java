package fyi.coolapps.afkwarden;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * First-run import of configuration and messages from the earlier plugin, AntiAFK, which AFK Warden
 * replaces.
 */
final class LegacyMigration {

    /** The previous plugin's data folder. */
    static final String LEGACY_NAME = "AntiAFK";

    /** A line only that plugin's config has. */
    private static final Pattern FINGERPRINT =
            Pattern.compile("(?m)^rotation-threshold-degrees\\s*:");

    /**
     * Used with matches(), so the whole file name must fit. For example, messages_en.yml is taken
     * and messages_en.yml.bak is not.
     */
    private static final Pattern MESSAGES_FILE = Pattern.compile("messages_[A-Za-z0-9_-]+\\.yml");

    /**
     * Old references in the copied files and their new form.
     */
    private static final Object[][] RENAMES = {
            {Pattern.compile("%antiafk_"), "%" + Placeholders.IDENTIFIER + "_"},
            {Pattern.compile("(?<![A-Za-z0-9_])antiafk(?![A-Za-z0-9_])"), "afkwarden"},
            {Pattern.compile("(?<![A-Za-z0-9_])aafk(?![A-Za-z0-9_])"), "afkw"},
            {Pattern.compile("(?<![A-Za-z0-9_])afkwarden status <jugador>"), "afkwarden status NombreDelJugador"},
            {Pattern.compile("(?<![A-Za-z0-9_])afkwarden status <player>"), "afkwarden status PlayerName"},
            {Pattern.compile("AntiAFK"), "AFK Warden"},
            {Pattern.compile("(?m)^rotation-threshold-degrees(?=[ \\t]*:)"), "activity-sensitivity"},
    };

    /** What the importer found and did. */
    enum Outcome {
        /** No legacy folder; nothing to do. */
        NONE,
        /** A folder exists but is not the predecessor plugin; left untouched. */
        NOT_OURS,
        /** The target already held data, so nothing was imported. */
        TARGET_IN_USE,
        /** Import completed. */
        COPIED,
        /** The copy failed; AFK Warden stays disabled rather than run on defaults. */
        FAILED
    }

    /**
     * The outcome of an import, with a console message and the names of the copied files.
     */
    static final class Result {
        final Outcome outcome;
        /** Message for the console; null when there is nothing to say. */
        final String message;
        final List<String> files;

        Result(Outcome outcome, String message, List<String> files) {
            this.outcome = outcome;
            this.message = message;
            this.files = files;
        }
    }

    private LegacyMigration() {}

    /**
     * True when the given plugin.yml permissions and commands are those of the predecessor.
     */
    static boolean isPredecessor(Collection<String> permissions, Map<String, Map<String, Object>> commands) {
        // Recognition needs both the antiafk.bypass permission and an antiafk command with the
        // alias aafk. The permission comparison ignores case.
        boolean ours = false;
        for (String permission : permissions) {
            if ("antiafk.bypass".equalsIgnoreCase(permission)) {
                ours = true;
            }
        }
        if (!ours || commands == null) return false;

        Map<String, Object> command = commands.get(LEGACY_NAME.toLowerCase(java.util.Locale.ROOT));
        if (command == null) return false;

        Object aliases = command.get("aliases");
        // plugin.yml may give aliases either as one string or as a list; both forms are accepted.
        if (aliases instanceof String) {
            return ((String) aliases).trim().equalsIgnoreCase("aafk");
        }
        if (aliases instanceof Collection<?>) {
            for (Object alias : (Collection<?>) aliases) {
                if (alias != null && alias.toString().trim().equalsIgnoreCase("aafk")) return true;
            }
        }
        return false;
    }

    /** Imports from `legacy` into `target`. */
    static Result run(Path legacy, Path target) {
        // A plain Files.move with no options fails if the target exists, which is why run()
        // removes an empty target first.
        return run(legacy, target, (from, to) -> Files.move(from, to));
    }

    /** `run` with the final commit overridable. */
    static Result run(Path legacy, Path target, Mover mover) {
        // With NOFOLLOW_LINKS, a symbolic link at the legacy path counts as no folder.
        if (!Files.isDirectory(legacy, LinkOption.NOFOLLOW_LINKS)) {
            return new Result(Outcome.NONE, null, Collections.emptyList());
        }
        String legacyName = name(legacy);
        String targetName = name(target);
        Path staging = null;
        try {
            // Never write into a target that already holds something; an empty folder holds nothing to
            // disturb.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) && !isEmptyDirectory(target)) {
                return new Result(Outcome.TARGET_IN_USE, null, Collections.emptyList());
            }

            // Match a fingerprint, so a folder that was never the previous plugin is never touched.
            Path legacyConfig = legacy.resolve("config.yml");
            // Decoding as ISO-8859-1 maps every byte to one char, so any file contents decode
            // without error.
            if (!Files.isRegularFile(legacyConfig)
                    || !FINGERPRINT.matcher(new String(Files.readAllBytes(legacyConfig),
                            StandardCharsets.ISO_8859_1)).find()) {
                return new Result(Outcome.NOT_OURS,
                        "plugins/" + legacyName + " does not hold the settings of the AntiAFK plugin that"
                        + " AFK Warden replaces; it was left alone.", Collections.emptyList());
            }

            // Collect config.yml and every messages_*.yml.
            List<Path> files = new ArrayList<>();
            files.add(legacyConfig);
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(legacy)) {
                for (Path file : stream) {
                    if (MESSAGES_FILE.matcher(name(file)).matches()
                            && Files.isRegularFile(file)) {
                        files.add(file);
                    }
                }
            }
            // config.yml sorts ahead of every messages_ file, so the console list starts with it.
            files.sort(Comparator.comparing(LegacyMigration::name));

            // Stage next to the target and move into place, so the plugin folder never holds half an
            // import.
            staging = target.resolveSibling(targetName + ".migrating");
            // Clears staging left by an interrupted earlier run before writing.
            deleteQuietly(staging);
            Files.createDirectories(staging);

            List<String> copied = new ArrayList<>();
            for (Path source : files) {
                byte[] bytes = Files.readAllBytes(source);
                Files.write(staging.resolve(name(source)), rebrand(bytes));
                copied.add(name(source));
            }

            // Only an empty directory can be here, since a non-empty target returned TARGET_IN_USE
            // above.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                Files.delete(target);
            }
            mover.move(staging, target);
            // The staging folder is now the target, so the catch below must not delete this path.
            staging = null;
            return new Result(Outcome.COPIED, "Carried over " + String.join(", ", copied)
                    + " from plugins/" + legacyName + " (AntiAFK, the former name of AFK Warden) to"
                    + " plugins/" + targetName + " with your values. Renamed: permissions antiafk.* ->"
                    + " afkwarden.*, command /antiafk -> /afkwarden, placeholders %antiafk_*% ->"
                    + " %afkwarden_*%. plugins/" + legacyName + " is no longer used and can be deleted.",
                    copied);
        } catch (IOException | RuntimeException e) {
            // deleteQuietly accepts null, covering failures before staging was set.
            deleteQuietly(staging);
            return new Result(Outcome.FAILED, "Could not copy the settings of plugins/" + legacyName
                    + " (AntiAFK, the former name of AFK Warden) to plugins/" + targetName
                    + " (" + reason(e) + "). AFK Warden stays disabled so that it does not start with"
                    + " default timers. Copy config.yml and messages_*.yml from plugins/" + legacyName
                    + " to plugins/" + targetName + " by hand, or fix the cause, and restart.",
                    Collections.emptyList());
        }
    }

    /** Applies `RENAMES` to `bytes`, preserving the file byte for byte otherwise. */
    static byte[] rebrand(byte[] bytes) {
        // The ISO-8859-1 round trip keeps every byte. The patterns are ASCII only, so UTF-8
        // multi-byte text is left unchanged.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // Rules run in array order on the previous output. The status rules match only after
        // "antiafk" has become "afkwarden", and "%antiafk_" is left to the first rule because "_"
        // blocks the word rule.
        for (Object[] rule : RENAMES) {
            // quoteReplacement makes any $ or \ in a replacement literal.
            text = ((Pattern) rule[0]).matcher(text).replaceAll(Matcher.quoteReplacement((String) rule[1]));
        }
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    static boolean isEmptyDirectory(Path directory) throws IOException {
        // A file, or a link to a directory, counts as not empty, so it blocks the import.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) return false;
        try (Stream<Path> entries = Files.list(directory)) {
            return !entries.findAny().isPresent();
        }
    }

    /** Deletes `root` and everything under it, without raising. */
    static void deleteQuietly(Path root) {
        if (root == null || !Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return;
        List<Path> paths = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            // If the walk stops partway, whatever was collected is still deleted.
            walk.forEach(paths::add);
        } catch (IOException | RuntimeException ignored) {
            // Delete whatever was found.
        }
        // A reverse path sort deletes children before their folder.
        paths.sort(Comparator.reverseOrder());
        for (Path path : paths) {
            try {
                // Files.walk does not follow links, so a link is removed itself and what it points
                // to is left alone.
                Files.deleteIfExists(path);
            } catch (IOException | RuntimeException ignored) {
                // Best effort.
            }
        }
    }

    private static String name(Path path) {
        Path fileName = path == null ? null : path.getFileName();
        // getFileName() is null for a root path; the full path is used then.
        return fileName == null ? String.valueOf(path) : fileName.toString();
    }

    private static String reason(Throwable error) {
        String message = error.getMessage();
        String text = error.getClass().getSimpleName()
                + (message == null || message.trim().isEmpty() ? "" : ": " + message);
        text = text.replace('\r', ' ').replace('\n', ' ');
        // Flattened to one line and capped at 200 characters plus "...", to keep the console
        // message short.
        return text.length() > 200 ? text.substring(0, 200) + "..." : text;
    }

    /** The final commit, replaceable. */
    interface Mover {
        void move(Path source, Path target) throws IOException;
    }
}
