// Stand-in de l'API du serveur Minecraft (Bukkit) : un gestionnaire d'événement d'un listener enregistré.
package org.bukkit.plugin;

import java.lang.reflect.Method;

import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike Bukkit's class, this stub keeps no priority, executor or ignoreCancelled flag.
 */
public record RegisteredListener(JavaPlugin plugin, Listener listener, Method method) {
}
