// Stand-in de l'API du serveur Minecraft (Bukkit) : qui envoie une commande.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);
}
