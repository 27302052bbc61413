/* Stand-in for LuckPerms: only what AFKWarden calls, behind the real net.luckperms:api interfaces. */
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.LuckPermsEvent;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryOptions;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in named {@code LuckPerms}. Registers a LuckPerms API object with LuckPermsProvider while
 * enabled. It answers getEventBus().subscribe, getUserManager().getUser(UUID),
 * User.getUniqueId/getUsername/getQueryOptions/getInheritedGroups and Group.getName/getWeight; any
 * other method throws UnsupportedOperationException. A player who joins becomes a loaded user in
 * group {@code default} (weight 0); console {@code group NAME GROUP WEIGHT} adds a group and fires a
 * UserDataRecalculateEvent for a loaded user.
 */
public final class LuckPermsStandIn extends JavaPlugin implements Listener {

    /* Returned by an answer for a method the stand-in does not implement. */
    private static final Object UNSUPPORTED = new Object();

    private final Map<String, Integer> weights = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> groups = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Set<UUID> loaded = ConcurrentHashMap.newKeySet();
    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private LuckPerms api;

    @Override
    public void onEnable() {
        weights.put("default", 0);
        UserManager userManager = proxy(UserManager.class, (name, args) ->
                name.equals("getUser") && args.length == 1 && args[0] instanceof UUID ? user((UUID) args[0]) : UNSUPPORTED);
        EventBus eventBus = proxy(EventBus.class, (name, args) ->
                name.equals("subscribe") && args.length >= 2 ? subscribe(args) : UNSUPPORTED);
        api = proxy(LuckPerms.class, (name, args) -> {
            switch (name) {
                case "getUserManager":
                    return userManager;
                case "getEventBus":
                    return eventBus;
                default:
                    return UNSUPPORTED;
            }
        });
        provider("register", api);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        provider("unregister", null);
        subscriptions.clear();
    }

    /** Loads the joining player's user before other plug-ins see the join. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        names.put(id, event.getPlayer().getName());
        // The user stays loaded after the player quits, since nothing removes it from loaded; the
        // LuckPerms plug-in loads a user during login, before the join event, and unloads it some
        // time after the player leaves.
        loaded.add(id);
    }

    /** Console {@code group NAME GROUP WEIGHT}: the user inherits the group (which now has that weight). */
    void addGroup(String name, UUID id, String group, int weight) {
        weights.put(group, weight);
        names.putIfAbsent(id, name);
        groupsOf(id).add(group);
        getLogger().info(name + " now inherits group " + group + " (weight " + weight + ")"
                + (loaded.contains(id) ? "; UserDataRecalculateEvent fired" : "; not a loaded user, no event"));
        if (loaded.contains(id)) {
            User user = user(id);
            UserDataRecalculateEvent event = proxy(UserDataRecalculateEvent.class, (method, args) -> {
                switch (method) {
                    case "getUser":
                        return user;
                    case "getLuckPerms":
                        return api;
                    case "getEventType":
                        return UserDataRecalculateEvent.class;
                    default:
                        return UNSUPPORTED;
                }
            });
            for (Subscription subscription : subscriptions) {
                if (subscription.type.isInstance(event)) {
                    try {
                        subscription.handler.accept(event);
                    } catch (RuntimeException e) {
                        getLogger().warning("A UserDataRecalculateEvent handler failed: " + e);
                    }
                }
            }
        }
    }

    private Set<String> groupsOf(UUID id) {
        return groups.computeIfAbsent(id, k -> {
            Set<String> set = new LinkedHashSet<>();
            set.add("default");
            return Collections.synchronizedSet(set);
        });
    }

    /* The loaded user, or null for a player who has not joined. */
    private User user(UUID id) {
        if (!loaded.contains(id)) {
            return null;
        }
        return users.computeIfAbsent(id, k -> {
            // Every QueryOptions method throws here, while in LuckPerms these options carry the
            // user's contexts and flags.
            QueryOptions options = proxy(QueryOptions.class, (name, args) -> UNSUPPORTED);
            return proxy(User.class, (name, args) -> {
                switch (name) {
                    case "getUniqueId":
                        return id;
                    case "getUsername":
                        return names.get(id);
                    case "getQueryOptions":
                        return options;
                    // Gives only the groups added to this user, in the order added, and ignores
                    // the QueryOptions argument; LuckPerms resolves the groups by those options
                    // and includes groups inherited through other groups.
                    case "getInheritedGroups":
                        List<Group> list = new ArrayList<>();
                        synchronized (groupsOf(id)) {
                            for (String group : groupsOf(id)) {
                                list.add(group(group));
                            }
                        }
                        return list;
                    default:
                        return UNSUPPORTED;
                }
            });
        });
    }

    private Group group(String groupName) {
        return proxy(Group.class, (name, args) -> {
            switch (name) {
                case "getName":
                    return groupName;
                case "getWeight":
                    Integer weight = weights.get(groupName);
                    return weight == null ? OptionalInt.empty() : OptionalInt.of(weight);
                default:
                    return UNSUPPORTED;
            }
        });
    }

    /* subscribe([plugin,] Class, Consumer) */
    private EventSubscription<?> subscribe(Object[] args) {
        // The plugin argument of the three-argument form is dropped, so the subscription outlives
        // that plug-in; in LuckPerms such a subscription is closed when the plug-in is disabled.
        @SuppressWarnings("unchecked")
        Subscription subscription = new Subscription((Class<? extends LuckPermsEvent>) args[args.length - 2],
                (Consumer<Object>) args[args.length - 1]);
        subscriptions.add(subscription);
        return proxy(EventSubscription.class, (name, a) -> {
            switch (name) {
                case "close":
                    subscriptions.remove(subscription);
                    return null;
                case "isActive":
                    return subscriptions.contains(subscription);
                case "getEventClass":
                    return subscription.type;
                case "getHandler":
                    return subscription.handler;
                default:
                    return UNSUPPORTED;
            }
        });
    }

    /* LuckPermsProvider.register(LuckPerms) / unregister(), which are not public: as LuckPerms itself does. */
    private static void provider(String method, LuckPerms api) {
        try {
            Method m = api == null ? LuckPermsProvider.class.getDeclaredMethod(method)
                    : LuckPermsProvider.class.getDeclaredMethod(method, LuckPerms.class);
            m.setAccessible(true);
            if (api == null) {
                m.invoke(null);
            } else {
                m.invoke(null, api);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LuckPermsProvider." + method + " failed", e);
        }
    }

    /** Answers a method by name and arguments; UNSUPPORTED makes it throw. */
    private interface Answer {
        Object answer(String name, Object[] args);
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            switch (method.getName()) {
                case "equals":
                    if (a.length == 1) {
                        return self == a[0];
                    }
                    break;
                case "hashCode":
                    if (a.length == 0) {
                        return System.identityHashCode(self);
                    }
                    break;
                case "toString":
                    if (a.length == 0) {
                        return "LuckPerms stand-in " + type.getSimpleName();
                    }
                    break;
                default:
                    break;
            }
            Object result = answer.answer(method.getName(), a);
            if (result == UNSUPPORTED) {
                throw new UnsupportedOperationException("LuckPerms stand-in: " + type.getSimpleName() + "."
                        + method.getName() + " is not implemented");
            }
            return result;
        });
        return type.cast(proxy);
    }

    private static final class Subscription {

        final Class<? extends LuckPermsEvent> type;
        final Consumer<Object> handler;

        Subscription(Class<? extends LuckPermsEvent> type, Consumer<Object> handler) {
            this.type = type;
            this.handler = handler;
        }
    }
}
