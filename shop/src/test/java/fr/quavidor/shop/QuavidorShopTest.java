/*
 * Drives the shop plugin through a scripted test server, against the database named in config.yml.
 * Each run line is a player or world action such as join, a command, a slot click, a chat reply or
 * looking at a block. Before each test the three tables are emptied and two unlinked cards are
 * created with 100 and 20 FCoins. Assertions read chat messages, inventory titles, registered
 * listeners, and rows through a second, direct connection.
 */
package fr.quavidor.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.RegisteredListener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Le plug-in tourne sur le serveur stand-in, avec la base MariaDB de config.yml
class QuavidorShopTest {

    @TempDir
    Path folder;
    private Server server;
    private QuavidorShop plugin;
    private Connection db;

    @BeforeEach
    void start() throws Exception {
        server = new Server(folder.toFile());
        plugin = (QuavidorShop) server.loadPlugin(getClass().getClassLoader());
        db = DriverManager.getConnection("jdbc:mysql://localhost:3306/quavidor", "quavidor", "quavidor");
        sql("DELETE FROM shop_items");
        sql("DELETE FROM shops");
        sql("DELETE FROM users");
        sql("INSERT INTO users (id_carte, fcoins) VALUES ('CARTE-ALICE', 100), ('CARTE-BOB', 20)");
    }

    @AfterEach
    void stop() throws SQLException {
        server.shutdown();
        db.close();
    }

    @Test
    void linkRefusesBadArgumentsThenLinksAnyCase() throws SQLException {
        run("join alice", "alice /ishop", "alice /link", "alice /link CARTE-INCONNUE", "alice /link carte-alice");

        // In order: the join reminder, /ishop refused while unlinked, /link without an argument,
        // an unknown card, then success with the card typed in lower case.
        assertEquals(List.of(
                "Ton compte n'est pas encore lié !",
                "Lie-le avec /link <ID_CARTE> pour utiliser les boutiques.",
                "Tu dois d'abord lier ton compte avec /link <ID_CARTE> !",
                "Usage: /link <ID_CARTE>",
                "ID carte invalide !",
                "Ton compte a été lié avec succès !"), messages("alice").subList(0, 6));
        assertEquals(player("alice").getUniqueId().toString(),
                query("SELECT minecraft_uuid FROM users WHERE id_carte = 'CARTE-ALICE'"));
    }

    @Test
    void createsShopOnLookedAtSignAfterNaming() {
        run("join alice", "alice /link CARTE-ALICE", "alice /ishop", "alice close", "alice /ishop");
        assertEquals("Créer une boutique", title("alice"));
        // Slot 13 before naming is refused, and slot 11 starts naming. The 28-character name
        // exceeds the 20 limit, then a valid name is set. Slot 13 then fails because no sign is
        // being looked at.
        run("alice click 13", "alice click 11", "alice say Un nom de boutique trop long",
                "alice say Chez Alice", "alice click 13");
        assertTrue(messages("alice").containsAll(List.of("Tu dois d'abord définir un nom !",
                "Le nom est trop long (max 20 caractères) !", "Nom défini : Chez Alice",
                "Tu dois regarder une pancarte !")));

        // Placing a sign and looking at it lets slot 13 create the shop at those coordinates.
        run("sign 1 64 1", "alice look 1 64 1", "alice click 13");
        assertTrue(messages("alice").contains("Boutique créée avec succès !"));
        Sign sign = (Sign) server.getWorld().getBlockAt(1, 64, 1).getState();
        assertEquals("[SHOP]", sign.getLine(0));
        assertEquals("Chez Alice", sign.getLine(1));

        run("alice /ishop");
        assertEquals("Gérer: Chez Alice", title("alice"));

        // Looking at a block without a shop reopens the creation GUI, where slot 15 cancels and
        // closes the inventory.
        run("alice look 2 64 2", "alice /ishop", "alice click 15");
        assertTrue(messages("alice").contains("Création annulée !"));
        assertNull(player("alice").getOpenInventory());
        // Les GUIs remplacés ou terminés ne restent pas enregistrés
        assertEquals(List.of("PlayerListener", "SignListener", "ShopGUI"), listeners());
    }

