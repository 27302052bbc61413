package fyi.coolapps.afkwarden;

import java.util.List;
import java.util.Locale;

/**
 * Per-player rank resolution: the highest-weight group that is one of the
 * configured rank names wins; ties go to the earliest-listed name.
 * {@link #result} is the winning config name, or null when no offered group
 * is tracked.
 */
final class RankResolver {

    private final List<String> rankNames;
    private String best;
    private int bestWeight;
    private int bestIndex;

    RankResolver(List<String> rankNames) {
        this.rankNames = rankNames;
    }

    void offer(String groupName, int weight) {
        if (groupName == null) {
            return;
        }
        // Only the group name is lower-cased, so configured rank names must already be lower case
        // to match.
        int idx = rankNames.indexOf(groupName.toLowerCase(Locale.ROOT));
        if (idx < 0) {
            return;
        }
        // best == null lets the first match win whatever its weight, including a negative one.
        // With equal weights, the lower list index is kept.
        if (best == null || weight > bestWeight || (weight == bestWeight && idx < bestIndex)) {
            best = rankNames.get(idx);
            bestWeight = weight;
            bestIndex = idx;
        }
    }

    String result() {
        return best;
    }
}
