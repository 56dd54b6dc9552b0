/*
 * Routes /ishop for players. Only linked accounts pass the first checks. If the player is looking
 * at a sign within five blocks whose first line contains [SHOP], and the shop manager has a shop
 * registered at that block, that shop's GUI opens. Every other case opens the shop creation GUI,
 * and every path returns true.
 */
package fr.quavidor.shop.commands;

import fr.quavidor.shop.QuavidorShop;
import fr.quavidor.shop.gui.ShopCreationGUI;
import fr.quavidor.shop.gui.ShopGUI;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ShopCommand implements CommandExecutor {
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Vérifier que c'est un joueur
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Cette commande ne peut être utilisée que par un joueur !");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Vérifier que le joueur est lié
        if (!QuavidorShop.getInstance().getDatabaseManager().isPlayerLinked(player.getUniqueId().toString())) {
            player.sendMessage(ChatColor.RED + "Tu dois d'abord lier ton compte avec /link <ID_CARTE> !");
            return true;
        }
        
        // Vérifier que le joueur regarde un panneau
        org.bukkit.block.Block targetBlock = player.getTargetBlockExact(5);
        if (targetBlock != null && targetBlock.getState() instanceof org.bukkit.block.Sign) {
            org.bukkit.block.Sign sign = (org.bukkit.block.Sign) targetBlock.getState();
            // contains rather than equals, so a line such as a coloured or padded "[SHOP]" still
            // matches.
            if (sign.getLine(0).contains("[SHOP]")) {
                // C'est un shop, l'ouvrir
                int shopId = QuavidorShop.getInstance().getShopManager()
                    .getShopIdByLocation(targetBlock.getLocation());
                
                // A tagged sign with no registered shop yields -1 and falls through to the
                // creation GUI instead of failing.
                if (shopId != -1) {
                    new ShopGUI(shopId).open(player);
                    return true;
                }
            }
        }
        
        // Sinon, ouvrir la création de shop
        new ShopCreationGUI().open(player);
        return true;
    }
}
