// Stand-in de l'API du serveur Minecraft (Bukkit) : couleurs du chat, écrites en codes §.
package org.bukkit;

public enum ChatColor {
    DARK_BLUE('1'), GRAY('7'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("§[0-9a-fk-or]", "");
    }
}
