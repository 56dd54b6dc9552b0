/*
 * Shows a shop's articles in a 54-slot chest, as a management view for the owner and a purchase
 * view for everyone else. Each instance registers itself as a listener when constructed, and open
 * maps the player to it, unregistering any earlier instance for that player. Article i of the shop
 * manager's list goes in slot i for the first 45 articles, and the click handler fetches the list
 * again and maps the clicked slot back to an article by that index. Slot 53 closes the menu and
 * ends the session, and slot 49 hands owners over to the article creation menu. A buyer's click
 * goes through the shop manager, gives the item and redraws the menu.
 */
package fr.quavidor.shop.gui;

import fr.quavidor.shop.QuavidorShop;
import fr.quavidor.shop.models.Shop;
import fr.quavidor.shop.models.ShopItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ShopGUI implements Listener {
    
    /**
     * Only the instance mapped to a player handles that player's clicks, which stops older menus
     * from reacting.
     */
    private static Map<Player, ShopGUI> activeShopGUIs = new HashMap<>();
    private static Map<Player, Integer> waitingForPrice = new HashMap<>();
    private static Map<Player, Integer> waitingForStock = new HashMap<>();
    private static Map<Player, String> waitingForItemName = new HashMap<>();
    private static Map<Player, org.bukkit.Material> selectedMaterial = new HashMap<>();
    
    private int shopId;
    private Player player;
    /**
     * Recomputed on every open and matched exactly in the click handler, because the owner and
     * buyer views have different titles.
     */
    private String title;
    
    public ShopGUI(int shopId) {
        this.shopId = shopId;
        Bukkit.getPluginManager().registerEvents(this, QuavidorShop.getInstance());
    }
    
    public void open(Player player) {
        this.player = player;
        ShopGUI previous = activeShopGUIs.put(player, this);
        if (previous != null && previous != this) {
            HandlerList.unregisterAll(previous);
        }
        
        Shop shop = QuavidorShop.getInstance().getShopManager().getShop(shopId);
        if (shop == null) {
            player.sendMessage(ChatColor.RED + "Boutique introuvable !");
            return;
        }
        
        List<ShopItem> items = QuavidorShop.getInstance().getShopManager().getShopItems(shopId);
        // Ownership is decided by comparing the stored owner UUID string with the viewer's UUID as
        // a string.
        boolean isOwner = shop.getOwnerUuid().equals(player.getUniqueId().toString());
        
        title = isOwner ? ChatColor.BLUE + "Gérer: " + shop.getName() : 
                                 ChatColor.GREEN + shop.getName();
        
        Inventory inv = Bukkit.createInventory(null, 54, title);
        
        // Afficher les articles
        for (int i = 0; i < items.size() && i < 45; i++) {
            ShopItem item = items.get(i);
            // The stored material must be the exact name of a Material constant, because valueOf
            // throws otherwise.
            org.bukkit.Material material = org.bukkit.Material.valueOf(item.getMaterial());
            ItemStack displayItem = new ItemStack(material);
            ItemMeta meta = displayItem.getItemMeta();
            
            meta.setDisplayName(ChatColor.YELLOW + item.getName());
            
            if (isOwner) {
                meta.setLore(java.util.Arrays.asList(
                    ChatColor.GRAY + "Prix: " + ChatColor.GREEN + item.getPrice() + " FCoins",
                    ChatColor.GRAY + "Stock: " + (item.getStock() == -1 ? ChatColor.YELLOW + "Illimité" : 
                                                  ChatColor.WHITE + String.valueOf(item.getStock())),
                    "",
                    ChatColor.BLUE + "Clic gauche: Modifier",
                    ChatColor.RED + "Clic droit: Supprimer"
                ));
            } else {
                meta.setLore(java.util.Arrays.asList(
                    ChatColor.GRAY + "Prix: " + ChatColor.GREEN + item.getPrice() + " FCoins",
                    ChatColor.GRAY + "Stock: " + (item.getStock() == -1 ? ChatColor.YELLOW + "Illimité" : 
                                                  item.getStock() > 0 ? ChatColor.GREEN + String.valueOf(item.getStock()) : 
                                                  ChatColor.RED + "Rupture"),
                    "",
                    item.getStock() != 0 ? ChatColor.GREEN + "Clic pour acheter" : ChatColor.RED + "Indisponible"
                ));
            }
            
            displayItem.setItemMeta(meta);
            inv.setItem(i, displayItem);
        }
        
        // Ajouter un article si propriétaire
        if (isOwner) {
            ItemStack addItem = new ItemStack(org.bukkit.Material.EMERALD);
            ItemMeta addMeta = addItem.getItemMeta();
            addMeta.setDisplayName(ChatColor.GREEN + "Ajouter un article");
            addMeta.setLore(java.util.Arrays.asList(
                ChatColor.GRAY + "Clique pour ajouter",
                ChatColor.GRAY + "un nouvel article"
            ));
            addItem.setItemMeta(addMeta);
            // Slot 49 is the middle of the bottom row. It stays empty for buyers, and the click
            // handler also checks ownership before acting on it.
            inv.setItem(49, addItem);
        }
        
        // Bouton fermer
        ItemStack closeItem = new ItemStack(org.bukkit.Material.BARRIER);
        ItemMeta closeMeta = closeItem.getItemMeta();
        closeMeta.setDisplayName(ChatColor.RED + "Fermer");
        closeItem.setItemMeta(closeMeta);
        inv.setItem(53, closeItem);
        
        player.openInventory(inv);
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        // The title check means clicks in any other open view are ignored, even while this
        // instance is mapped to the player.
        if (activeShopGUIs.get(player) != this || !event.getView().getTitle().equals(title)) return;
        
        event.setCancelled(true);
        
        if (event.getCurrentItem() == null) return;
        
        Shop shop = QuavidorShop.getInstance().getShopManager().getShop(shopId);
        boolean isOwner = shop.getOwnerUuid().equals(player.getUniqueId().toString());
        
        // Raw slot 53 is the chest's bottom-right corner, and raw slots from 54 upward belong to
        // the player's own inventory.
        if (event.getRawSlot() == 53) {
            player.closeInventory();
            activeShopGUIs.remove(player);
            HandlerList.unregisterAll(this);
            return;
        }
        
        if (event.getRawSlot() == 49 && isOwner) {
            // Ajouter un article
            player.closeInventory();
            // This instance stays registered and mapped to the player after handing over to the
            // creation menu.
            new ItemCreationGUI(shopId).open(player);
            return;
        }
        
        // Gestion des articles (emplacements de l'inventaire de la boutique uniquement)
        List<ShopItem> items = QuavidorShop.getInstance().getShopManager().getShopItems(shopId);
        int slot = event.getRawSlot();
        
        // The slot is used as an index into a freshly fetched list, so the list must come back in
        // the same order that open used. For example, a click on slot 3 when there are only 2
        // articles is ignored.
        if (slot >= items.size() || slot < 0 || slot >= 45) return;
        
        ShopItem item = items.get(slot);
        
        if (isOwner) {
            if (event.isLeftClick()) {
                // Modifier
                player.sendMessage(ChatColor.YELLOW + "Modification d'articles non implémentée dans cette version");
            } else if (event.isRightClick()) {
                // Supprimer
                player.sendMessage(ChatColor.YELLOW + "Suppression d'articles non implémentée dans cette version");
            }
        } else {
            // Acheter
            if (item.getStock() == 0) {
                player.sendMessage(ChatColor.RED + "Cet article n'est plus en stock !");
                return;
            }
            
            // Vérifier que le compte du joueur est lié
            int buyerUserId = QuavidorShop.getInstance().getDatabaseManager().getLinkedUserId(player.getUniqueId().toString());
            if (buyerUserId == -1) {
                player.sendMessage(ChatColor.RED + "Erreur: compte non lié !");
                return;
            }
            
            // Takes the article id, the buyer's user id and the player's name. The item is handed
            // out only when this returns true.
            if (QuavidorShop.getInstance().getShopManager().purchaseItem(item.getId(), buyerUserId, player.getName())) {
                player.sendMessage(ChatColor.GREEN + "Tu as acheté " + item.getName() + " pour " + item.getPrice() + " FCoins !");
                
                // Donner l'item au joueur, à ses pieds si son inventaire est plein
                player.getInventory().addItem(new ItemStack(org.bukkit.Material.valueOf(item.getMaterial()))).values()
                        .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
                
                // Rafraîchir le GUI
                open(player);
            } else {
                player.sendMessage(ChatColor.RED + "Erreur lors de l'achat !");
            }
        }
    }
    
}
