/*
 * On each join, checks whether the player's UUID is linked to a card; if not, sends two chat lines
 * explaining how to link it with /link.
 */
package fr.quavidor.shop.listeners;

import fr.quavidor.shop.QuavidorShop;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerListener implements Listener {
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Rappeler de lier le compte
        if (!QuavidorShop.getInstance().getDatabaseManager().isPlayerLinked(player.getUniqueId().toString())) {
            // These lines are also sent when the lookup fails, since an error returns the same -1
            // as an unlinked player.
            player.sendMessage(ChatColor.YELLOW + "Ton compte n'est pas encore lié !");
            player.sendMessage(ChatColor.YELLOW + "Lie-le avec " + ChatColor.AQUA + "/link <ID_CARTE>"
                    + ChatColor.YELLOW + " pour utiliser les boutiques.");
        }
    }
}
