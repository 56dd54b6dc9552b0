// Stand-in de l'API du serveur Minecraft (Bukkit) : les gestionnaires d'événements enregistrés.
package org.bukkit.event;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike Bukkit's, it has no per-event instances, only these static helpers.
 */
public final class HandlerList {

    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterEvents(listener);
    }

    public static List<RegisteredListener> getRegisteredListeners(JavaPlugin plugin) {
        return Bukkit.getPluginManager().getRegisteredListeners(plugin);
    }
}
