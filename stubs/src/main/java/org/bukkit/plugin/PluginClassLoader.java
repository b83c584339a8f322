package org.bukkit.plugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in Minecraft server. One class loader per plug-in, as a server gives: its own
 * jar first for resources, and the classes of the plug-ins it depends on after the server's.
 */
public class PluginClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final List<PluginClassLoader> dependencies = new ArrayList<>();

    public PluginClassLoader(File file, ClassLoader parent) throws MalformedURLException {
        super(new URL[] {file.toURI().toURL()}, parent);
    }

    void addDependency(PluginClassLoader loader) {
        dependencies.add(loader);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException missing) {
            for (PluginClassLoader dependency : dependencies) {
                try {
                    return dependency.loadOwnClass(name);
                } catch (ClassNotFoundException ignored) {
                    // try the next dependency
                }
            }
            throw missing;
        }
    }

    private Class<?> loadOwnClass(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : findClass(name);
        }
    }

    @Override
    public URL getResource(String name) {
        return findResource(name);
    }
}
