package fyi.coolapps.afkwarden;

import fyi.coolapps.afkwarden.license.Tier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.configuration.ConfigurationSection;

/** An immutable, validated snapshot of config.yml. */
final class Settings {

    /**
     * At the server's nominal 20 ticks per second, this is one check a second.
     */
    static final int CHECK_INTERVAL_TICKS = 20;
    /**
     * Defaults are in seconds: AFK after 5 minutes and a kick after 20. The warning comes 60 s
     * earlier, at 1140 s of idling.
     */
    static final int DEFAULT_AFK_AFTER = 300;
    static final int DEFAULT_KICK_AFTER = 1200;
    static final int DEFAULT_WARN_BEFORE_KICK = 60;
    static final double DEFAULT_ROTATION_THRESHOLD = 10.0;

    /** The sensitivity key, and its older name (still read for older configs). */
    static final String SENSITIVITY_KEY = "activity-sensitivity";
    static final String OLD_SENSITIVITY_KEY = "rotation-threshold-degrees";

    /**
     * This floor applies to the global afk-after and to every rank. A global value below it falls
     * back to 300, and a rank value below it falls back to the global one.
     */
    static final int MIN_AFK_AFTER = 10;
    static final String DEFAULT_LANGUAGE = "en";

    /** How many entries of the ranks section apply on Free. */
    static final int FREE_RANK_LIMIT = 1;

