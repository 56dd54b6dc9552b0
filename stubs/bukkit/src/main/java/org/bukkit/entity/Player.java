// Stand-in de l'API du serveur Minecraft (Bukkit) : un joueur connecté, ce qu'il voit et ce qu'il tient.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class Player implements CommandSender {

    private final String name;
    private final UUID uuid;
    private final Inventory inventory = new Inventory(36, "Inventaire");
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private Block target;
    private InventoryView openInventory;

    public Player(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(ChatColor.stripColor(message));
        print(message);
    }

    /** Les messages reçus, sans les codes couleur. */
    public List<String> getMessages() {
        return messages;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** Le slot 0 est la main. */
    public ItemStack getItemInHand() {
        return inventory.getItem(0);
    }

    public World getWorld() {
        return Bukkit.getServer().getWorld();
    }

    /** Le joueur reste au point d'apparition. */
    public Location getLocation() {
        return new Location(getWorld(), 0, 64, 0);
    }

    public void lookAt(Block block) {
        target = block;
    }

    /**
     * maxDistance is ignored: the block given to lookAt is returned at any distance, where Bukkit
     * traces a ray that long; air still gives null.
     */
    public Block getTargetBlockExact(int maxDistance) {
        return target == null || target.getType() == Material.AIR ? null : target;
    }

    public InventoryView openInventory(Inventory top) {
        openInventory = new InventoryView(top, this);
        print("== " + top.getTitle() + " ==");
        top.describe().forEach(this::print);
        return openInventory;
    }

    /**
     * Gives null when nothing is open, whereas Bukkit always returns a view, at least the player's
     * own inventory.
     */
    public InventoryView getOpenInventory() {
        return openInventory;
    }

    public void closeInventory() {
        openInventory = null;
    }

    public void print(String text) {
        System.out.println("[" + name + "] " + ChatColor.stripColor(text));
    }
}
