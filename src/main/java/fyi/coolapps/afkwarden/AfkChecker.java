/*
 * Runs as a periodic task that first purges retained quit records and then checks each online
 * player in turn. For each player it finds or creates a PlayerState, resolves the effective
 * settings for the player's rank, and reads the view direction, boat status and exemption. It
 * passes these to Timeline.step, which fills one reused Verdict. The verdict's flags then drive
 * the effects in a fixed order: the back effects, the AFK effects, re-asserting the Essentials
 * flag, the warning and the kick. The scratch Location and the Verdict are reused across players
 * and runs, so two overlapping runs would overwrite each other's values.
 */
package fyi.coolapps.afkwarden;

import fyi.coolapps.afkwarden.lib.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import fyi.coolapps.afkwarden.lib.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Player;

/**
 * The periodic check: feeds each online player into {@link Timeline} and turns
 * its verdict into the AFK status, the warning and the kick.
 */
final class AfkChecker implements Runnable {
    /**
     * Title timings are in server ticks, so at 20 ticks per second this is 0.5 s fade-in, 4 s on
     * screen and 1 s fade-out.
     */
    private static final int TITLE_FADE_IN = 10;
    private static final int TITLE_STAY = 80;
    private static final int TITLE_FADE_OUT = 20;
    private static final long ERROR_LOG_INTERVAL_MILLIS = 60_000;

    private final AFKWarden plugin;
    /**
     * getLocation(scratch) fills this object in place, so no new Location is built for each player
     * on each run.
     */
    private final Location scratch = new Location(null, 0, 0, 0);
    /**
     * Overwritten by Timeline.step for each player and read right after it, before the next player
     * is stepped.
     */
    private final Timeline.Verdict verdict = new Timeline.Verdict();

    /**
     * Shared by all players and starting at 0, so the first failure is always logged. With
     * failures at 0 s, 30 s and 61 s, only the first and the third are logged.
     */
    private long lastErrorLogMillis;

    AfkChecker(AFKWarden plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        Settings settings = plugin.settings();
        ActivityTracker tracker = plugin.tracker();
        long now = System.currentTimeMillis();
        tracker.purgeQuits(now, settings.quitRetentionMillis());

        // Copied before iterating, because kicks made inside the loop can change the online
        // collection.
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        for (Player player : players) {
            // A failure for one player is caught here, so the remaining players are still checked
            // on this run.
            try {
                check(player, settings, now);
            } catch (RuntimeException ex) {
                if (now - lastErrorLogMillis >= ERROR_LOG_INTERVAL_MILLIS) {
                    lastErrorLogMillis = now;
                    plugin.getLogger().log(Level.WARNING,
                            "Check of " + player.getName() + " failed (further errors within a minute are not logged)", ex);
                }
            }
        }
    }

    private void check(Player player, Settings settings, long now) {
        PlayerState state = plugin.tracker().get(player.getUniqueId());
        if (state == null) {
            // A player without state gets one here, so their timeline starts from this check.
            state = plugin.track(player);   // not tracked yet: start now
        }

        RankSettings effective = settings.effective(plugin.rankOf(state, settings));

        // Returns scratch itself, so view and scratch are the same object.
        Location view = player.getLocation(scratch);
        boolean inBoat = player.getVehicle() instanceof Boat;
        boolean exempt = isExempt(player, state, settings);

        Timeline.step(state, effective, settings.rotationThresholdDegrees,
                view.getYaw(), view.getPitch(), inBoat, exempt, now, verdict);
        if (verdict.skip) {
            return;
        }
        if (verdict.kickCancelled) {
            plugin.getLogger().warning(player.getName() + " is still online after the idle kick (another plugin"
                    + " cancelled it); giving them a fresh timer");
        }
        if (verdict.back) {
            backEffects(player, state, settings, verdict.announceBack);
        }
        if (verdict.afk) {
            afkEffects(player, state, settings);
        }
        // Runs on every check while the player is AFK, not only on the check where they became
        // AFK. It only acts when this plugin set the flag, so an AFK flag set by anything else is
        // left alone.
        if (state.afk && state.essentialsSetByUs) {
            // Re-assert the Essentials AFK flag we set, in case it was cleared elsewhere.
            EssentialsHook hook = plugin.essentials();
            if (hook != null && !hook.isAfk(player)) {
                hook.setAfk(player, true);
            }
        }
        if (verdict.warn) {
            warn(player, settings, verdict.warnSeconds);
        }
        // The warning is handled before the kick, so a verdict with both flags set sends the
        // warning first.
        if (verdict.kick) {
            kick(player, settings, verdict.idleSeconds);
        }
    }

    /**
     * Bypass permission, bypass rank, an exempt game mode, or a world the plugin
     * does not apply in.
     */
    boolean isExempt(Player player, PlayerState state, Settings settings) {
        // Checks the same four conditions as exemptReason; the two methods must change together or
        // the command output and the actual behaviour will disagree.
        return player.hasPermission(AFKWarden.PERMISSION_BYPASS)
                || settings.effective(plugin.rankOf(state, settings)).bypass
                || settings.exemptGameModes.contains(player.getGameMode())
                || !settings.worlds.applies(player.getWorld().getName());
    }

