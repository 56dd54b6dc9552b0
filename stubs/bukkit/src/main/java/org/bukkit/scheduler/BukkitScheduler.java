// Stand-in de l'API du serveur Minecraft (Bukkit) : les tâches, sur le fil principal après l'action en cours, ou à part.
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();

    public void runTask(JavaPlugin plugin, Runnable task) {
        pending.add(task);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        pending.add(task);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Thread thread = new Thread(task, plugin.getName() + "-async");
        thread.setDaemon(true);
        thread.start();
    }

    /** Sur le fil principal, à la fin de chaque action. */
    public void runPending() {
        Runnable task;
        while ((task = pending.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
