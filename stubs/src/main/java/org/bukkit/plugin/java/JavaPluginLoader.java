/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** Creates, enables and disables JavaPlugins; used by the stand-in server. */
public final class JavaPluginLoader {

    private JavaPluginLoader() {
    }

    /**
     * Creates the main class of a plug-in whose class path is {@code paths} (jars or class folders,
     * the first one first), in a new child-first class loader over {@code parent}.
     */
    public static JavaPlugin load(Server server, PluginDescriptionFile description, File dataFolder,
            File[] paths, ClassLoader parent) throws Exception {
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = paths[i].toURI().toURL();
        }
        PluginClassLoader loader = new PluginClassLoader(urls, parent, server, description, dataFolder, paths[0]);
        try {
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader)
                    .asSubclass(JavaPlugin.class);
            return main.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            loader.close();
            throw e;
        }
    }

    /** Sets up a plug-in built into the server (its classes come from the server's class path). */
    public static void init(JavaPlugin plugin, Server server, PluginDescriptionFile description, File dataFolder) {
        plugin.init(server, description, dataFolder, null, plugin.getClass().getClassLoader());
    }

    /** Marks the plug-in enabled and calls onEnable; an exception from onEnable is passed on. */
    public static void enable(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    /** Marks the plug-in disabled and calls onDisable; an exception from onDisable is passed on. */
    public static void disable(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }

    /** Closes the plug-in's class loader (its jar files). */
    public static void close(JavaPlugin plugin) throws IOException {
        if (plugin.getClassLoader() instanceof PluginClassLoader) {
            ((PluginClassLoader) plugin.getClassLoader()).close();
        }
    }
}
