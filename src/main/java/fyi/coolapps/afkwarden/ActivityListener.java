package fyi.coolapps.afkwarden;

import fyi.coolapps.afkwarden.lib.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import fyi.coolapps.afkwarden.update.UpdateChecker;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Starts and ends tracking, and hands chat, commands and clicks to the player's state. The view,
 * boats, exemptions, the warning and the kick are the checker's: nothing else is listened to.
 * Every handler only observes (MONITOR) and also takes cancelled events: chat plugins cancel chat
 * to send it themselves and menus cancel clicks, yet the player was at the keyboard.
 */
final class ActivityListener implements Listener {

    private final AFKWarden plugin;

    ActivityListener(AFKWarden plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        plugin.track(player);
        plugin.joined(player);
        UpdateChecker updates = plugin.updates();
        UpdateChecker.Release release = updates != null ? updates.newer() : null;
        if (release != null && player.hasPermission(AFKWarden.PERMISSION_ADMIN)) {
            plugin.messages().send(player, "update-available",
                    Placeholder.unparsed("version", release.version),
                    Placeholder.unparsed("current", plugin.build().version),
                    Placeholder.unparsed("url", release.url));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        plugin.tracker().quit(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    /** Fired off the main thread: only the tracker's concurrent map and volatile fields are touched. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChat(AsyncPlayerChatEvent event) {
        if (plugin.settings().countChat) {
            accept(event.getPlayer(), event.getMessage());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (plugin.settings().countCommands) {
            accept(event.getPlayer(), event.getMessage());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClick(InventoryClickEvent event) {
        HumanEntity who = event.getWhoClicked();
        PlayerState state = who instanceof Player ? plugin.tracker().get(who.getUniqueId()) : null;
        if (state != null) {
            state.acceptClick(event.getAction() != InventoryAction.NOTHING, event.getRawSlot(),
                    System.currentTimeMillis());
        }
    }

    private void accept(Player player, String message) {
        PlayerState state = plugin.tracker().get(player.getUniqueId());
        if (state != null) {
            state.acceptChat(message, System.currentTimeMillis());
        }
    }
}
