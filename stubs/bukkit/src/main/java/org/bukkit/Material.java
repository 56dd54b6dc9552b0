// Stand-in de l'API du serveur Minecraft (Bukkit) : les matériaux que nomment les plug-ins.
package org.bukkit;

public enum Material {
    AIR, STONE, GOLD_INGOT, EMERALD, CHEST, NAME_TAG, BARRIER, OAK_SIGN
}
