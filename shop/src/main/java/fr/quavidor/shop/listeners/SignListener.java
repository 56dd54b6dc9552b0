/*
 * Opens a shop's GUI when a player right-clicks a sign whose first line contains [SHOP] and whose
 * block is registered as a shop. The player must first have linked a card.
 */
package fr.quavidor.shop.listeners;

import fr.quavidor.shop.QuavidorShop;
import fr.quavidor.shop.gui.ShopGUI;

import org.bukkit.ChatColor;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class SignListener implements Listener {
    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null) return;
        if (!(block.getState() instanceof Sign)) return;
        if (!((Sign) block.getState()).getLine(0).contains("[SHOP]")) return;
        
        int shopId = QuavidorShop.getInstance().getShopManager().getShopIdByLocation(block.getLocation());
        // -1 means no shop at this block or a lookup error; the click then proceeds untouched.
        if (shopId == -1) return;
        
        // Comme /ishop en regardant la pancarte
        Player player = event.getPlayer();
        if (!QuavidorShop.getInstance().getDatabaseManager().isPlayerLinked(player.getUniqueId().toString())) {
            player.sendMessage(ChatColor.RED + "Tu dois d'abord lier ton compte avec /link <ID_CARTE> !");
            return;
        }
        
        // Cancelling only here leaves clicks by unlinked players, and clicks on other signs, to
        // their normal handling.
        event.setCancelled(true);
        new ShopGUI(shopId).open(player);
    }
}
