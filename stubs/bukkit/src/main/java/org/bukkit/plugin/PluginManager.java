// Stand-in de l'API du serveur Minecraft (Bukkit) : les plug-ins actifs et les gestionnaires d'événements.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.Command;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    // Parcourue sur une copie : un listener enregistré pendant un événement ne le reçoit pas
    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are scanned here, while Bukkit also registers private and protected
        // @EventHandler methods declared on the listener's class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new RegisteredListener(plugin, listener, method));
            }
        }
    }

    public void unregisterEvents(Listener listener) {
        handlers.removeIf(handler -> handler.listener() == listener);
    }

    public List<RegisteredListener> getRegisteredListeners(JavaPlugin plugin) {
        return handlers.stream().filter(handler -> handler.plugin() == plugin).toList();
    }

    public void callEvent(Event event) {
        // Handlers run in registration order, since this EventHandler has no priority, unlike
        // Bukkit's.
        for (RegisteredListener handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                handler.plugin().getLogger().severe("Erreur dans " + handler.method() + " : " + e);
                e.printStackTrace();
            }
        }
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugins.add(plugin);
        try {
            plugin.onEnable();
        } catch (RuntimeException e) {
            e.printStackTrace();
            disablePlugin(plugin);
        }
    }

    /**
     * Bukkit also cancels the plugin's scheduled tasks on disable; here tasks already queued in
     * the scheduler still run.
     */
    public void disablePlugin(JavaPlugin plugin) {
        if (!plugins.remove(plugin)) {
            return;
        }
        handlers.removeIf(handler -> handler.plugin() == plugin);
        plugin.onDisable();
    }

    public void disablePlugins() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(this::disablePlugin);
    }

    /** La commande d'un plug-in actif, ou null. */
    public Command getCommand(String label) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getCommand(label) != null) {
                return plugin.getCommand(label);
            }
        }
        return null;
    }
}
