/*
 * Stores and reads shops and their items through the connection held by DatabaseManager, and runs
 * each purchase as one transaction. A shop is keyed by world name and block coordinates. Callers
 * pass the sign's Location to get a shop id (-1 when absent), then read its Shop and items.
 * purchaseItem groups the locking read, both balance updates and the stock decrement so that all
 * apply or none do.
 */
package fr.quavidor.shop.managers;

import fr.quavidor.shop.QuavidorShop;
import fr.quavidor.shop.models.Shop;
import fr.quavidor.shop.models.ShopItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Sign;

public class ShopManager {
    
    private Connection connection() {
        // Fetched on every call, so each method uses whatever connection DatabaseManager holds at
        // that moment.
        return QuavidorShop.getInstance().getDatabaseManager().getConnection();
    }
    
    /**
     * Requires the block at location to be a sign. Returns false without touching the sign when
     * the block already has a shop or the insert fails.
     */
    public boolean createShop(Location location, String ownerUuid, String name) {
        if (getShopIdByLocation(location) != -1) {
            return false;
        }
        
        try (PreparedStatement statement = connection().prepareStatement(
                "INSERT INTO shops (owner_uuid, name, world, x, y, z) VALUES (?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, ownerUuid);
            statement.setString(2, name);
            statement.setString(3, location.getWorld().getName());
            statement.setInt(4, location.getBlockX());
            statement.setInt(5, location.getBlockY());
            statement.setInt(6, location.getBlockZ());
            statement.executeUpdate();
        } catch (SQLException e) {
            QuavidorShop.getInstance().getLogger().warning("Erreur création boutique : " + e.getMessage());
            return false;
        }
        
        // /ishop reconnaît une boutique à la première ligne de sa pancarte
        Sign sign = (Sign) location.getBlock().getState();
        sign.setLine(0, "[SHOP]");
        sign.setLine(1, name);
        // The BlockState is a snapshot, so the new lines reach the world only through update.
        sign.update();
        return true;
    }
    
    public int getShopIdByLocation(Location location) {
        try (PreparedStatement statement = connection().prepareStatement(
                "SELECT id FROM shops WHERE world = ? AND x = ? AND y = ? AND z = ?")) {
            statement.setString(1, location.getWorld().getName());
            statement.setInt(2, location.getBlockX());
            statement.setInt(3, location.getBlockY());
            statement.setInt(4, location.getBlockZ());
            try (ResultSet result = statement.executeQuery()) {
                // Only the first row is read; the UNIQUE key on world and coordinates allows at
                // most one.
                return result.next() ? result.getInt("id") : -1;
            }
        } catch (SQLException e) {
            QuavidorShop.getInstance().getLogger().warning("Erreur recherche boutique : " + e.getMessage());
            return -1;
        }
    }
    
    public Shop getShop(int shopId) {
        try (PreparedStatement statement = connection().prepareStatement(
                "SELECT owner_uuid, name FROM shops WHERE id = ?")) {
            statement.setInt(1, shopId);
            try (ResultSet result = statement.executeQuery()) {
                // null means either no shop with this id or a read error.
                return result.next() ? new Shop(result.getString("owner_uuid"), result.getString("name")) : null;
            }
        } catch (SQLException e) {
            QuavidorShop.getInstance().getLogger().warning("Erreur lecture boutique : " + e.getMessage());
            return null;
        }
    }
    
    // Dans l'ordre de création : le GUI met l'article i dans le slot i
    public List<ShopItem> getShopItems(int shopId) {
        List<ShopItem> items = new ArrayList<>();
        try (PreparedStatement statement = connection().prepareStatement(
                "SELECT id, material, name, price, stock FROM shop_items WHERE shop_id = ? ORDER BY id")) {
            statement.setInt(1, shopId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    items.add(new ShopItem(result.getInt("id"), result.getString("material"),
                            result.getString("name"), result.getDouble("price"), result.getInt("stock")));
                }
            }
        } catch (SQLException e) {
            // On an error, the rows read so far (possibly none) are still returned.
            QuavidorShop.getInstance().getLogger().warning("Erreur lecture articles : " + e.getMessage());
        }
        return items;
    }
    
