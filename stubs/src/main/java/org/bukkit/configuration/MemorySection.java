/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory: values in a map, nested sections as MemorySection values. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** The root section; only for classes that implement Configuration. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Defaults never add keys here; Bukkit first adds the default section's keys when the
        // root's copyDefaults option is on.
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(keys, "", deep);
        return keys;
    }

    private void collectKeys(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = prefix + entry.getKey();
            keys.add(key);
            if (deep && entry.getValue() instanceof MemorySection) {
                ((MemorySection) entry.getValue()).collectKeys(keys, key + ".", true);
            }
        }
    }

    @Override
    public boolean isSet(String path) {
        // Bukkit's isSet also counts values from the defaults when the root's copyDefaults option
        // is on; this stub has no such option.
        return get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, defaultValue(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        int start = 0;
        int dot;
        // The separator is always '.' here, where Bukkit takes it from the root's options
        // (pathSeparator).
        while ((dot = path.indexOf('.', start)) != -1) {
            Object child = section.map.get(path.substring(start, dot));
            if (!(child instanceof MemorySection)) {
                return def;
            }
            section = (MemorySection) child;
            start = dot + 1;
        }
        Object value = section.map.get(path.substring(start));
        return value == null ? def : value;
    }

    /* The value at the same path in the root's defaults, or null. */
    private Object defaultValue(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        MemorySection section = this;
        if (dot >= 0) {
            if (value == null && !(get(path.substring(0, dot), null) instanceof MemorySection)) {
                return;
            }
            section = (MemorySection) sectionAt(path.substring(0, dot));
        }
        String key = path.substring(dot + 1);
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection parent = dot < 0 ? this : (MemorySection) sectionAt(path.substring(0, dot));
        String key = path.substring(dot + 1);
        MemorySection created = new MemorySection(parent, key);
        parent.map.put(key, created);
        return created;
    }

    /* The section at the path, replacing whatever is in the way by new sections. */
    private ConfigurationSection sectionAt(String path) {
        Object existing = get(path, null);
        return existing instanceof MemorySection ? (MemorySection) existing : createSection(path);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
        }
        // As on Bukkit: a section that exists only in the defaults gives a new, empty section here.
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public String getString(String path) {
        Object def = defaultValue(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        Object def = defaultValue(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public double getDouble(String path, double def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        Object def = defaultValue(path);
        return getBoolean(path, def instanceof Boolean ? (Boolean) def : false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                // Any Number is kept here, BigInteger included, while Bukkit keeps only strings
                // and primitive wrappers.
                if (item instanceof String || item instanceof Number || item instanceof Boolean
                        || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
