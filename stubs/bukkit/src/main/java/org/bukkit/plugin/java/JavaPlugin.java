// Stand-in de l'API du serveur Minecraft (Bukkit) : la classe principale d'un plug-in et ce que le serveur lui donne.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {

    private String name;
    private File dataFolder;
    private ClassLoader classLoader;
    private final Map<String, Command> commands = new HashMap<>();
    private Logger logger;
    private FileConfiguration config;

    /** Appelé par le serveur au chargement, avec ce que déclare plugin.yml. */
    public void init(String name, File dataFolder, ClassLoader classLoader, Collection<String> commandNames) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        commandNames.forEach(command -> commands.put(command, new Command()));
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    /** Null pour une commande que plugin.yml ne déclare pas. */
    public Command getCommand(String name) {
        return commands.get(name);
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        // Without a config.yml resource, in is null and Files.copy throws NullPointerException;
        // Bukkit's saveDefaultConfig throws IllegalArgumentException instead.
        try (InputStream in = classLoader.getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            try {
                // Only the data folder's config.yml is passed here; Bukkit's getConfig also sets
                // the jar's config.yml as defaults.
                config = new FileConfiguration(new File(dataFolder, "config.yml"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }
}
