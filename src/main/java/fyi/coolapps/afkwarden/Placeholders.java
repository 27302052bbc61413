package fyi.coolapps.afkwarden;

/**
 * Answers PlaceholderAPI requests from the tracker's own state. Unknown params return `null`, which
 * PlaceholderAPI renders as a literal, rather than `""`.
 */
final class Placeholders {

    static final String IDENTIFIER = "afkwarden";

    private Placeholders() {}

    /** Resolves `params` for `state`. */
    static String value(ActivityTracker tracker, PlayerState state, String params, long now) {
        // afk_count needs no player, so it is answered before the state is checked.
        if (params.equalsIgnoreCase("afk_count")) {
            return Integer.toString(tracker.afkCount());
        }

        // Validate the param first: unknown params answer null, known ones answer "" for an unknown
        // player.
        boolean known = params.equalsIgnoreCase("afk") || params.equalsIgnoreCase("idle_seconds")
                || params.equalsIgnoreCase("rank");
        // All param names match regardless of case.
        if (!known) return null;

        if (state == null) return "";
        if (params.equalsIgnoreCase("afk")) {
            return Boolean.toString(state.afk);
        }
        if (params.equalsIgnoreCase("idle_seconds")) {
            // Integer division truncates: 1999 ms reads as 1. Activity stamped after `now` reads
            // as 0.
            return Long.toString(Math.max(0L, (now - state.lastActivityMillis) / 1000L));
        }
        String rank = state.rankKey;
        // "none" means no configured rank has been resolved for the player.
        return rank != null ? rank : "none";
    }
}
