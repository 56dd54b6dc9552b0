// Stand-in de l'API du serveur Minecraft (Bukkit) : copie de l'état d'un bloc.
package org.bukkit.block;

public class BlockState {

    protected final Block block;

    BlockState(Block block) {
        this.block = block;
    }

    public boolean update() {
        // Writes nothing, unlike Bukkit.
        return true;
    }
}
