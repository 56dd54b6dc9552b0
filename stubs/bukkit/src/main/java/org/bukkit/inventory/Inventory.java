// Stand-in de l'API du serveur Minecraft (Bukkit) : un inventaire et ses slots.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.inventory.meta.ItemMeta;

public class Inventory {

    private static final int MAX_STACK = 64;

    private final ItemStack[] contents;
    private final String title;

    public Inventory(int size, String title) {
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return contents.length;
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item;
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    /** Complète les piles du même matériau, puis remplit les slots vides ; rend ce qui ne tient pas, par argument. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int left = item.getAmount();
            for (int i = 0; i < contents.length && left > 0; i++) {
                ItemStack slot = contents[i];
                // Stacks merge on material alone, where Bukkit also requires equal meta, so a
                // named item joins a plain pile here.
                if (slot != null && slot.getType() == item.getType() && slot.getAmount() < MAX_STACK) {
                    int added = Math.min(left, MAX_STACK - slot.getAmount());
                    slot.setAmount(slot.getAmount() + added);
                    left -= added;
                }
            }
            for (int i = 0; i < contents.length && left > 0; i++) {
                if (contents[i] == null) {
                    // The new stack keeps only the type, dropping the meta that Bukkit keeps, and
                    // every material caps at 64 here, signs included, unlike Bukkit's per-material
                    // limits.
                    contents[i] = new ItemStack(item.getType(), Math.min(left, MAX_STACK));
                    left -= contents[i].getAmount();
                }
            }
            if (left > 0) {
                leftover.put(index, new ItemStack(item.getType(), left));
            }
        }
        return leftover;
    }

    /** Une ligne par slot rempli : matériau, quantité, nom affiché et description. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item == null) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            String line = "  " + i + ": " + item.getType() + " x" + item.getAmount();
            if (meta.getDisplayName() != null) {
                line += " \"" + meta.getDisplayName() + "\"";
            }
            if (meta.getLore() != null) {
                line += " | " + String.join(" / ", meta.getLore());
            }
            lines.add(line);
        }
        return lines;
    }
}
