/*
 * Drives a 27-slot chest menu where a player assembles a new article for one shop. The material
 * and an automatic stock come from the held item and the inventory, the name and price come from
 * the player's next chat message, and the emerald button saves the article through the shop
 * manager and then removes that many items from the inventory. Draft values live in static
 * per-player maps, so they survive closing and reopening the menu, while each instance registers
 * itself as a listener when constructed. activeItemGUIs binds a player to the one instance allowed
 * to act; create and cancel clear that player's drafts, unregister the instance and return to the
 * shop GUI.
 */
package fr.quavidor.shop.gui;

import fr.quavidor.shop.QuavidorShop;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemCreationGUI implements Listener {
    
    // Le chat arrive sur un autre fil que les clics
    private static Map<Player, ItemCreationGUI> activeItemGUIs = new ConcurrentHashMap<>();
    /**
     * Holds "name" or "price" while the menu is closed for chat entry; onPlayerChat ignores
     * players with no key here.
     */
    private static Map<Player, String> waitingForInput = new ConcurrentHashMap<>();
    /**
     * The four draft maps below are filled independently, and isComplete requires all four to be
     * non-null before creation is allowed.
     */
    private static Map<Player, Material> playerMaterials = new ConcurrentHashMap<>();
    private static Map<Player, String> playerItemNames = new ConcurrentHashMap<>();
    private static Map<Player, Double> playerPrices = new ConcurrentHashMap<>();
    private static Map<Player, Integer> playerStocks = new ConcurrentHashMap<>();
    
    /**
     * Target shop for addShopItem and for the ShopGUI reopened after create or cancel.
     */
    private int shopId;
    private Player player;
    
    public ItemCreationGUI(int shopId) {
        this.shopId = shopId;
        // Every new instance listens to all clicks and chats on the server; the activeItemGUIs
        // check at the top of each handler filters events down to the instance bound to the
        // player.
        Bukkit.getPluginManager().registerEvents(this, QuavidorShop.getInstance());
    }
    
    public void open(Player player) {
        this.player = player;
        // Replacing the mapping and unregistering the old instance stops a stale menu from also
        // handling this player's events. Reopening the same instance (previous == this) leaves it
        // registered.
        ItemCreationGUI previous = activeItemGUIs.put(player, this);
        if (previous != null && previous != this) {
            HandlerList.unregisterAll(previous);
        }
        
        // Récupérer les données actuelles
        Material selectedMaterial = playerMaterials.get(player);
        String itemName = playerItemNames.get(player);
        Double price = playerPrices.get(player);
        Integer stock = playerStocks.get(player);
        
        // onInventoryClick compares the view title against exactly this string, so both must
        // change together.
        Inventory inv = Bukkit.createInventory(null, 27, ChatColor.BLUE + "Créer un article");
        
        // Bouton Sélectionner matériau (slot 10) - Prend l'item en main
        ItemStack materialItem = new ItemStack(selectedMaterial != null ? selectedMaterial : Material.STONE);
        ItemMeta materialMeta = materialItem.getItemMeta();
        materialMeta.setDisplayName(ChatColor.YELLOW + "Matériau");
        materialMeta.setLore(Arrays.asList(
            ChatColor.GRAY + "Matériau actuel:",
            selectedMaterial != null ? ChatColor.GREEN + selectedMaterial.name() : ChatColor.RED + "Non défini",
            "",
            ChatColor.YELLOW + "Tiens l'item et clique ici"
        ));
        materialItem.setItemMeta(materialMeta);
        
        // Bouton Nom (slot 12)
        ItemStack nameItem = new ItemStack(Material.NAME_TAG);
        ItemMeta nameMeta = nameItem.getItemMeta();
        nameMeta.setDisplayName(ChatColor.YELLOW + "Nom de l'article");
        nameMeta.setLore(Arrays.asList(
            ChatColor.GRAY + "Nom actuel:",
            itemName != null ? ChatColor.GREEN + itemName : ChatColor.RED + "Non défini",
            "",
            ChatColor.YELLOW + "Clique pour définir"
        ));
        nameItem.setItemMeta(nameMeta);
        
        // Bouton Prix (slot 14)
        ItemStack priceItem = new ItemStack(Material.GOLD_INGOT);
        ItemMeta priceMeta = priceItem.getItemMeta();
        priceMeta.setDisplayName(ChatColor.YELLOW + "Prix");
        priceMeta.setLore(Arrays.asList(
            ChatColor.GRAY + "Prix actuel:",
            price != null ? String.valueOf(ChatColor.GREEN) + price + " FCoins" : ChatColor.RED + "Non défini",
            "",
            ChatColor.YELLOW + "Clique pour définir"
        ));
        priceItem.setItemMeta(priceMeta);
        
        // Bouton Stock (slot 16)
        ItemStack stockItem = new ItemStack(Material.CHEST);
        ItemMeta stockMeta = stockItem.getItemMeta();
        stockMeta.setDisplayName(ChatColor.YELLOW + "Stock");
        stockMeta.setLore(Arrays.asList(
            ChatColor.GRAY + "Stock actuel:",
            stock != null ? ChatColor.GREEN + stock.toString() : ChatColor.RED + "Non défini",
            "",
            ChatColor.YELLOW + "Clique pour recalculer",
            ChatColor.GRAY + "(basé sur ton inventaire)"
        ));
        stockItem.setItemMeta(stockMeta);
        
        // Bouton Créer (slot 22)
        ItemStack createItem = new ItemStack(Material.EMERALD);
        ItemMeta createMeta = createItem.getItemMeta();
        createMeta.setDisplayName(ChatColor.GREEN + "Créer l'article");
        createMeta.setLore(Arrays.asList(
            ChatColor.GRAY + "Clique pour créer",
            isComplete(player) ? ChatColor.GREEN + "Prêt !" : ChatColor.RED + "Incomplet"
        ));
        createItem.setItemMeta(createMeta);
        
        // Bouton Annuler (slot 26)
        ItemStack cancelItem = new ItemStack(Material.BARRIER);
        ItemMeta cancelMeta = cancelItem.getItemMeta();
        cancelMeta.setDisplayName(ChatColor.RED + "Annuler");
        cancelItem.setItemMeta(cancelMeta);
        
        // Slot 10 is dispatched by index in the click handler, while the other buttons are
        // recognised by their item type.
        inv.setItem(10, materialItem);
        inv.setItem(12, nameItem);
        inv.setItem(14, priceItem);
        inv.setItem(16, stockItem);
        inv.setItem(22, createItem);
        inv.setItem(26, cancelItem);
        
        player.openInventory(inv);
    }
    
    private boolean isComplete(Player player) {
        return playerMaterials.get(player) != null &&
               playerItemNames.get(player) != null &&
               playerPrices.get(player) != null &&
               playerStocks.get(player) != null;
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        if (activeItemGUIs.get(player) != this) return;
        // The exact title check keeps clicks in other inventories from being treated as button
        // presses.
        if (!event.getView().getTitle().equals(ChatColor.BLUE + "Créer un article")) return;
        
        // Cancelling before any other check blocks taking or placing items, including clicks in
        // the player's own inventory below the menu.
        event.setCancelled(true);
        
        if (event.getCurrentItem() == null) return;
        // Les boutons sont dans le coffre, pas dans l'inventaire du joueur
        if (event.getRawSlot() >= 27) return;
        
        // Slot 10 is matched by position because its icon type changes with the selected material
        // and could collide with another button's type.
        if (event.getSlot() == 10) {
            // Sélectionner matériau - Prendre l'item en main
            ItemStack handItem = player.getItemInHand();
            
            if (handItem != null && handItem.getType() != Material.AIR) {
                // Stocker le matériau
                playerMaterials.put(player, handItem.getType());
                
                // Auto-calculer le stock basé sur l'inventaire
                int availableStock = 0;
                // Sums every stack of the held type, so stacks of 64 and 10 give 74; this
                // overwrites any stock chosen earlier.
                for (ItemStack item : player.getInventory().getContents()) {
                    if (item != null && item.getType() == handItem.getType()) {
                        availableStock += item.getAmount();
                    }
                }
                playerStocks.put(player, availableStock);
                
                player.sendMessage(ChatColor.GREEN + "Matériau défini : " + handItem.getType().name());
                player.sendMessage(ChatColor.GREEN + "Stock automatique : " + availableStock + " (basé sur ton inventaire)");
                // Rebuilds the menu with the new values; the same instance stays bound, so no
                // listener is unregistered.
                open(player);
            } else {
                player.sendMessage(ChatColor.RED + "Tiens un item dans ta main !");
            }
        } else if (event.getCurrentItem().getType() == Material.NAME_TAG) {
            // Définir le nom
            player.closeInventory();
            player.sendMessage(ChatColor.YELLOW + "Écris le nom de l'article dans le chat :");
            // Set after closing the menu, so the next chat message from this player is taken as
            // the name by onPlayerChat.
            waitingForInput.put(player, "name");
        } else if (event.getCurrentItem().getType() == Material.GOLD_INGOT) {
            // Définir le prix
            player.closeInventory();
            player.sendMessage(ChatColor.YELLOW + "Écris le prix de l'article dans le chat :");
            waitingForInput.put(player, "price");
        } else if (event.getCurrentItem().getType() == Material.CHEST) {
            // Recalculer le stock automatiquement
            Material selectedMat = playerMaterials.get(player);
            if (selectedMat != null) {
                int availableStock = 0;
                for (ItemStack item : player.getInventory().getContents()) {
                    if (item != null && item.getType() == selectedMat) {
                        availableStock += item.getAmount();
                    }
                }
                playerStocks.put(player, availableStock);
                player.sendMessage(ChatColor.GREEN + "Stock mis à jour : " + availableStock + " (basé sur ton inventaire)");
                open(player);
            } else {
                player.sendMessage(ChatColor.RED + "Sélectionne d'abord un matériau !");
            }
        } else if (event.getCurrentItem().getType() == Material.EMERALD) {
            // Vérifier que tout est rempli
            if (!isComplete(player)) {
                player.sendMessage(ChatColor.RED + "Tu dois remplir tous les champs !");
                return;
            }
            
            // Le stock ne dépasse pas ce que l'inventaire contient encore
            int availableStock = 0;
            // The inventory may have changed since the stock was computed, so it is counted again
            // here.
            for (ItemStack item : player.getInventory().getContents()) {
                if (item != null && item.getType() == playerMaterials.get(player)) {
                    availableStock += item.getAmount();
                }
            }
            // isComplete guarantees a stored value, so merge always keeps the smaller one: stored
            // 74 with only 50 left saves 50.
            playerStocks.merge(player, availableStock, Math::min);
            
            // Créer l'article
            try {
                boolean success = QuavidorShop.getInstance().getShopManager()
                    .addShopItem(shopId, playerMaterials.get(player).name(), 
                                playerItemNames.get(player), 
                                playerPrices.get(player), 
                                playerStocks.get(player));
                
                if (success) {
                    // Retirer les items de l'inventaire du joueur
                    int stockAmount = playerStocks.get(player);
                    Material material = playerMaterials.get(player);
                    
                    int removed = 0;
                    // Walks slots in order, clearing whole stacks and trimming the last one. For a
                    // stock of 74 with two stacks of 64, the first slot is emptied and the second
                    // drops to 54. The loop stops once removed reaches stockAmount or the slots
                    // run out.
                    for (int i = 0; i < player.getInventory().getSize() && removed < stockAmount; i++) {
                        ItemStack item = player.getInventory().getItem(i);
                        if (item != null && item.getType() == material) {
                            int toRemove = Math.min(item.getAmount(), stockAmount - removed);
                            // toRemove equals the stack size only when the whole stack is used, so
                            // the slot is emptied instead of being set to zero.
                            if (toRemove >= item.getAmount()) {
                                player.getInventory().setItem(i, null);
                            } else {
                                item.setAmount(item.getAmount() - toRemove);
                            }
                            removed += toRemove;
                        }
                    }
                    
                    player.sendMessage(ChatColor.GREEN + "Article créé avec succès !");
                    player.sendMessage(ChatColor.YELLOW + String.valueOf(removed) + " items retirés de ton inventaire !");
                    player.closeInventory();
                    // Unbinding, unregistering and dropping the drafts means the next
                    // ItemCreationGUI for this player starts with empty fields.
                    activeItemGUIs.remove(player);
                    HandlerList.unregisterAll(this);
                    playerMaterials.remove(player);
                    playerItemNames.remove(player);
                    playerPrices.remove(player);
                    playerStocks.remove(player);
                    
                    // Réouvrir le shop
                    Bukkit.getScheduler().runTaskLater(QuavidorShop.getInstance(), () -> {
                        new ShopGUI(shopId).open(player);
                    }, 1L);
                } else {
                    player.sendMessage(ChatColor.RED + "Erreur lors de la création !");
                }
            } catch (Exception e) {
                // On an exception the drafts and listener are kept, so the player can press create
                // again.
                player.sendMessage(ChatColor.RED + "Erreur: " + e.getMessage());
                e.printStackTrace();
            }
        } else if (event.getCurrentItem().getType() == Material.BARRIER) {
            // Annuler
            player.closeInventory();
            activeItemGUIs.remove(player);
            HandlerList.unregisterAll(this);
            playerMaterials.remove(player);
            playerItemNames.remove(player);
            playerPrices.remove(player);
            playerStocks.remove(player);
            
            // Réouvrir le shop
            new ShopGUI(shopId).open(player);
        }
    }
    
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!waitingForInput.containsKey(player)) return;
        // Messages from players not awaiting input, or bound to another instance, pass through to
        // chat untouched.
        if (activeItemGUIs.get(player) != this) return;
        
        // Cancelling keeps the typed value out of public chat.
        event.setCancelled(true);
        String inputType = waitingForInput.get(player);
        
        String input = event.getMessage().trim();
        
        try {
            switch (inputType) {
                case "name":
                    if (input.length() > 30) {
                        player.sendMessage(ChatColor.RED + "Le nom est trop long (max 30 caractères) !");
                        // Returning before waitingForInput is cleared keeps the player in name
                        // entry, so the next message is read as a name again.
                        return;
                    }
                    playerItemNames.put(player, input);
                    player.sendMessage(ChatColor.GREEN + "Nom défini : " + input);
                    break;
                    
                case "price":
                    double priceValue = Double.parseDouble(input);
                    // parseDouble accepts "NaN" and "Infinity"; rethrowing sends them down the
                    // same invalid-value path. Zero is accepted as a price.
                    if (!Double.isFinite(priceValue)) throw new NumberFormatException(input);
                    if (priceValue < 0) {
                        player.sendMessage(ChatColor.RED + "Le prix ne peut pas être négatif !");
                        return;
                    }
                    playerPrices.put(player, priceValue);
                    player.sendMessage(ChatColor.GREEN + "Prix défini : " + priceValue + " FCoins");
                    break;
                    
                case "stock":
                    int stockValue = Integer.parseInt(input);
                    // -1 is accepted and shown as unlimited; any lower value is rejected, and the
                    // player stays in entry mode.
                    if (stockValue < -1) {
                        player.sendMessage(ChatColor.RED + "Le stock ne peut pas être inférieur à -1 !");
                        return;
                    }
                    playerStocks.put(player, stockValue);
                    player.sendMessage(ChatColor.GREEN + "Stock défini : " + (stockValue == -1 ? "Illimité" : stockValue));
                    break;
            }
            
            // Reached only after a value was accepted, since every rejection returns or throws
            // before this line.
            waitingForInput.remove(player);
            
            // Réouvrir le GUI
            Bukkit.getScheduler().runTask(QuavidorShop.getInstance(), () -> {
                open(player);
            });
        } catch (NumberFormatException e) {
            // A failed parse leaves waitingForInput set, so the player's next message is parsed
            // again.
            player.sendMessage(ChatColor.RED + "Valeur invalide !");
        }
    }
}
