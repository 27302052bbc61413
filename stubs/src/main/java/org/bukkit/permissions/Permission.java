/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.permissions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A permission declared in a plugin.yml. */
public class Permission {

    private final String name;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.children = Collections.unmodifiableMap(new LinkedHashMap<>(children));
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    /** Permissions set (true or false) along with this one. */
    public Map<String, Boolean> getChildren() {
        return children;
    }
}
