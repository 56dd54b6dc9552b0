// Stand-in de l'API du serveur Minecraft (Bukkit) : un monde, ses blocs posés et les objets au sol.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class World {

    private final String name;
    private final Map<String, Block> blocks = new ConcurrentHashMap<>();
    private final List<ItemStack> droppedItems = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, key -> new Block(new Location(this, x, y, z)));
    }

    /**
     * Only records and prints; Bukkit spawns and returns an Item entity.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        droppedItems.add(item);
        System.out.println(item.getType() + " x" + item.getAmount() + " au sol en " + location.getBlockX() + " "
                + location.getBlockY() + " " + location.getBlockZ());
    }

    /** Les objets tombés au sol, dans l'ordre. */
    public List<ItemStack> getDroppedItems() {
        return droppedItems;
    }
}