    public boolean addShopItem(int shopId, String material, String name, double price, int stock) {
        try (PreparedStatement statement = connection().prepareStatement(
                "INSERT INTO shop_items (shop_id, material, name, price, stock) VALUES (?, ?, ?, ?, ?)")) {
            statement.setInt(1, shopId);
            statement.setString(2, material);
            statement.setString(3, name);
            statement.setDouble(4, price);
            statement.setInt(5, stock);
            // A shop_id with no matching shop violates the foreign key, which is logged and gives
            // false.
            return statement.executeUpdate() == 1;
        } catch (SQLException e) {
            QuavidorShop.getInstance().getLogger().warning("Erreur ajout article : " + e.getMessage());
            return false;
        }
    }
    
    public boolean purchaseItem(int itemId, int buyerUserId, String playerName) {
        Connection connection = connection();
        try {
            // With autocommit off, the read, both balance changes and the stock change commit
            // together or are all rolled back.
            connection.setAutoCommit(false);
            try {
                if (purchase(connection, itemId, buyerUserId, playerName)) {
                    connection.commit();
                    return true;
                }
                // A false result means a rule refused the sale. Rolling back also undoes a buyer
                // debit applied before the owner credit matched no row.
                connection.rollback();
            } catch (SQLException e) {
                connection.rollback();
                // Rethrown to the outer catch, which logs it; the method then returns false.
                throw e;
            } finally {
                // Restored on every path because the same connection serves all other queries,
                // which rely on each statement committing on its own.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            QuavidorShop.getInstance().getLogger().warning("Erreur achat : " + e.getMessage());
        }
        return false;
    }
    
    private boolean purchase(Connection connection, int itemId, int buyerUserId, String playerName) throws SQLException {
        String name;
        double price;
        int stock;
        String ownerUuid;
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT i.name, i.price, i.stock, s.owner_uuid FROM shop_items i "
                + "JOIN shops s ON s.id = i.shop_id WHERE i.id = ? FOR UPDATE")) {
            statement.setInt(1, itemId);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return false;
                }
                name = result.getString("name");
                price = result.getDouble("price");
                stock = result.getInt("stock");
                ownerUuid = result.getString("owner_uuid");
            }
        }
        
        // Rupture de stock (-1 : illimité)
        if (stock == 0) {
            // Stock 0 means sold out. -1 passes here and is never decremented.
            return false;
        }
        
        // Débiter l'acheteur s'il a assez de FCoins, créditer le compte lié au propriétaire
        if (update(connection, "UPDATE users SET fcoins = fcoins - ? WHERE id = ? AND fcoins >= ?",
                price, buyerUserId, price) != 1
                || update(connection, "UPDATE users SET fcoins = fcoins + ? WHERE minecraft_uuid = ?",
                price, ownerUuid) != 1) {
            // The debit changes a row only if the buyer holds at least the price: with 20 FCoins
            // and a price of 12 the balance drops to 8, and a second try at 8 matches no row. The
            // credit needs a user linked to the owner's UUID. If either update matches no row,
            // purchase returns false and purchaseItem rolls back.
            return false;
        }
        
        if (stock != -1) {
            // The row has stayed locked since the read, so a stock seen as positive drops by
            // exactly one, for example from 10 to 9.
            update(connection, "UPDATE shop_items SET stock = stock - 1 WHERE id = ?", itemId);
        }
        
        QuavidorShop.getInstance().getLogger().info("Vente : " + playerName + " a acheté " + name
                + " (article " + itemId + ") pour " + price + " FCoins");
        return true;
    }
    
    private int update(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // Binds each value by its Java type, in order, to placeholders 1 to n.
                statement.setObject(i + 1, values[i]);
            }
            // The count of changed rows, which purchase compares to 1.
            return statement.executeUpdate();
        }
    }
}