    /** Keys a rank section may carry; anything else is warned about and ignored. */
    private static final Set<String> RANK_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "afk-after", "kick-after", "warn-before-kick", "bypass")));

    /** The top-level timers: the fallback behind every effective() lookup. */
    final RankSettings global;
    /** Every parsed rank, including ranks Free ignores (see ignoredRanks). */
    final Map<String, RankSettings> configuredRanks;
    /** The ranks actually in effect under the current tier, in config order (at most the first one on Free). */
    final Map<String, RankSettings> ranks;
    /** Keys of {@link #ranks}, in config order. */
    final List<String> rankNames;
    /** Ranks present in config but ignored by the current tier (empty on Pro). */
    final List<String> ignoredRanks;
    /** The tier these settings were built for: what the rank limits above were resolved under. */
    final Tier tier;
    /**
     * Validated by load() to lie in (0, 180]. Anything else becomes 10.
     */
    final float rotationThresholdDegrees;
    final boolean countChat;
    final boolean countCommands;
    final Set<GameMode> exemptGameModes;
    /** Which worlds the plugin watches. */
    final WorldRule worlds;
    final boolean broadcastAfkStatus;
    final boolean useTitles;
    final boolean syncWithEssentials;
    /** Commands run after a player is kicked for inactivity. */
    final List<String> commandsOnKick;
    /** Language code for every message. */
    final String language;
    /** Whether to print the startup banner on load and reload. */
    final boolean banner;

    /** Whether telemetry is enabled. */
    final boolean telemetry;

    /** Whether to check for a newer release. */
    final boolean updatesCheck;

    /** Whether a detected update is downloaded. */
    final boolean updatesDownload;

    /** The license key; empty when none is set. */
    final String licenseKey;

    /** The longest retention of the global settings and the active ranks, in milliseconds. */
    private final long quitRetentionMillis;

    /**
     * A null tier applies no rank limit, so the settings returned by load() keep every rank active
     * until forTier() is called.
     */
    private Settings(RankSettings global, Map<String, RankSettings> configuredRanks, Tier tier, float threshold,
                     boolean countChat, boolean countCommands, Set<GameMode> exemptGameModes, WorldRule worlds,
                     boolean broadcastAfkStatus, boolean useTitles, boolean syncWithEssentials,
                     List<String> commandsOnKick, String language, boolean banner, boolean telemetry,
                     boolean updatesCheck, boolean updatesDownload, String licenseKey) {
        this.global = global;
        this.configuredRanks = Collections.unmodifiableMap(configuredRanks);
        this.tier = tier;

        // Free applies only the first entry of the ranks section (LinkedHashMap keeps config order),
        // and the rest are recorded to be reported. Pro keeps all of it.
        Map<String, RankSettings> active = new LinkedHashMap<>();
        List<String> ignored = new ArrayList<>();
        for (Map.Entry<String, RankSettings> e : configuredRanks.entrySet()) {
            // On Free, once one rank is active, every later entry goes to ignored. Config order
            // decides which rank survives.
            if (tier != null && !tier.isPro() && active.size() >= FREE_RANK_LIMIT) {
                ignored.add(e.getKey());
            } else {
                active.put(e.getKey(), e.getValue());
            }
        }
        this.ranks = Collections.unmodifiableMap(active);
        this.rankNames = Collections.unmodifiableList(new ArrayList<>(active.keySet()));
        this.ignoredRanks = Collections.unmodifiableList(ignored);

        this.rotationThresholdDegrees = threshold;
        this.countChat = countChat;
        this.countCommands = countCommands;
        this.exemptGameModes = exemptGameModes;
        this.worlds = worlds;
        this.broadcastAfkStatus = broadcastAfkStatus;
        this.useTitles = useTitles;
        this.syncWithEssentials = syncWithEssentials;
        this.commandsOnKick = Collections.unmodifiableList(commandsOnKick);
        this.language = language;
        this.banner = banner;
        this.telemetry = telemetry;
        this.updatesCheck = updatesCheck;
        this.updatesDownload = updatesDownload;
        this.licenseKey = licenseKey;

        // Only the active ranks count toward retention, so ranks ignored on Free never lengthen
        // it. For example, 1200 s and 1800 s give 1,800,000 ms.
        long retention = global.retentionSeconds();
        for (RankSettings rank : active.values()) retention = Math.max(retention, rank.retentionSeconds());
        this.quitRetentionMillis = retention * 1000L;
    }

    /** How many ranks are actually in effect: 0 when LuckPerms is absent. */
    int ranksInEffect(boolean luckPerms) {
        return luckPerms ? ranks.size() : 0;
    }

    /** The warning for ranks Free ignores, or {@code null} when nothing is being ignored. */
    String rankLimitWarning(boolean luckPerms, String productUrl) {
        // Without LuckPerms this stays silent, because ranksWithoutLuckPermsNotice() reports that
        // case instead. The two messages never both apply.
        if (!luckPerms || ignoredRanks.isEmpty()) return null;
        return "Free applies only the first entry of the ranks section (" + String.join(", ", rankNames)
                + "); ignored: " + String.join(", ", ignoredRanks)
                + ". Players in the ignored ranks get the global settings. Pro removes the limit: "
                + productUrl;
    }

    /** The notice for per-rank settings that cannot apply without LuckPerms, or {@code null}. */
    String ranksWithoutLuckPermsNotice(boolean luckPerms) {
        // This counts configuredRanks, not ranks, so ranks ignored on Free are listed too.
        if (luckPerms || configuredRanks.isEmpty()) return null;
        int n = configuredRanks.size();
        return "The ranks section of config.yml has " + n + (n == 1 ? " entry" : " entries") + " ("
                + String.join(", ", configuredRanks.keySet())
                + "), but per-rank settings need LuckPerms, which is not installed or could not be hooked: "
                + "every player gets the global settings.";
    }

    /** A copy re-resolved for another tier: the rank limits are re-applied, the rest carries over. */
    Settings forTier(Tier newTier) {
        // Nothing is re-read or re-validated. Only the split into active and ignored ranks
        // changes.
        return new Settings(global, configuredRanks, newTier, rotationThresholdDegrees, countChat,
                countCommands, exemptGameModes, worlds, broadcastAfkStatus, useTitles, syncWithEssentials,
                commandsOnKick, language, banner, telemetry, updatesCheck, updatesDownload, licenseKey);
    }

    /**
     * Invalid values are logged and replaced, never thrown. The result has a null tier, so every
     * rank applies until forTier().
     */
    static Settings load(ConfigurationSection config, Logger log) {
        int afkAfter = config.getInt("afk-after", DEFAULT_AFK_AFTER);
        if (afkAfter < MIN_AFK_AFTER) {
            log.warning("afk-after (" + afkAfter + ") must be at least " + MIN_AFK_AFTER
                    + "; using the default " + DEFAULT_AFK_AFTER + " for afk-after");
            afkAfter = DEFAULT_AFK_AFTER;
        }
        int kickAfter = config.getInt("kick-after", DEFAULT_KICK_AFTER);
        if (kickAfter < 0) {
            log.warning("kick-after (" + kickAfter + ") must be 0 (no kick) or greater than afk-after; "
                    + "using the default " + DEFAULT_KICK_AFTER + " for kick-after");
            kickAfter = DEFAULT_KICK_AFTER;
        }
        // With afk-after 600 and kick-after 500, the default 1200 fits, so 1200 is used. With
        // afk-after 1500 and kick-after 1000, the default does not fit, so kicking is turned off
        // (0).
        if (kickAfter != 0 && kickAfter <= afkAfter) {
            // Fall back to the default if that still fits, otherwise turn kicking off.
            int fallback = DEFAULT_KICK_AFTER > afkAfter ? DEFAULT_KICK_AFTER : 0;
            log.warning("kick-after (" + kickAfter + ") must be 0 (no kick) or greater than afk-after (" + afkAfter + "); "
                    + "using " + fallback + " for kick-after"
                    + (fallback == 0 ? " (kick disabled)" : ""));
            kickAfter = fallback;
        }
        int warnBeforeKick = config.getInt("warn-before-kick", DEFAULT_WARN_BEFORE_KICK);
        // The warning lands at kick-after - warn-before-kick, so it must be non-negative and inside the idle period.
        if (warnBeforeKick < 0 || (kickAfter > 0 && warnBeforeKick >= kickAfter)) {
            // With kick-after 45 the default 60 would not fit, so 0 is used and no warning is
            // given. With kicking off (0), a negative value becomes 60, which never fires.
            int fallback = (kickAfter != 0 && DEFAULT_WARN_BEFORE_KICK >= kickAfter)
                    ? 0 : DEFAULT_WARN_BEFORE_KICK;
            log.warning("warn-before-kick (" + warnBeforeKick + ") must be between 0 and kick-after ("
                    + kickAfter + ") exclusive; using " + fallback + " for warn-before-kick");
            warnBeforeKick = fallback;
        }

        RankSettings global = new RankSettings(null, afkAfter, kickAfter, warnBeforeKick, false);
        // Ranks must load after the global values are validated, because the global values are
        // their fallback for every omitted or invalid key.
        Map<String, RankSettings> ranks = loadRanks(config, global, log);

        // The old name of the setting is still read while the new one is not set.
        String sensitivityKey = !config.isSet(SENSITIVITY_KEY) && config.isSet(OLD_SENSITIVITY_KEY)
                ? OLD_SENSITIVITY_KEY : SENSITIVITY_KEY;
        double rotation = config.getDouble(sensitivityKey, DEFAULT_ROTATION_THRESHOLD);
        // Written as !(> 0) so that NaN, which compares false against everything, is rejected too.
        if (!(rotation > 0.0) || rotation > 180.0) {
            log.warning(sensitivityKey + " (" + rotation + ") must be in (0, 180]; using the default "
                    + DEFAULT_ROTATION_THRESHOLD);
            rotation = DEFAULT_ROTATION_THRESHOLD;
        }

        Set<GameMode> exemptGameModes = EnumSet.noneOf(GameMode.class);
        for (String name : config.getStringList("exempt-gamemodes")) {
            try {
                // Locale.ROOT keeps upper-casing independent of the server locale. Trimming lets "
                // creative" match CREATIVE.
                exemptGameModes.add(GameMode.valueOf(name.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                log.warning("exempt-gamemodes: unknown game mode '" + name + "' ignored");
            }
        }

        WorldRule worlds = worldRule(config, log);

        String language = config.getString("language", DEFAULT_LANGUAGE);
        if (language == null || language.trim().isEmpty()) language = DEFAULT_LANGUAGE;

        List<String> commands = new ArrayList<>();
        for (String line : config.getStringList("commands-on-kick")) {
            // Blank entries are dropped. The kept lines are stored untrimmed.
            if (line == null || line.trim().isEmpty()) continue;
            commands.add(line);
        }

        String licenseKey = config.getString("license.key", "");

        return new Settings(global, ranks, null, (float) rotation,
                config.getBoolean("count-chat-as-activity", true),
                config.getBoolean("count-commands-as-activity", false),
                exemptGameModes,
                worlds,
                config.getBoolean("broadcast-afk-status", true),
                config.getBoolean("use-titles", true),
                config.getBoolean("sync-with-essentials", true),
                commands,
                language.trim().toLowerCase(Locale.ROOT),
                config.getBoolean("banner", true),
                config.getBoolean("telemetry.enabled", true),
                !config.isSet("updates.check") && config.isSet("update-check")
                        ? config.getBoolean("update-check", true)
                        : config.getBoolean("updates.check", true),
                config.getBoolean("updates.download", true),
                licenseKey == null ? "" : licenseKey.trim());
    }

    /** The world rule, reading both schemas: the current block and the older exempt-worlds list. */
    static WorldRule worldRule(ConfigurationSection config, Logger log) {
        // The old list is used only when no worlds block exists. If both are set, the worlds block
        // wins and exempt-worlds is ignored.
        if (!config.isSet("worlds") && config.isSet("exempt-worlds")) {
            // Old semantics: everywhere but the listed worlds.
            return new WorldRule(WorldRule.Mode.EXCEPT, config.getStringList("exempt-worlds"));
        }
        WorldRule.Mode mode = WorldRule.Mode.EXCEPT;
        // The value is read as an Object and turned into text, so a value YAML parses as a
        // non-string is still matched as a word.
        Object raw = config.get("worlds.mode");
        if (raw != null) {
            WorldRule.Mode parsed = WorldRule.mode(String.valueOf(raw));
            if (parsed == null) {
                log.warning("worlds.mode: '" + raw + "' is neither except nor only; using except");
            } else {
                mode = parsed;
            }
        }
        return new WorldRule(mode, config.getStringList("worlds.list"));
    }

    /**
     * Reads the ranks section: a mapping from a LuckPerms group to that group's timer values.
     * A rank that omits a key falls back to {@code global}.
     */
    private static Map<String, RankSettings> loadRanks(ConfigurationSection config, RankSettings global, Logger log) {
        Map<String, RankSettings> ranks = new LinkedHashMap<>();
        ConfigurationSection section = config.getConfigurationSection("ranks");
        if (section == null) {
            // An empty ranks entry passes silently. Only a set, non-section value draws the
            // warning.
            if (config.isSet("ranks") && config.get("ranks") != null) {
                log.warning("ranks must be a section of group names (see the bundled config.yml); ignored");
            }
            return ranks;
        }
        for (String rawName : section.getKeys(false)) {
            // Names are stored trimmed and lower-cased. effective() looks up the key exactly as
            // given, so callers must pass the same form.
            String name = rawName.trim().toLowerCase(Locale.ROOT);
            ConfigurationSection rank = section.getConfigurationSection(rawName);
            if (rank == null) {
                log.warning("ranks." + rawName + " must be a section with afk-after / kick-after / warn-before-kick / bypass; ignored");
                continue;
            }
            // After normalisation, "Admin" and "admin" are the same key. The later one is skipped.
            if (ranks.containsKey(name)) {
                log.warning("ranks." + rawName + " is listed twice (group names are case-insensitive); the first one wins");
                continue;
            }
            ranks.put(name, loadRank(name, rank, global, log));
        }
        return ranks;
    }

    private static RankSettings loadRank(String name, ConfigurationSection rank, RankSettings global, Logger log) {
        String prefix = "ranks." + name + ".";
        for (String key : rank.getKeys(false)) {
            if (!RANK_KEYS.contains(key)) {
                log.warning(prefix + key + " is not a per-rank key (allowed: afk-after, kick-after, warn-before-kick, bypass); ignored");
            }
        }

        int afkAfter = global.afkAfterSeconds;
        if (rank.isSet("afk-after")) {
            // isInt rejects decimals and strings, which getInt would otherwise read as some number
            // instead of failing.
            if (rank.isInt("afk-after") && rank.getInt("afk-after") >= MIN_AFK_AFTER) {
                afkAfter = rank.getInt("afk-after");
            } else {
                log.warning(prefix + "afk-after (" + rank.get("afk-after") + ") must be a whole number "
                        + "of at least " + MIN_AFK_AFTER + "; using the global afk-after "
                        + global.afkAfterSeconds);
            }
        }
        int kickAfter = global.kickAfterSeconds;
        if (rank.isSet("kick-after")) {
            // The value is only used when isInt holds, so reading it first is harmless.
            int value = rank.getInt("kick-after");
            // Must still be greater than the afk-after just resolved.
            if (!rank.isInt("kick-after") || value < 0 || (value != 0 && value <= afkAfter)) {
                log.warning(prefix + "kick-after (" + rank.get("kick-after") + ") must be 0 (no kick) "
                        + "or greater than afk-after (" + afkAfter + "); using the global kick-after "
                        + global.kickAfterSeconds);
            } else {
                kickAfter = value;
            }
        }
        // This catches a rank that sets only afk-after, at or above the inherited kick-after. For
        // example, afk-after 1500 against the global kick-after 1200 reverts afk-after to the
        // global 300.
        if (kickAfter != 0 && kickAfter <= afkAfter) {
            log.warning(prefix + "afk-after (" + afkAfter + ") is not lower than kick-after (" + kickAfter
                    + "); using the global afk-after " + global.afkAfterSeconds);
            afkAfter = global.afkAfterSeconds;
        }
        int warnBeforeKick = global.warnBeforeKickSeconds;
        if (rank.isSet("warn-before-kick")) {
            int value = rank.getInt("warn-before-kick");
            if (!rank.isInt("warn-before-kick") || value < 0 || (kickAfter > 0 && value >= kickAfter)) {
                log.warning(prefix + "warn-before-kick (" + rank.get("warn-before-kick")
                        + ") must be between 0 and kick-after (" + kickAfter
                        + ") exclusive; using the global warn-before-kick " + global.warnBeforeKickSeconds);
            } else {
                warnBeforeKick = value;
            }
        }
        // Catches an override lowering kick-after below the inherited warning lead.
        if (kickAfter > 0 && warnBeforeKick >= kickAfter) {
            log.warning(prefix + "warn-before-kick (" + warnBeforeKick + ") is not lower than kick-after ("
                    + kickAfter + "); using 0 (no warning) for this rank");
            warnBeforeKick = 0;
        }
        boolean bypass = false;
        if (rank.isSet("bypass")) {
            if (rank.isBoolean("bypass")) bypass = rank.getBoolean("bypass");
            else log.warning(prefix + "bypass (" + rank.get("bypass") + ") must be true or false; using false");
        }
        return new RankSettings(name, afkAfter, kickAfter, warnBeforeKick, bypass);
    }

    /** The timers that apply to a player of the given group, or the global ones when no active rank matches. */
    RankSettings effective(String rankKey) {
        if (rankKey != null) {
            RankSettings rank = ranks.get(rankKey);
            if (rank != null) return rank;
        }
        return global;
    }

    /** How long a player's quit timestamp is kept. */
    long quitRetentionMillis() {
        return quitRetentionMillis;
    }
}
