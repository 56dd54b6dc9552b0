// Stand-in de l'API du serveur Minecraft (Bukkit) : ce qui exécute une commande d'un plug-in.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
