// Stand-in de l'API du serveur Minecraft (Bukkit) : le geste d'un joueur sur un bloc.
package org.bukkit.event.block;

public enum Action {
    /**
     * Bukkit also defines left-click and air actions.
     */
    RIGHT_CLICK_BLOCK
}
