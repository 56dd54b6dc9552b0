/*
 * Owns the one JDBC connection to MySQL used by the shop. connect reads host, port, name and
 * credentials from the plugin config, opens the connection and creates the three tables if they
 * are absent. The lookups and the link update all use that connection, so connect must have
 * returned true first. Lookups report "not found" and SQL errors alike as -1, and log only the
 * error.
 */
package fr.quavidor.shop.database;

import fr.quavidor.shop.QuavidorShop;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.configuration.file.FileConfiguration;

public class DatabaseManager {
    
    private Connection connection;
    
    public boolean connect() {
        FileConfiguration config = QuavidorShop.getInstance().getConfig();
        String url = "jdbc:mysql://" + config.getString("database.host") + ":" + config.getInt("database.port")
                + "/" + config.getString("database.name");
        
        try {
            connection = DriverManager.getConnection(url,
                    config.getString("database.user"), config.getString("database.password"));
            // Runs on every successful connect. IF NOT EXISTS makes it a no-op once the tables
            // exist.
            createTables();
            return true;
        } catch (SQLException e) {
            QuavidorShop.getInstance().getLogger().severe("Erreur de connexion à " + url + " : " + e.getMessage());
            // The error is logged together with the URL. connection stays null if opening failed.
            return false;
        }
    }
    
    private void createTables() throws SQLException {
        // minecraft_uuid is nullable but UNIQUE. Unlinked rows hold NULL, and one Minecraft
        // account can be linked to at most one card.
        try (Statement statement = connection.createStatement()) {
            // Les comptes viennent de l'extérieur : une carte, ses FCoins et le compte Minecraft lié
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS users ("
                    + "id INT AUTO_INCREMENT PRIMARY KEY, "
                    + "id_carte VARCHAR(64) NOT NULL UNIQUE, "
                    + "fcoins DECIMAL(12,2) NOT NULL DEFAULT 0, "
                    + "minecraft_uuid VARCHAR(36) UNIQUE)");
            // UNIQUE on world and block coordinates allows one shop per block.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS shops ("
                    + "id INT AUTO_INCREMENT PRIMARY KEY, "
                    + "owner_uuid VARCHAR(36) NOT NULL, "
                    + "name VARCHAR(20) NOT NULL, "
                    + "world VARCHAR(64) NOT NULL, x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, "
                    + "UNIQUE (world, x, y, z))");
            // Deleting a shop deletes its items through the cascading foreign key. Prices keep two
            // decimals, so 12 is stored as 12.00.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS shop_items ("
                    + "id INT AUTO_INCREMENT PRIMARY KEY, "
                    + "shop_id INT NOT NULL, "
                    + "material VARCHAR(64) NOT NULL, "
                    + "name VARCHAR(30) NOT NULL, "
                    + "price DECIMAL(12,2) NOT NULL, "
                    + "stock INT NOT NULL, "
                    + "FOREIGN KEY (shop_id) REFERENCES shops(id) ON DELETE CASCADE)");
        }
    }
    
    public void disconnect() {
        try {
            // Does nothing when no connection was opened or it is already closed. A close error is
            // logged, not thrown.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            QuavidorShop.getInstance().getLogger().warning("Erreur à la fermeture de la base : " + e.getMessage());
        }
    }
    
    public Connection getConnection() {
        return connection;
    }
    
    public boolean validateIdCarte(String idCarte) {
        return getUserIdByIdCarte(idCarte) != -1;
    }
    
    public int getUserIdByIdCarte(String idCarte) {
        return queryUserId("SELECT id FROM users WHERE id_carte = ?", idCarte);
    }
    
    public boolean linkPlayer(String uuid, int userId) {
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE users SET minecraft_uuid = ? WHERE id = ?")) {
            statement.setString(1, uuid);
            statement.setInt(2, userId);
            // True only when exactly one row changed. An unknown user id updates nothing and gives
            // false. A uuid already linked to another card breaks the UNIQUE key, which is logged
            // and gives false.
            return statement.executeUpdate() == 1;
        } catch (SQLException e) {
            QuavidorShop.getInstance().getLogger().warning("Erreur de liaison : " + e.getMessage());
            return false;
        }
    }
    
    public boolean isPlayerLinked(String uuid) {
        return getLinkedUserId(uuid) != -1;
    }
    
    public int getLinkedUserId(String uuid) {
        return queryUserId("SELECT id FROM users WHERE minecraft_uuid = ?", uuid);
    }
    
    private int queryUserId(String sql, String value) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, value);
            try (ResultSet result = statement.executeQuery()) {
                // Returns the first matching id, or -1. The same -1 comes back on SQL errors, so
                // callers cannot tell the two apart.
                return result.next() ? result.getInt("id") : -1;
            }
        } catch (SQLException e) {
            QuavidorShop.getInstance().getLogger().warning("Erreur base de données : " + e.getMessage());
            return -1;
        }
    }
}
