/*
 * Runs a three-button chest menu that lets a player choose a shop name and then create a shop on
 * the sign they are looking at. Each instance registers itself as a listener when constructed, and
 * open maps the player to it in a shared map so that both handlers ignore events from other
 * sessions. Clicking the name tag closes the menu and starts a chat capture. The chat handler
 * stores the name and reopens the menu on the main thread. The emerald creates the shop, and both
 * the emerald and the barrier end the session by removing the mapping and unregistering the
 * listener.
 */
package fr.quavidor.shop.gui;

import fr.quavidor.shop.QuavidorShop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ShopCreationGUI implements Listener {
    
    // Le chat arrive sur un autre fil que les clics
    private static Map<Player, ShopCreationGUI> activeGUIs = new ConcurrentHashMap<>();
    private Player player;
    /**
     * Kept across reopenings so the create button can show the chosen name. It is volatile because
     * the chat thread writes it and the main thread reads it.
     */
    private volatile String shopName;
    /**
     * Set only by the name tag click and cleared once an accepted name arrives, so the player's
     * ordinary chat is left alone at other times.
     */
    private volatile boolean waitingForName = false;
    
    public ShopCreationGUI() {
        Bukkit.getPluginManager().registerEvents(this, QuavidorShop.getInstance());
    }
    
    public void open(Player player) {
        this.player = player;
        // Replacing the mapping and unregistering the earlier instance stops an older menu for the
        // same player from also handling clicks and chat. Reopening the same instance leaves it
        // registered.
        ShopCreationGUI previous = activeGUIs.put(player, this);
        if (previous != null && previous != this) {
            HandlerList.unregisterAll(previous);
        }
        
        // The click handler compares this title string exactly, so the two must stay identical.
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.DARK_BLUE + "Créer une boutique");
        
        // Item pour définir le nom
        ItemStack nameItem = new ItemStack(Material.NAME_TAG);
        ItemMeta nameMeta = nameItem.getItemMeta();
        nameMeta.setDisplayName(ChatColor.YELLOW + "Définir le nom de la boutique");
        nameMeta.setLore(java.util.Arrays.asList(
            ChatColor.GRAY + "Clique pour définir le nom",
            ChatColor.GRAY + "de ta boutique"
        ));
        nameItem.setItemMeta(nameMeta);
        
        // Item pour créer la boutique
        ItemStack createItem = new ItemStack(Material.EMERALD);
        ItemMeta createMeta = createItem.getItemMeta();
        createMeta.setDisplayName(ChatColor.GREEN + "Créer la boutique");
        createMeta.setLore(java.util.Arrays.asList(
            ChatColor.GRAY + "Clique pour créer ta boutique",
            ChatColor.GRAY + "sur la pancarte que tu regardes",
            shopName != null ? ChatColor.YELLOW + "Nom: " + shopName : ChatColor.RED + "Nom non défini"
        ));
        createItem.setItemMeta(createMeta);
        
        // Item pour annuler
        ItemStack cancelItem = new ItemStack(Material.BARRIER);
        ItemMeta cancelMeta = cancelItem.getItemMeta();
        cancelMeta.setDisplayName(ChatColor.RED + "Annuler");
        cancelItem.setItemMeta(cancelMeta);
        
        // In a 27-slot chest, slot 13 is the centre of the middle row, and each side button sits
        // with one empty slot between it and the centre.
        inv.setItem(11, nameItem);
        inv.setItem(13, createItem);
        inv.setItem(15, cancelItem);
        
        player.openInventory(inv);
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        // Events from players in another session, or after this instance was replaced, are
        // ignored.
        if (activeGUIs.get(player) != this) return;
        if (!event.getView().getTitle().equals(ChatColor.DARK_BLUE + "Créer une boutique")) return;
        
        // Cancelled before any further checks so that nothing can be taken from or put into the
        // menu.
        event.setCancelled(true);
        
        if (event.getCurrentItem() == null) return;
        // Les boutons sont dans le coffre, pas dans l'inventaire du joueur
        if (event.getRawSlot() >= 27) return;
        
        switch (event.getCurrentItem().getType()) {
            case NAME_TAG:
                // Demander le nom
                player.closeInventory();
                player.sendMessage(ChatColor.YELLOW + "Écris le nom de ta boutique dans le chat :");
                // The listener stays registered after the close, so the player's next chat message
                // is captured.
                waitingForName = true;
                break;
                
            case EMERALD:
                // Créer la boutique
                if (shopName == null) {
                    player.sendMessage(ChatColor.RED + "Tu dois d'abord définir un nom !");
                    return;
                }
                
                // Vérifier que le joueur regarde une pancarte
                Block targetBlock = player.getTargetBlockExact(5);
                if (targetBlock == null || !(targetBlock.getState() instanceof Sign)) {
                    player.sendMessage(ChatColor.RED + "Tu dois regarder une pancarte !");
                    return;
                }
                
                // Créer la boutique
                if (QuavidorShop.getInstance().getShopManager().createShop(
                        targetBlock.getLocation(), 
                        player.getUniqueId().toString(), 
                        shopName)) {
                    player.sendMessage(ChatColor.GREEN + "Boutique créée avec succès !");
                    player.sendMessage(ChatColor.YELLOW + "Utilise /ishop pour gérer tes articles !");
                } else {
                    player.sendMessage(ChatColor.RED + "Erreur lors de la création de la boutique !");
                }
                
                // Reached on both success and failure, so a failed creation also ends the session.
                player.closeInventory();
                activeGUIs.remove(player);
                HandlerList.unregisterAll(this);
                break;
                
            case BARRIER:
                // Annuler
                player.closeInventory();
                activeGUIs.remove(player);
                HandlerList.unregisterAll(this);
                player.sendMessage(ChatColor.RED + "Création annulée !");
                break;
        }
    }
    
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (activeGUIs.get(player) != this) return;
        
        // Chat from a mapped player who has not clicked the name tag passes through untouched.
        if (!waitingForName) return;
        
        // Cancelled so the typed name is not broadcast to other players.
        event.setCancelled(true);
        
        String name = event.getMessage().trim();
        // Length is counted after trimming. A name over 20 characters leaves waitingForName set,
        // so the player's next message is tried again.
        if (name.length() > 20) {
            player.sendMessage(ChatColor.RED + "Le nom est trop long (max 20 caractères) !");
            return;
        }
        
        shopName = name;
        waitingForName = false;
        
        player.sendMessage(ChatColor.GREEN + "Nom défini : " + name);
        
        // Réouvrir le GUI
        Bukkit.getScheduler().runTask(QuavidorShop.getInstance(), () -> {
            open(player);
        });
    }
}
