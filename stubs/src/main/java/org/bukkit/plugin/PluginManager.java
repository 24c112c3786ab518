// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** The loaded plug-ins, and the @EventHandler methods each event goes to. */
public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {}

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, and a disabled plug-in may register; Bukkit also takes
        // private handlers and throws IllegalPluginAccessException for a disabled plug-in.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /** Hands the event to each handler that takes its type, in the order they were registered. */
    public void callEvent(Event event) {
        // Handlers run in registration order and get cancelled events too; this EventHandler has
        // no priority or ignoreCancelled, unlike Bukkit's.
        for (Handler handler : handlers) {
            if (!handler.plugin().isEnabled() || !handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getPluginMeta().getName(), e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    /** The stand-in's loader adds each plug-in it loads. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getPluginMeta().getName(), plugin); }

    public void enablePlugin(Plugin plugin) {
        JavaPlugin java = (JavaPlugin) plugin;
        java.getLogger().info("Enabling " + plugin.getPluginMeta().getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            java.setEnabled(true);
        } catch (Throwable t) {
            java.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getPluginMeta().getName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        JavaPlugin java = (JavaPlugin) plugin;
        if (plugin.isEnabled()) java.getLogger().info("Disabling " + plugin.getPluginMeta().getName());
        try {
            java.setEnabled(false);
        } catch (Throwable t) {
            java.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getPluginMeta().getName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }
}