    /** i18n phrase naming what exempts a player right now, or null when nothing does. */
    String exemptReason(Player player, PlayerState state, Settings settings) {
        // Returns the first cause found, in the order permission, rank, game mode, world. A player
        // with the bypass permission who is also in an excluded world gets only the permission
        // phrase.
        Messages messages = plugin.messages();
        if (player.hasPermission(AFKWarden.PERMISSION_BYPASS)) {
            return messages.raw("exempt-permission");
        }
        String rank = plugin.rankOf(state, settings);
        if (settings.effective(rank).bypass) {
            // The value is put into the raw phrase as text before any message parsing happens.
            return messages.raw("exempt-rank").replace("<value>", rank);
        }
        if (settings.exemptGameModes.contains(player.getGameMode())) {
            return messages.raw("exempt-gamemode").replace("<value>", player.getGameMode().name());
        }
        if (!settings.worlds.applies(player.getWorld().getName())) {
            return messages.raw("exempt-world").replace("<value>", player.getWorld().getName());
        }
        return null;
    }

    private void afkEffects(Player player, PlayerState state, Settings settings) {
        Messages messages = plugin.messages();
        messages.send(player, "afk-enter");
        if (settings.useTitles) {
            title(player, "afk-title", "afk-subtitle");
        }
        if (settings.broadcastAfkStatus) {
            broadcast("broadcast-afk", player.getName());
        }
        EssentialsHook hook = plugin.essentials();
        // If Essentials already has the player AFK, essentialsSetByUs stays false, so backEffects
        // later leaves that flag untouched.
        if (hook != null && !hook.isAfk(player)) {
            hook.setAfk(player, true);
            state.essentialsSetByUs = true;
        }
    }

    /** Marks the player back from AFK without announcing it. */
    void markBack(Player player, PlayerState state, Settings settings) {
        // Clears the AFK state directly, without going through Timeline, so the next check starts
        // from a player who is not AFK and not warned.
        state.afk = false;
        state.warnedAtMillis = 0;
        backEffects(player, state, settings, false);
    }

    /** Clears the Essentials AFK flag only if we set it. */
    private void backEffects(Player player, PlayerState state, Settings settings, boolean announce) {
        if (announce) {
            plugin.messages().send(player, "afk-exit");
            if (settings.broadcastAfkStatus) {
                broadcast("broadcast-back", player.getName());
            }
        }
        // The ownership mark is cleared even when the hook is null, so a later hook cannot be told
        // to clear a flag this plugin no longer owns.
        if (state.essentialsSetByUs) {
            state.essentialsSetByUs = false;
            EssentialsHook hook = plugin.essentials();
            if (hook != null) {
                hook.setAfk(player, false);
            }
        }
    }

    private void warn(Player player, Settings settings, long remainingSeconds) {
        plugin.messages().send(player, "kick-warning", timeResolver(remainingSeconds));
        if (settings.useTitles) {
            title(player, "kick-warning-title", "kick-warning-subtitle", timeResolver(remainingSeconds));
        }
    }

    /** Console commands first, then — while the player is still online — the kick. */
    private void kick(Player player, Settings settings, long idleSeconds) {
        // Commands run in config order. A failing command is logged, and the commands after it
        // still run.
        for (String command : settings.commandsOnKick) {
            String line = command.replace("%player%", player.getName());
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("commands-on-kick '" + line + "' failed: " + ex);
            }
        }
        if (!player.isOnline()) {
            return;     // a command kicked them first; don't produce a second kick
        }
        plugin.getLogger().info("Kicking " + player.getName() + " for being idle " + Messages.formatTime(idleSeconds));
        player.kickPlayer(plugin.messages().textStandardColours("kick-reason", timeResolver(idleSeconds)));
    }

    /** Sends the title pair unless both lines are switched off; a switched-off line is sent blank. */
    private void title(Player player, String titleKey, String subtitleKey, TagResolver... resolvers) {
        Messages messages = plugin.messages();
        // With the title switched off and the subtitle on, the player gets an empty title line and
        // the subtitle.
        boolean noTitle = messages.isOff(titleKey);
        boolean noSubtitle = messages.isOff(subtitleKey);
        if (noTitle && noSubtitle) {
            return;
        }
        player.sendTitle(
                noTitle ? "" : messages.text(titleKey, resolvers),
                noSubtitle ? "" : messages.text(subtitleKey, resolvers),
                TITLE_FADE_IN, TITLE_STAY, TITLE_FADE_OUT);
    }

    private void broadcast(String key, String playerName) {
        Messages messages = plugin.messages();
        // A switched-off key sends nothing at all, to the console as well.
        if (messages.isOff(key)) {
            return;
        }
        // An unparsed placeholder inserts the name as literal text, so tag-like characters in a
        // name are not read as formatting.
        String line = messages.text(key, Placeholder.unparsed("player", playerName));
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.sendMessage(line);
        }
        // Also show it in the console.
        Bukkit.getConsoleSender().sendMessage(line);
    }

    /**
     * For 90 seconds, <seconds> becomes "90" and <time> becomes whatever Messages.formatTime makes
     * of 90.
     */
    static TagResolver timeResolver(long seconds) {
        return TagResolver.resolver(
                Placeholder.unparsed("time", Messages.formatTime(seconds)),
                Placeholder.unparsed("seconds", Long.toString(seconds)));
    }
}
