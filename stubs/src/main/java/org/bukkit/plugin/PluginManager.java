/*
 * Reads each plugin.yml, loads plug-ins after those they depend on, tracks them by name, and
 * dispatches events to one priority-sorted list of annotated handler methods.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Bukkit's PluginManager: loads plug-in jars in dependency order, enables and
 * disables them, and passes events to the @EventHandler methods of registered listeners.
 */
public class PluginManager {
    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority,
            boolean ignoreCancelled) {
    }

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Loads the given plug-in jars (or class folders), each after the plug-ins it depends on. */
    public List<Plugin> loadPlugins(List<File> files) {
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        Map<String, File> sources = new LinkedHashMap<>();
        for (File file : files) {
            try (PluginClassLoader probe = new PluginClassLoader(file, null);
                 InputStream in = probe.getResourceAsStream("plugin.yml")) {
                if (in == null) {
                    server.getLogger().severe("Could not load '" + file + "': no plugin.yml");
                    continue;
                }
                PluginDescriptionFile description = new PluginDescriptionFile(in);
                // A second jar with the same name silently replaces the first here, where Bukkit
                // logs an ambiguous plug-in name.
                descriptions.put(description.getName(), description);
                sources.put(description.getName(), file);
            } catch (Exception e) {
                server.getLogger().log(Level.SEVERE, "Could not load '" + file + "'", e);
            }
        }
        List<Plugin> loaded = new ArrayList<>();
        boolean progress = true;
        while (!descriptions.isEmpty() && progress) {
            progress = false;
            for (PluginDescriptionFile description : new ArrayList<>(descriptions.values())) {
                List<String> waiting = new ArrayList<>(description.getDepend());
                waiting.addAll(description.getSoftDepend());
                // Soft dependencies hold a plug-in back just as hard ones do, so a cycle through a
                // softdepend ends as a circular dependency; Bukkit breaks such a cycle by loading
                // one of the plug-ins anyway.
                waiting.removeIf(name -> !descriptions.containsKey(name) || name.equals(description.getName()));
                if (!waiting.isEmpty()) continue;
                descriptions.remove(description.getName());
                progress = true;
                List<String> missing = new ArrayList<>(description.getDepend());
                missing.removeIf(plugins::containsKey);
                if (!missing.isEmpty()) {
                    server.getLogger().severe("Could not load '" + sources.get(description.getName())
                            + "': Unknown/missing dependency plugins: " + missing);
                    continue;
                }
                Plugin plugin = loadPlugin(sources.get(description.getName()), description);
                if (plugin != null) loaded.add(plugin);
            }
        }
        descriptions.keySet().forEach(name -> server.getLogger().severe("Could not load '" + name + "': circular dependency"));
        return loaded;
    }

    private Plugin loadPlugin(File file, PluginDescriptionFile description) {
        try {
            PluginClassLoader loader = new PluginClassLoader(file, getClass().getClassLoader());
            for (String name : description.getDepend()) addDependency(loader, name);
            for (String name : description.getSoftDepend()) addDependency(loader, name);
            File dataFolder = new File(server.getPluginsFolder(), description.getName());
            JavaPlugin plugin = JavaPlugin.create(loader, description, dataFolder, file, server);
            plugins.put(description.getName(), plugin);
            // Commands are registered at load time, so getCommand already works in onLoad; Bukkit
            // registers them when the plug-in is enabled.
            server.registerCommands(plugin);
            server.getLogger().info("[" + description.getName() + "] Loading " + description.getFullName());
            plugin.onLoad();
            return plugin;
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Could not load '" + file + "' in folder '"
                    + server.getPluginsFolder() + "'", e);
            return null;
        }
    }

    private void addDependency(PluginClassLoader loader, String name) {
        JavaPlugin dependency = plugins.get(name);
        if (dependency != null) loader.addDependency((PluginClassLoader) dependency.getPluginClassLoader());
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", e);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName(), e);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public void disablePlugins() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins.values());
        java.util.Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    /**
     * Registration is accepted while the plug-in is disabled, and callEvent then skips those
     * handlers; Bukkit throws IllegalPluginAccessException instead.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : allMethods(listener.getClass())) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, annotation.priority(), annotation.ignoreCancelled()));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    private static List<Method> allMethods(Class<?> type) {
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            methods.addAll(List.of(c.getDeclaredMethods()));
        }
        return methods;
    }

    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (!handler.plugin().isEnabled()) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
