package fyi.coolapps.afkwarden;

/**
 * A resolved set of timing/bypass settings. Fields are in seconds
 * (as configured); the millis helpers convert.
 */
final class RankSettings {
    final String name;
    final int afkAfterSeconds;
    final int kickAfterSeconds;
    final int warnBeforeKickSeconds;
    final boolean bypass;

    RankSettings(String name, int afkAfterSeconds, int kickAfterSeconds, int warnBeforeKickSeconds,
            boolean bypass) {
        this.name = name;
        this.afkAfterSeconds = afkAfterSeconds;
        this.kickAfterSeconds = kickAfterSeconds;
        this.warnBeforeKickSeconds = warnBeforeKickSeconds;
        this.bypass = bypass;
    }

    long afkAfterMillis() {
        // The 1000L makes this long arithmetic, because an int product would overflow above
        // 2,147,483 seconds.
        return afkAfterSeconds * 1000L;
    }

    long kickAfterMillis() {
        return kickAfterSeconds * 1000L;
    }

    long warnBeforeKickMillis() {
        return warnBeforeKickSeconds * 1000L;
    }

    /**
     * Retention period in seconds: the kick threshold, or the AFK threshold
     * if kicking is disabled.
     */
    long retentionSeconds() {
        // A kick threshold of zero or less means kicking is off. For example, kick 0 and AFK 300
        // give 300.
        return kickAfterSeconds > 0 ? kickAfterSeconds : afkAfterSeconds;
    }
}
