/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A command known to the server. */
public abstract class Command {

    private final String name;
    private final List<String> aliases;
    private final String permission;

    protected Command(String name, List<String> aliases, String permission) {
        this.name = name;
        this.aliases = Collections.unmodifiableList(new ArrayList<>(aliases));
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /** The permission needed to run it, or null. */
    public String getPermission() {
        return permission;
    }

    /** Runs the command; the label is the name or alias it was called by. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
