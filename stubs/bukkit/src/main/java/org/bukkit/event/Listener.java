// Stand-in de l'API du serveur Minecraft (Bukkit) : une classe dont les méthodes @EventHandler reçoivent les événements.
package org.bukkit.event;

public interface Listener {
}
