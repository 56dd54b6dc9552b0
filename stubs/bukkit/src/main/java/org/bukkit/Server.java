/*
 * Stand-in du serveur Minecraft (Spigot/Paper) : charge les plug-ins de plugins/, puis lit une action
 * de joueur par ligne sur l'entrée standard et affiche ce que les joueurs voient. Les tests JUnit
 * le pilotent de la même façon, dans le même processus.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File folder;
    private final int maxPlayers;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final World world = new World("world");

    public Server(File folder) throws IOException {
        this.folder = folder;
        Properties properties = new Properties();
        File file = new File(folder, "server.properties");
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                properties.load(reader);
            }
        }
        maxPlayers = Integer.parseInt(properties.getProperty("max-players", "20").trim());
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Server server = new Server(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        System.out.println("Serveur prêt.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.handle(line);
        }
        server.shutdown();
        System.exit(0);
    }

    /** Lit plugin.yml (name, main, commands), crée la classe principale et l'active. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        // Only name, main and commands are read here; Bukkit also requires a version key and
        // refuses to load a plugin.yml that lacks it.
        String name = (String) description.get("name");
        Object commands = description.get("commands");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name), loader,
                commands instanceof Map ? ((Map<String, ?>) commands).keySet() : List.of());
        System.out.println("Activation de " + name);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    public void shutdown() {
        pluginManager.disablePlugins();
    }

    /** Une action, puis les tâches qu'elle a laissées pour le fil principal. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            act(line.trim(), words);
        } catch (RuntimeException e) {
            System.out.println("Action impossible : " + line + " (" + e + ")");
        }
        scheduler.runPending();
    }

    private void act(String line, String[] words) {
        switch (words[0]) {
            case "" -> {
                return;
            }
            case "join" -> {
                // Joining here never checks maxPlayers, while a Bukkit server turns players away
                // once max-players are online.
                Player player = new Player(words[1]);
                players.put(player.getName(), player);
                System.out.println(player.getName() + " a rejoint le serveur");
                pluginManager.callEvent(new PlayerJoinEvent(player));
                return;
            }
            case "quit" -> {
                // No PlayerQuitEvent is fired here, unlike Bukkit, which fires it whenever a
                // player leaves.
                players.remove(words[1]);
                System.out.println(words[1] + " a quitté le serveur");
                return;
            }
            case "sign" -> {
                block(words, 1).setType(Material.OAK_SIGN);
                return;
            }
            default -> {
            }
        }
        Player player = players.get(words[0]);
        if (player == null) {
            throw new IllegalArgumentException("joueur absent " + words[0]);
        }
        String rest = line.substring(words[0].length()).trim();
        if (rest.startsWith("/")) {
            dispatchCommand(player, rest.substring(1));
            return;
        }
        switch (words[1]) {
            case "say" -> {
                String message = rest.substring(3).trim();
                // The chat event is fired synchronously on the main thread here; Bukkit normally
                // fires AsyncPlayerChatEvent from a separate thread.
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    System.out.println("<" + player.getName() + "> " + message);
                }
            }
            case "give" -> player.getInventory().addItem(new org.bukkit.inventory.ItemStack(
                    Material.valueOf(words[2].toUpperCase()), Integer.parseInt(words[3])));
            case "look" -> player.lookAt(block(words, 2));
            case "rightclick" -> {
                // With no block within 5 blocks nothing fires here, whereas Bukkit can also fire
                // PlayerInteractEvent with RIGHT_CLICK_AIR.
                if (player.getTargetBlockExact(5) != null) {
                    pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                            player.getTargetBlockExact(5)));
                }
            }
            case "click" -> {
                if (player.getOpenInventory() == null) {
                    player.print("(aucun inventaire ouvert)");
                    return;
                }
                pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(),
                        Integer.parseInt(words[2]), words.length > 3 && words[3].equals("right")));
            }
            case "inv" -> {
                player.print("== Inventaire ==");
                player.getInventory().describe().forEach(player::print);
            }
            case "close" -> player.closeInventory();
            default -> throw new IllegalArgumentException("action inconnue " + words[1]);
        }
    }

    private org.bukkit.block.Block block(String[] words, int from) {
        return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                Integer.parseInt(words[from + 2]));
    }

    public void dispatchCommand(Player player, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase();
        Command command = pluginManager.getCommand(label);
        if (command == null) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(player, label, Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * Exact, case-sensitive lookup in this stub; Bukkit's getPlayer also matches names
     * case-insensitively and by prefix.
     */
    public Player getPlayer(String name) {
        return players.get(name);
    }

    public Collection<Player> getOnlinePlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public World getWorld() {
        return world;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