    @Test
    void addsItemFromHandThenReopensShop() throws SQLException {
        // The helper names the item, tries the prices "abc" and -3 before 12, and adds 10 gold
        // ingots with the stock taken from the inventory.
        createShopWithItem();

        assertTrue(messages("alice").containsAll(List.of("Stock automatique : 10 (basé sur ton inventaire)",
                "Valeur invalide !", "Le prix ne peut pas être négatif !", "Article créé avec succès !")));
        assertTrue(Arrays.stream(player("alice").getInventory().getContents()).allMatch(Objects::isNull));
        assertEquals("Gérer: Chez Alice", title("alice"));
        assertEquals("§eLingot", player("alice").getOpenInventory().getItem(0).getItemMeta().getDisplayName());
        // CONCAT_WS joins material, price and stock; DECIMAL(12,2) prints 12 as 12.00.
        assertEquals("GOLD_INGOT 12.00 10", query("SELECT CONCAT_WS(' ', material, price, stock) FROM shop_items"));
        assertEquals(List.of("PlayerListener", "SignListener", "ShopGUI"), listeners());

        // Le stock ne dépasse pas ce qui reste dans l'inventaire à la création
        run("alice click 49", "alice give STONE 5", "alice click 10");
        // The stone stack in slot 0 is cut from 5 to 2 before confirming, so the stored stock is
        // 2.
        player("alice").getInventory().getItem(0).setAmount(2);
        run("alice click 12", "alice say Pierre", "alice click 14", "alice say 1", "alice click 22");
        assertEquals("STONE 2", query("SELECT CONCAT_WS(' ', material, stock) FROM shop_items WHERE name = 'Pierre'"));
    }

    @Test
    void buyingMovesPriceToOwnerAndItemToBuyerOnce() throws SQLException {
        createShopWithItem();
        // Ouverte deux fois : un clic n'achète qu'une fois
        run("join bob", "bob /link CARTE-BOB", "bob look 1 64 1", "bob /ishop", "bob rightclick");
        assertEquals("Chez Alice", title("bob"));
        run("bob click 0");

        assertEquals("Tu as acheté Lingot pour 12.0 FCoins !", last("bob"));
        // The values are buyer balance, owner balance and stock: 20 - 12 = 8.00, 100 + 12 =
        // 112.00, and stock 10 - 1 = 9.
        assertEquals("8.00 112.00 9", balancesAndStock());
        assertEquals(Material.GOLD_INGOT, player("bob").getInventory().getItem(0).getType());
        assertEquals(1, player("bob").getInventory().getItem(0).getAmount());

        // Pas assez de FCoins
        run("bob click 0");
        // At 8 FCoins the price of 12 cannot be paid, so nothing changes.
        assertEquals("Erreur lors de l'achat !", last("bob"));
        assertEquals("8.00 112.00 9", balancesAndStock());

        // Stock illimité
        sql("UPDATE users SET fcoins = 50 WHERE id_carte = 'CARTE-BOB'");
        sql("UPDATE shop_items SET stock = -1");
        run("bob click 0");
        // With 50 FCoins: 50 - 12 = 38.00, the owner gets 112 + 12 = 124.00, and stock -1 stays as
        // it is.
        assertEquals("38.00 124.00 -1", balancesAndStock());

        // Inventaire plein : l'article tombe au sol
        run("bob give GOLD_INGOT 62", "bob give STONE 2240", "bob click 0");
        // Gold reaches 64 (two bought plus 62), and 2240 stone is 35 stacks of 64, so the next
        // ingot is dropped. Payment still goes through: 26.00 and 136.00.
        assertEquals("26.00 136.00 -1", balancesAndStock());
        assertEquals(Material.GOLD_INGOT, server.getWorld().getDroppedItems().get(0).getType());

        // Rupture
        sql("UPDATE shop_items SET stock = 0");
        run("bob click 0");
        assertEquals("Cet article n'est plus en stock !", last("bob"));
        assertEquals("26.00 136.00 0", balancesAndStock());
    }

