package fyi.coolapps.afkwarden;

import fyi.coolapps.afkwarden.lib.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import fyi.coolapps.afkwarden.lib.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import fyi.coolapps.afkwarden.license.Answer;
import fyi.coolapps.afkwarden.license.LicenseKeys;
import fyi.coolapps.afkwarden.license.LicenseService;
import fyi.coolapps.afkwarden.license.LicenseState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /afkwarden (alias /afkw): the overview, reload, the status of a player and the license. Every
 * text comes from the messages file.
 */
final class AFKWardenCommand implements CommandExecutor, TabCompleter {

    private static final List<String> SUBCOMMANDS = Arrays.asList("reload", "status", "license");
    private static final List<String> LICENSE_ACTIONS = Arrays.asList("activate", "deactivate");

    private final AFKWarden plugin;

    AFKWardenCommand(AFKWarden plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Messages messages = plugin.messages();
        // plugin.yml declares the permission too, but a server may hand the command out anyway
        // (a permissions plugin overriding it); the refusal here does not depend on that.
        if (!sender.hasPermission(AFKWarden.PERMISSION_ADMIN)) {
            messages.send(sender, "no-permission");
            return true;
        }
        if (args.length == 0) {
            overview(sender);
            return true;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload":
                if (args.length != 1) {
                    messages.send(sender, "usage-reload");
                } else {
                    reload(sender);
                }
                return true;
            case "status":
                if (args.length != 2) {
                    messages.send(sender, "usage-status");
                } else {
                    status(sender, args[1]);
                }
                return true;
            case "license":
                license(sender, args);
                return true;
            default:
                messages.send(sender, "unknown-subcommand", Placeholder.unparsed("value", args[0]));
                usage(sender);
                return true;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission(AFKWarden.PERMISSION_ADMIN)) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            return matching(SUBCOMMANDS, args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("status")) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                names.add(player.getName());
            }
            return matching(names, args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("license")) {
            return matching(LICENSE_ACTIONS, args[1]);
        }
        return Collections.emptyList();
    }

    private static List<String> matching(List<String> options, String typed) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                result.add(option);
            }
        }
        return result;
    }

    private void overview(CommandSender sender) {
        Messages messages = plugin.messages();
        messages.send(sender, "info-version",
                Placeholder.unparsed("version", plugin.build().version),
                Placeholder.unparsed("edition", plugin.license().tier().displayName()));
        timers(sender);
        messages.send(sender, "info-hooks",
                Placeholder.component("essentials", messages.component(plugin.essentials() != null ? "hooked" : "not-hooked")),
                Placeholder.component("luckperms", plugin.luckPermsHooked()
                        ? messages.component("hooked-luckperms",
                                Placeholder.unparsed("value", Integer.toString(plugin.ranksInEffect())))
                        : messages.component("not-hooked")),
                Placeholder.component("papi", messages.component(plugin.papiHooked() ? "hooked" : "not-hooked")));
        usage(sender);
    }

    /* The global timers of the settings in force, with the tier limits applied. */
    private void timers(CommandSender sender) {
        Messages messages = plugin.messages();
        RankSettings global = plugin.settings().global;
        messages.send(sender, "info-timers",
                Placeholder.unparsed("afk", Messages.formatTime(global.afkAfterSeconds)),
                // 0 never kicks, so "0s" would read as an instant kick.
                global.kickAfterSeconds > 0
                        ? Placeholder.unparsed("kick", Messages.formatTime(global.kickAfterSeconds))
                        : Placeholder.component("kick", messages.component("never")),
                Placeholder.unparsed("warn", Messages.formatTime(global.warnBeforeKickSeconds)));
    }

    private void usage(CommandSender sender) {
        Messages messages = plugin.messages();
        messages.send(sender, "usage-reload");
        messages.send(sender, "usage-status");
        messages.send(sender, "usage-license");
    }

    private void reload(CommandSender sender) {
        String error = plugin.reload();
        if (error == null) {
            plugin.messages().send(sender, "reloaded");
            // The timers now in force, so the owner sees at once what the edit changed.
            timers(sender);
        } else {
            plugin.messages().send(sender, "reload-failed", Placeholder.unparsed("value", error));
        }
    }

    private void status(CommandSender sender, String name) {
        Messages messages = plugin.messages();
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            messages.send(sender, "player-not-found", Placeholder.unparsed("player", name));
            return;
        }
        // One snapshot, so the rank and the exemption are read against the same settings.
        Settings settings = plugin.settings();
        // track returns the existing state; it only starts one for a player the checker has not
        // reached yet, as the checker itself would within the second.
        PlayerState state = plugin.track(player);
        long idleSeconds = (System.currentTimeMillis() - state.lastActivityMillis) / 1000L;
        messages.send(sender, state.afk ? "status-afk" : "status-active",
                Placeholder.unparsed("player", player.getName()),
                Placeholder.unparsed("time", Messages.formatTime(idleSeconds)));
        String rank = plugin.rankOf(state, settings);
        messages.send(sender, "status-rank", rank != null
                ? Placeholder.unparsed("value", rank)
                : Placeholder.component("value", messages.component("none")));
        String reason = plugin.checker().exemptReason(player, state, settings);
        if (reason == null) {
            messages.send(sender, "status-not-exempt");
        } else {
            // The phrase is an exempt-* template from the messages file, so its tags are parsed.
            messages.send(sender, "status-exempt", Placeholder.parsed("value", reason));
        }
    }

    private void license(CommandSender sender, String[] args) {
        Messages messages = plugin.messages();
        if (args.length == 1) {
            licenseState(sender);
        } else if (args.length == 3 && args[1].equalsIgnoreCase("activate")) {
            activate(sender, args[2]);
        } else if (args.length == 2 && args[1].equalsIgnoreCase("deactivate")) {
            messages.send(sender, "license-deactivating");
            plugin.license().deactivate(error -> {
                if (error == null) {
                    plugin.messages().send(sender, "license-deactivated");
                } else {
                    plugin.messages().send(sender, "license-deactivate-failed", Placeholder.unparsed("value", error));
                }
            });
        } else {
            messages.send(sender, "usage-license");
        }
    }

    private void licenseState(CommandSender sender) {
        Messages messages = plugin.messages();
        LicenseState state = plugin.license().state();
        messages.send(sender, "license-edition",
                Placeholder.unparsed("edition", state.tier.displayName()),
                Placeholder.unparsed("status", state.status.name().toLowerCase(Locale.ROOT)),
                Placeholder.unparsed("provider", state.provider));
        // keyMasked is already masked; an empty one means no key at all.
        if (state.keyMasked.isEmpty()) {
            messages.send(sender, "license-no-key");
        } else {
            messages.send(sender, state.fromEnvironment ? "license-key-env" : "license-key",
                    Placeholder.unparsed("value", state.keyMasked));
        }
        messages.send(sender, "license-dates",
                date("expires", state.expiresAt, "never"),
                date("grace", state.graceUntil, "none"),
                date("checked", state.lastChecked, "never"));
        if (state.reasonCode != null || state.reasonText != null) {
            messages.send(sender, "license-reason", Placeholder.unparsed("value", reason(state.reasonCode, state.reasonText)));
        }
    }

    private void activate(CommandSender sender, String key) {
        Messages messages = plugin.messages();
        // The server logged the command line before it reached here; without the filter the key is
        // in the console log now, and only a player can be told in time to use the console next.
        if (sender instanceof Player && !plugin.logFilterInstalled()) {
            messages.send(sender, "license-key-logged");
        }
        messages.send(sender, "license-activating", Placeholder.unparsed("value", LicenseKeys.mask(key)));
        plugin.license().activate(key, (Answer answer) -> {
            // Runs on the main thread when the answer comes; the sender may have left, and a
            // message to a player who left goes nowhere.
            Messages current = plugin.messages();
            if (answer.ok) {
                current.send(sender, "license-activated",
                        Placeholder.unparsed("edition", answer.tier.displayName()),
                        date("expires", answer.expiresAtMillis, "never"));
            } else if (LicenseService.BAD_FORMAT.equals(answer.reasonCode)) {
                current.send(sender, "license-bad-format");
            } else {
                current.send(sender, "license-refused",
                        Placeholder.unparsed("value", reason(answer.reasonCode, answer.reasonText)));
            }
        });
    }

    /* The server's words when it gave any, else the code. */
    private static String reason(String code, String text) {
        if (text != null && !text.trim().isEmpty()) {
            return code != null ? text + " (" + code + ")" : text;
        }
        return code != null ? code : "?";
    }

    /* A moment as a UTC date and time, or the message `whenNull` names. */
    private TagResolver date(String name, Long millis, String whenNull) {
        if (millis == null) {
            return Placeholder.component(name, plugin.messages().component(whenNull));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return Placeholder.unparsed(name, format.format(new Date(millis)));
    }
}
