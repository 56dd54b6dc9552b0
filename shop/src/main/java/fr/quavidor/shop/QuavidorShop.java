/*
 * Bootstraps the plugin. On enable it writes the default config and connects the database manager,
 * disabling itself if that connection fails. It then builds the shop manager, binds the link and
 * ishop command executors and registers the player and sign listeners. The static instance and the
 * two getters let commands and GUIs reach these shared managers, and onDisable closes the database
 * when a manager was created.
 */
package fr.quavidor.shop;

import fr.quavidor.shop.commands.LinkCommand;
import fr.quavidor.shop.commands.ShopCommand;
import fr.quavidor.shop.database.DatabaseManager;
import fr.quavidor.shop.listeners.PlayerListener;
import fr.quavidor.shop.listeners.SignListener;
import fr.quavidor.shop.managers.ShopManager;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class QuavidorShop extends JavaPlugin {
    
    /**
     * Assigned first in onEnable, so getInstance returns null until the plugin has been enabled.
     */
    private static QuavidorShop instance;
    private DatabaseManager databaseManager;
    private ShopManager shopManager;
    
    @Override
    public void onEnable() {
        instance = this;
        
        // Sauvegarder la configuration par défaut
        saveDefaultConfig();
        
        // Initialiser la base de données
        databaseManager = new DatabaseManager();
        // The return after disablePlugin keeps commands and listeners from being wired up without
        // a database, and shopManager stays null in that case.
        if (!databaseManager.connect()) {
            getLogger().severe("Impossible de se connecter à la base de données !");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
		
        // Initialiser le gestionnaire de shops
        shopManager = new ShopManager();
        
        // Enregistrer les commandes
        getCommand("link").setExecutor(new LinkCommand());
        getCommand("ishop").setExecutor(new ShopCommand());
        
        // Enregistrer les listeners
        Bukkit.getPluginManager().registerEvents(new PlayerListener(), this);
        Bukkit.getPluginManager().registerEvents(new SignListener(), this);
        
        getLogger().info("QuavidorShop activé avec succès !");
    }
    
    @Override
    public void onDisable() {
        // Guards against onDisable running when onEnable never got as far as creating the database
        // manager.
        if (databaseManager != null) {
            databaseManager.disconnect();
        }
        getLogger().info("QuavidorShop désactivé !");
    }
    
    public static QuavidorShop getInstance() {
        return instance;
    }
    
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    public ShopManager getShopManager() {
        return shopManager;
    }
}
