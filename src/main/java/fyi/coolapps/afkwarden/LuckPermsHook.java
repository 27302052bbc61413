package fyi.coolapps.afkwarden;

import java.util.List;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;

/**
 * Reads ranks through LuckPerms. Resolves a player's inherited groups against the configured ranks.
 */
final class LuckPermsHook {

    /**
     * LuckPermsProvider.get() throws when the LuckPerms API is not loaded, so this hook can only
     * be built while LuckPerms is enabled.
     */
    private final LuckPerms luckPerms = LuckPermsProvider.get();
    private final EventSubscription<UserDataRecalculateEvent> subscription;

    LuckPermsHook(AFKWarden plugin, ActivityTracker tracker) {
        subscription = luckPerms.getEventBus().subscribe(plugin, UserDataRecalculateEvent.class,
                event -> tracker.invalidateRank(event.getUser().getUniqueId()));
    }

    /** The resolved configured rank of the player, or null when the user is not loaded. */
    String resolveRank(UUID uuid, List<String> configuredRanks) {
        User user = luckPerms.getUserManager().getUser(uuid);
        // getUser only sees users already in memory; nothing is loaded here.
        if (user == null) return null;
        RankResolver resolver = new RankResolver(configuredRanks);
        for (Group group : user.getInheritedGroups(user.getQueryOptions())) {
            // A group with no weight counts as weight 0.
            resolver.offer(group.getName(), group.getWeight().orElse(0));
        }
        return resolver.result();
    }

    void close() {
        subscription.close();
    }
}
