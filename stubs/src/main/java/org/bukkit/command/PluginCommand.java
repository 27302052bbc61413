/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** A command declared in a plug-in's plugin.yml. */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private final String usage;
    private final String permissionMessage;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Built by the server from the command's entry in plugin.yml (aliases, permission, usage, permission-message). */
    public PluginCommand(String name, Plugin owner, Map<String, Object> properties) {
        super(name, aliases(properties.get("aliases")), string(properties.get("permission")));
        this.owner = owner;
        this.usage = string(properties.get("usage"));
        this.permissionMessage = string(properties.get("permission-message"));
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** The executor set, or else the plug-in itself. */
    public CommandExecutor getExecutor() {
        if (executor == null && owner instanceof CommandExecutor) {
            return (CommandExecutor) owner;
        }
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    /**
     * Checks the permission (when one is declared), runs the executor and shows the usage when it
     * returns false. An exception from the executor is logged and reported to the sender.
     */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plug-in gets a message and true here, while Bukkit's PluginCommand throws a
        // CommandException instead.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin "
                    + owner.getDescription().getFullName() + " - plugin is disabled.");
            return true;
        }
        String permission = getPermission();
        if (permission != null && !permission.isEmpty() && !sender.hasPermission(permission)) {
            sender.sendMessage(permissionMessage != null ? permissionMessage
                    : "\u00a7cYou do not have permission to use this command.");
            return true;
        }
        CommandExecutor target = getExecutor();
        boolean ok;
        try {
            ok = target != null && target.onCommand(sender, this, label, args);
        } catch (Throwable t) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Unhandled exception executing command '" + label
                    + "' in plugin " + owner.getDescription().getFullName(), t);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            return false;
        }
        if (!ok && usage != null && !usage.isEmpty()) {
            for (String line : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return ok;
    }

    private static List<String> aliases(Object value) {
        if (value instanceof Collection<?>) {
            List<String> list = new ArrayList<>();
            for (Object alias : (Collection<?>) value) {
                list.add(String.valueOf(alias));
            }
            return list;
        }
        return value == null ? Collections.<String>emptyList() : Collections.singletonList(value.toString());
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }
}
