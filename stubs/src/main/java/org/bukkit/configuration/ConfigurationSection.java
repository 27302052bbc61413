/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A map of values by dotted path ({@code a.b.c}). The one-argument getters fall back to the root's
 * defaults when the key is absent; the getters with a default argument return that argument instead.
 */
public interface ConfigurationSection {

    /** The keys of this section; deep also lists every nested key, as a dotted path. Defaults are not listed. */
    Set<String> getKeys(boolean deep);

    /** Whether the path has a value here, ignoring the defaults. */
    boolean isSet(String path);

    /** The value, a nested section as a ConfigurationSection, or the default value, or null. */
    Object get(String path);

    /** The value, or {@code def} when the path has none (the defaults are not consulted). */
    Object get(String path, Object def);

    /** Sets a value, creating sections on the way; null removes the key. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    /** The section at the path, or null when the value there is not a section. */
    ConfigurationSection getConfigurationSection(String path);

    /** Any value as text, or null. */
    String getString(String path);

    String getString(String path, String def);

    /** A number as an int, 0 for anything else. */
    int getInt(String path);

    int getInt(String path, int def);

    /** Whether the value is a whole number that fits an int. */
    boolean isInt(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    boolean isBoolean(String path);

    /** The list, or null. */
    List<?> getList(String path);

    boolean isList(String path);

    /** The list's strings and scalars as strings; an empty list when there is none. */
    List<String> getStringList(String path);
}
