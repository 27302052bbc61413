/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plug-in's class loader: child-first for the plug-in's own paths (classes and resources), so a
 * plug-in's classes come from its own paths even when the parent could load them too. The server's
 * own packages (the API, the stand-ins, their libraries) always come from the parent.
 */
final class PluginClassLoader extends URLClassLoader {

    private static final String[] SERVER_PACKAGES = {
        "java.", "javax.", "org.bukkit.", "standin.", "me.clip.placeholderapi.", "com.earth2me.essentials.",
        "net.ess3.", "net.luckperms.api.", "org.apache.logging.log4j.", "org.yaml.snakeyaml.",
    };

    static {
        ClassLoader.registerAsParallelCapable();
    }

    final Server server;
    final PluginDescriptionFile description;
    final File dataFolder;
    final File file;

    PluginClassLoader(URL[] urls, ClassLoader parent, Server server, PluginDescriptionFile description,
            File dataFolder, File file) {
        super(urls, parent);
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && !fromServer(name)) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException notOwn) {
                    c = null;
                }
            }
            if (c == null) {
                return super.loadClass(name, resolve);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private static boolean fromServer(String name) {
        for (String prefix : SERVER_PACKAGES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        List<URL> all = new ArrayList<>(Collections.list(findResources(name)));
        ClassLoader parent = getParent();
        if (parent != null) {
            all.addAll(Collections.list(parent.getResources(name)));
        }
        return Collections.enumeration(all);
    }
}
