/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The content of a plugin.yml: name, main, version, commands, permissions, softdepend. */
public final class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();
    private final List<String> softDepend = new ArrayList<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    /** Reads a plugin.yml; throws IllegalArgumentException when it is not valid. */
    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        Map<?, ?> yaml = (Map<?, ?>) loaded;
        // Unlike Bukkit, which turns spaces in the name into underscores and rejects a main class
        // under org.bukkit, this stub keeps both as written and throws IllegalArgumentException,
        // not Bukkit's checked InvalidDescriptionException.
        name = required(yaml, "name");
        main = required(yaml, "main");
        // A missing version gives an empty string here, while Bukkit rejects such a plugin.yml.
        version = yaml.get("version") == null ? "" : yaml.get("version").toString();
        if (yaml.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) yaml.get("commands")).entrySet()) {
                commands.put(String.valueOf(entry.getKey()), stringKeys(entry.getValue()));
            }
        }
        if (yaml.get("permissions") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) yaml.get("permissions")).entrySet()) {
                Map<String, Object> properties = stringKeys(entry.getValue());
                Object def = properties.get("default");
                PermissionDefault value = def == null ? null : PermissionDefault.getByName(def.toString());
                // An unknown default silently becomes OP in this stub, and the default-permission
                // key is ignored; Bukkit honours that key and rejects an unknown default.
                permissions.add(new Permission(String.valueOf(entry.getKey()),
                        value == null ? PermissionDefault.OP : value, children(properties.get("children"))));
            }
        }
        Object soft = yaml.get("softdepend");
        if (soft instanceof Collection<?>) {
            for (Object item : (Collection<?>) soft) {
                softDepend.add(String.valueOf(item));
            }
        } else if (soft != null) {
            softDepend.add(soft.toString());
        }
    }

    private static String required(Map<?, ?> yaml, String key) {
        Object value = yaml.get(key);
        if (value == null || value.toString().trim().isEmpty()) {
            throw new IllegalArgumentException("plugin.yml has no " + key);
        }
        return value.toString();
    }

    private static Map<String, Object> stringKeys(Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return map;
    }

    private static Map<String, Boolean> children(Object value) {
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.put(String.valueOf(entry.getKey()), !Boolean.FALSE.equals(entry.getValue()));
            }
        } else if (value instanceof Collection<?>) {
            for (Object child : (Collection<?>) value) {
                children.put(String.valueOf(child), true);
            }
        }
        return children;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** {@code Name vVersion}. */
    public String getFullName() {
        return name + " v" + version;
    }

    /** Each command's plugin.yml entry (description, usage, aliases, permission, ...), by name. */
    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }

    public List<Permission> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    public List<String> getSoftDepend() {
        return Collections.unmodifiableList(softDepend);
    }
}
