/* Stand-in for EssentialsX: only what AFKWarden calls (users' AFK flags, a few settings). */
package standin;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.earth2me.essentials.IEssentials;
import com.earth2me.essentials.ISettings;
import com.earth2me.essentials.User;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in named {@code Essentials}. Its settings come from plugins/Essentials/config.yml
 * (absent keys: auto-afk 300, auto-afk-timeout -1, the cancel-afk-on-* and broadcast-afk-message
 * true). Each change of a user's AFK flag is logged: {@code [Essentials] NAME is now AFK (cause X)}.
 */
public final class EssentialsStandIn extends JavaPlugin implements IEssentials {

    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    private volatile ISettings settings;

    @Override
    public void onEnable() {
        // Settings are read once, on enable, from whatever config.yml exists, and no default file
        // is written, unlike EssentialsX, which creates its config.yml on first start.
        settings = new Settings(YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml")));
    }

    @Override
    public User getUser(Player player) {
        return users.computeIfAbsent(player.getUniqueId(), id -> new User(player.getName(), getLogger()));
    }

    @Override
    public ISettings getSettings() {
        return settings;
    }

    private static final class Settings implements ISettings {

        private final long autoAfk;
        private final long autoAfkTimeout;
        private final boolean cancelOnMove;
        private final boolean cancelOnInteract;
        private final boolean cancelOnFish;
        private final boolean broadcast;

        Settings(YamlConfiguration config) {
            autoAfk = number(config, "auto-afk", 300);
            autoAfkTimeout = config.isSet("auto-afk-timeout") ? number(config, "auto-afk-timeout", -1)
                    : number(config, "auto-afk-kick", -1);
            cancelOnMove = config.getBoolean("cancel-afk-on-move", true);
            cancelOnInteract = config.getBoolean("cancel-afk-on-interact", true);
            cancelOnFish = config.getBoolean("cancel-afk-on-fish", true);
            broadcast = config.getBoolean("broadcast-afk-message", true);
        }

        private static long number(YamlConfiguration config, String key, long def) {
            Object value = config.get(key);
            return value instanceof Number ? ((Number) value).longValue() : def;
        }

        @Override
        public long getAutoAfk() {
            return autoAfk;
        }

        @Override
        public long getAutoAfkTimeout() {
            return autoAfkTimeout;
        }

        @Override
        public boolean cancelAfkOnMove() {
            return cancelOnMove;
        }

        @Override
        public boolean cancelAfkOnInteract() {
            return cancelOnInteract;
        }

        @Override
        public boolean cancelAfkOnFish() {
            return cancelOnFish;
        }

        @Override
        public boolean broadcastAfkMessage() {
            return broadcast;
        }
    }
}
