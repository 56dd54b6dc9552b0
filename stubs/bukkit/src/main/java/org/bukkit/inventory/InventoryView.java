// Stand-in de l'API du serveur Minecraft (Bukkit) : un inventaire ouvert par un joueur, au-dessus du sien.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {

    private final Inventory top;
    private final Player player;

    public InventoryView(Inventory top, Player player) {
        this.top = top;
        this.player = player;
    }

    public String getTitle() {
        return top.getTitle();
    }

    public Player getPlayer() {
        return player;
    }

    /** Slot brut de la vue vers le slot de son inventaire (en bas : 27 slots du sac, puis les 9 de la barre). */
    public int convertSlot(int rawSlot) {
        int slot = rawSlot - top.getSize();
        return slot < 0 ? rawSlot : slot < 27 ? slot + 9 : slot - 27;
    }

    public ItemStack getItem(int rawSlot) {
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : player.getInventory().getItem(convertSlot(rawSlot));
    }
}