    @Test
    void closedShopGuiIgnoresClicksInShopCreation() {
        // The first shop's manage GUI is opened and then closed. A creation GUI for a second sign
        // is then opened and given a name before the click below.
        run("join alice", "alice /link CARTE-ALICE", "sign 1 64 1", "alice look 1 64 1", "alice /ishop",
                "alice click 11", "alice say Chez Alice", "alice click 13", "alice /ishop", "alice close",
                "sign 3 64 3", "alice look 3 64 3", "alice /ishop", "alice click 11", "alice say Deuxième");

        PrintStream console = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Standard output is captured only for the click, and finally restores it even if the
        // click throws.
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            run("alice click 13");
        } finally {
            System.setOut(console);
        }
        assertEquals("Utilise /ishop pour gérer tes articles !", last("alice"));
        // The captured output must not contain the item-creation title, showing that the earlier,
        // closed GUI did not handle the click.
        assertFalse(seen.toString(StandardCharsets.UTF_8).contains("Créer un article"));
    }

    @Test
    void unreachableDatabaseDisablesPluginAndDisableClosesConnection() throws Exception {
        server.shutdown();
        // Shutdown disables the plugin, and the plugin must close its database connection.
        assertTrue(plugin.getDatabaseManager().getConnection().isClosed());

        Path config = folder.resolve("injoignable/plugins/QuavidorShop/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "database:\n  host: 127.0.0.1\n  port: 1\n  name: quavidor\n"
                + "  user: quavidor\n  password: quavidor\n");
        // Three levels up from config.yml is the injoignable folder, which serves as the server
        // root containing plugins/QuavidorShop.
        server = new Server(config.getParent().getParent().getParent().toFile());
        server.loadPlugin(getClass().getClassLoader());
        run("join alice", "alice /link CARTE-ALICE");
        // With the plugin disabled, /link is not registered, and the only message is the server's
        // unknown-command line, with no join reminder.
        assertEquals(List.of("Unknown command. Type \"/help\" for help."), messages("alice"));
    }

    private void createShopWithItem() {
        // Leaves the shop at 1 64 1 with one item named Lingot, price 12 and stock 10, and its
        // manage GUI open.
        run("join alice", "alice /link CARTE-ALICE", "sign 1 64 1", "alice look 1 64 1", "alice /ishop",
                "alice click 11", "alice say Chez Alice", "alice click 13",
                "alice /ishop", "alice click 49", "alice give GOLD_INGOT 10", "alice click 10",
                "alice click 12", "alice say Lingot", "alice click 14", "alice say abc", "alice say -3",
                "alice say 12", "alice click 22");
    }

    private void run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
    }

    private Player player(String name) {
        return server.getPlayer(name);
    }

    private List<String> messages(String name) {
        return player(name).getMessages();
    }

    private String last(String name) {
        return messages(name).get(messages(name).size() - 1);
    }

    private String title(String name) {
        return ChatColor.stripColor(player(name).getOpenInventory().getTitle());
    }

    private List<String> listeners() {
        // distinct counts each listener object once even when it registers several handlers, so
        // one ShopGUI entry means one live GUI listener.
        return HandlerList.getRegisteredListeners(plugin).stream().map(RegisteredListener::listener).distinct()
                .map(listener -> listener.getClass().getSimpleName()).toList();
    }

    private String balancesAndStock() throws SQLException {
        return query("SELECT CONCAT_WS(' ', (SELECT fcoins FROM users WHERE id_carte = 'CARTE-BOB'), "
                + "(SELECT fcoins FROM users WHERE id_carte = 'CARTE-ALICE'), (SELECT stock FROM shop_items))");
    }

    private void sql(String sql) throws SQLException {
        try (Statement statement = db.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    private String query(String sql) throws SQLException {
        try (Statement statement = db.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            result.next();
            // Reads the first column of the first row; callers expect exactly one row.
            return result.getString(1);
        }
    }
}
