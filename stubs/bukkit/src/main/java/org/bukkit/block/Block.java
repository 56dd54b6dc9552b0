// Stand-in de l'API du serveur Minecraft (Bukkit) : un bloc du monde.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public class Block {

    private final Location location;
    private Material type = Material.AIR;
    String[] lines = {"", "", "", ""};

    public Block(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    // Comme sur un vrai serveur : une copie de l'état, écrite dans le bloc par update()
    public BlockState getState() {
        // Only OAK_SIGN gives a Sign, unlike Bukkit.
        return type == Material.OAK_SIGN ? new Sign(this) : new BlockState(this);
    }
}
