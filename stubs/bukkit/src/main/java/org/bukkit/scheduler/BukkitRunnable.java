// Stand-in de l'API du serveur Minecraft (Bukkit) : une tâche à confier au planificateur.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    public void runTaskAsynchronously(JavaPlugin plugin) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this);
    }
}
