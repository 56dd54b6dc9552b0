/*
 * Handles /link for players. It uppercases the single card ID argument, checks it through the
 * database manager, looks up the user ID bound to that card and stores a link between the player's
 * UUID and that user, reporting each outcome in chat. Console senders and wrong argument counts
 * only get a message. Every branch returns true, so Bukkit never prints the command's usage text.
 */
package fr.quavidor.shop.commands;

import fr.quavidor.shop.QuavidorShop;
import fr.quavidor.shop.database.DatabaseManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LinkCommand implements CommandExecutor {
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Vérifier que c'est un joueur
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Cette commande ne peut être utilisée que par un joueur !");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Vérifier les arguments
        if (args.length != 1) {
            player.sendMessage(ChatColor.RED + "Usage: /link <ID_CARTE>");
            return true;
        }
        
        // Uppercasing makes input case-insensitive for the player: typing "ab12" is validated and
        // looked up as "AB12".
        String idCarte = args[0].toUpperCase();
        DatabaseManager db = QuavidorShop.getInstance().getDatabaseManager();
        
        // Vérifier que l'id_carte existe et est valide
        if (!db.validateIdCarte(idCarte)) {
            player.sendMessage(ChatColor.RED + "ID carte invalide !");
            return true;
        }
        
        // Récupérer l'ID utilisateur lié à la carte
        int userId = db.getUserIdByIdCarte(idCarte);
        // The code treats -1 from getUserIdByIdCarte as a failed lookup, even though the ID
        // already passed validation.
        if (userId == -1) {
            player.sendMessage(ChatColor.RED + "Erreur lors de la récupération des données !");
            return true;
        }
        
        // Lier le compte Minecraft
        if (db.linkPlayer(player.getUniqueId().toString(), userId)) {
            player.sendMessage(ChatColor.GREEN + "Ton compte a été lié avec succès !");
            player.sendMessage(ChatColor.YELLOW + "Bienvenue sur le serveur Quavidor !");
            player.sendMessage(ChatColor.AQUA + "Tu peux maintenant utiliser les boutiques et gagner des FCoins !");
        } else {
            player.sendMessage(ChatColor.RED + "Erreur lors de la liaison du compte !");
        }
        
        return true;
    }
}
