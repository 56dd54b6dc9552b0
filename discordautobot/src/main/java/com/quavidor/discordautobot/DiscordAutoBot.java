/*
 * Starts a local HTTP API on port 8080 when the plugin is enabled. Then, off the server thread, it
 * prepares and launches a separate Discord bot process from a "bot" folder inside the plugin's
 * data folder. Setup copies an existing bot directory or writes a minimal one, appends two chat
 * commands that query the local API to the bot's main script, tries to fetch a Linux Node.js
 * build, and writes a start.sh that matches the result. The bot runs through bash with its merged
 * output piped into the plugin logger, and on disable the process tree is killed and the API
 * stopped.
 */
package com.quavidor.discordautobot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.stream.Stream;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class DiscordAutoBot extends JavaPlugin {

    /**
     * Handle to the bash process running start.sh. It is set only by startBot on the async setup
     * thread and read by onDisable and the log reader, so it stays null if setup fails before
     * launch.
     */
    private Process nodeProcess;
    private Path botDir;
    private MinecraftAPI api;

    @Override
    public void onEnable() {
        // Resolved before the async task starts because every setup step and the launched process
        // use this directory.
        botDir = getDataFolder().toPath().resolve("bot");

        // A failure here is only logged and bot setup still runs; api then stays null, which
        // onDisable checks.
        try {
            api = new MinecraftAPI();
            api.start(8080);
            getLogger().info("API Minecraft démarrée sur le port 8080");
        } catch (Exception e) {
            getLogger().severe("Erreur démarrage API: " + e.getMessage());
        }

        // Setup does blocking file I/O, a network download and a wait on tar, so it must not run
        // on the server thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                setupBot();
            }
        }.runTaskAsynchronously(this);
    }

    @Override
    public void onDisable() {
        // Descendants are collected while bash is still alive, because once the parent exits its
        // node and npm children are no longer reported as its descendants and would keep running.
        if (nodeProcess != null && nodeProcess.isAlive()) {
            nodeProcess.descendants().forEach(ProcessHandle::destroyForcibly);
            nodeProcess.destroyForcibly();
            getLogger().info("Bot Discord arrêté");
        }

        if (api != null) {
            api.stop();
            getLogger().info("API Minecraft arrêtée");
        }
    }

    /**
     * The order matters: the integration edits the files that the copy step produced, and startBot
     * needs start.sh to exist. Any exception skips the remaining steps, so the bot is not
     * launched.
     */
    private void setupBot() {
        try {
            // Créer l'architecture
            Files.createDirectories(botDir);

            // IMPORTANT: Copier le bot EXISTANT depuis peerkinton-bot
            copyExistingBot();

            // Ajouter les commandes Minecraft au bot existant
            addMinecraftIntegration();

            // Essayer Node.js ou utiliser fallback
            if (tryDownloadNode()) {
                createNodeScript();
            } else {
                createFallbackScript();
            }

            // Démarrer le bot
            startBot();

        } catch (Exception e) {
            getLogger().severe("Erreur setup bot: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The source folder is resolved against the server process's working directory, not the plugin
     * folder.
     */
    private void copyExistingBot() throws Exception {
        Path sourceBotDir = Paths.get("peerkinton-bot");

        // Si le bot est déjà installé, ne PAS l'écraser
        if (Files.exists(botDir)) {
            // setupBot has just created botDir, so the emptiness check decides, not the existence
            // check. Any existing entry counts as an installation, and restarts keep the edited
            // configuration.
            try (Stream<Path> files = Files.list(botDir)) {
                if (files.findAny().isPresent()) {
                    getLogger().info("Bot déjà installé, pas de copie - Configuration préservée");
                    return;
                }
            }
        }

        // Vérifier que peerkinton-bot existe
        if (!Files.exists(sourceBotDir)) {
            getLogger().warning("Dossier peerkinton-bot introuvable, création d'un bot basique");
            createBasicBot();
            return;
        }

        getLogger().info("Première installation - Copie du bot depuis peerkinton-bot...");

        // Copier TOUS les fichiers du bot existant
        Files.walkFileTree(sourceBotDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                String dirName = dir.getFileName().toString();

                // Ignorer les dossiers cachés
                if (dirName.startsWith(".")) {
                    return FileVisitResult.SKIP_SUBTREE;
                }

                // For example, peerkinton-bot/src relativizes to src and maps to bot/src. The root
                // itself relativizes to an empty path and maps to botDir.
                Path targetDir = botDir.resolve(sourceBotDir.relativize(dir));
                Files.createDirectories(targetDir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                String fileName = file.getFileName().toString();

                // Ignorer les fichiers cachés
                if (fileName.startsWith(".")) {
                    return FileVisitResult.CONTINUE;
                }

                Path targetFile = botDir.resolve(sourceBotDir.relativize(file));
                Files.copy(file, targetFile, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });

        getLogger().info("Bot copié avec succès");
    }

    /**
     * Both marker strings appear in the appended snippet, so restarts do not append it twice. A
     * bot that already mentions axios anywhere is also left untouched.
     */
    private void addMinecraftIntegration() throws Exception {
        // Détecter le fichier principal du bot
        Path mainBotFile = findMainBotFile();

        if (mainBotFile == null) {
            getLogger().warning("Fichier principal introuvable");
            return;
        }

        // Lire le contenu du bot
        String botContent = Files.readString(mainBotFile);

        // SEULEMENT si les commandes ne sont pas déjà là
        if (!botContent.contains("!status") && !botContent.contains("axios")) {
            getLogger().info("Ajout des commandes Minecraft");

            // Ajouter les commandes dans un try/catch au cas où axios manque
            String commands = """

                try {
                    const axios = require('axios');

                    client.on('messageCreate', message => {
                        if (message.author.bot) return;

                        if (message.content.startsWith('!status')) {
                            axios.get('http://localhost:8080/players')
                                .then(response => {
                                    const { EmbedBuilder } = require('discord.js');
                                    const embed = new EmbedBuilder()
                                        .setTitle('📊 Status Serveur Quavidor')
                                        .addFields(
                                            { name: 'Joueurs en ligne', value: response.data.online.toString(), inline: true },
                                            { name: 'Joueurs max', value: response.data.max.toString(), inline: true }
                                        )
                                        .setColor(0x0099ff);

                                    message.reply({ embeds: [embed] });
                                })
                                .catch(() => {
                                    message.reply('❌ Serveur hors ligne');
                                });
                        }

                        if (message.content.startsWith('!players')) {
                            axios.get('http://localhost:8080/players/list')
                                .then(response => {
                                    const { EmbedBuilder } = require('discord.js');
                                    const players = response.data.players.join('\\n') || 'Aucun joueur';

                                    const embed = new EmbedBuilder()
                                        .setTitle('👥 Joueurs connectés')
                                        .setDescription(players)
                                        .setColor(0x00ff00);

                                    message.reply({ embeds: [embed] });
                                })
                                .catch(() => {
                                    message.reply('❌ Impossible de récupérer la liste');
                                });
                        }
                    });
                } catch (error) {
                    console.log('Axios non disponible, commandes Minecraft désactivées');
                }
                """;

            // The snippet uses the main script's own top-level client variable. Its try/catch
            // turns a missing axios module into a console message instead of a crash. The Java
            // escape \\n becomes \n in JavaScript, so player names are joined one per line.
            botContent += commands;
            Files.writeString(mainBotFile, botContent);
            // Runs after the script edit so that npm install in start.sh fetches the dependency
            // the new code requires.
            ensureAxios();
        } else {
            getLogger().info("Commandes Minecraft déjà intégrées");
        }
    }

    /**
     * The "main" field of package.json is preferred and is extracted by string splitting, not JSON
     * parsing. For "main": "src/bot.js", splitting on the key pattern leaves src/bot.js", … and
     * cutting at the next quote gives src/bot.js. If that file is absent, the four common names
     * are tried in order and the first existing one wins; otherwise the result is null.
     */
    private Path findMainBotFile() throws Exception {
        Path packageJson = botDir.resolve("package.json");

        if (Files.exists(packageJson)) {
            String content = Files.readString(packageJson);
            if (content.contains("\"main\"")) {
                String main = content.split("\"main\"\\s*:\\s*\"")[1].split("\"")[0];
                Path mainFile = botDir.resolve(main);
                if (Files.exists(mainFile)) {
                    return mainFile;
                }
            }
        }

        String[] names = {"index.js", "bot.js", "app.js", "main.js"};
        for (String name : names) {
            Path file = botDir.resolve(name);
            if (Files.exists(file)) {
                return file;
            }
        }

        return null;
    }

    /**
     * Only the first "dependencies": { match is replaced, which puts axios as the first entry.
     * Nothing is written if package.json is absent or already mentions axios. If the pattern is
     * not found, the text is rewritten unchanged.
     */
    private void ensureAxios() throws Exception {
        Path packageJson = botDir.resolve("package.json");

        if (!Files.exists(packageJson)) {
            return;
        }

        String content = Files.readString(packageJson);

        if (!content.contains("axios")) {
            content = content.replaceFirst(
                    "\"dependencies\":\\s*\\{",
                    "\"dependencies\": {\n    \"axios\": \"^1.5.0\","
            );
            Files.writeString(packageJson, content);
            getLogger().info("Axios ajouté au package.json");
        }
    }

    /**
     * Overwrites both files. Because main is index.js, findMainBotFile finds the script, and
     * because the script already contains "!status" and axios, addMinecraftIntegration leaves it
     * as is.
     */
    private void createBasicBot() throws Exception {
        String packageJson = """
                {
                    "name": "quavidor-bot",
                    "version": "1.0.0",
                    "main": "index.js",
                    "dependencies": {
                        "discord.js": "^14.13.0",
                        "axios": "^1.5.0"
                    }
                }
                """;

        String botScript = """
                const { Client, GatewayIntentBits, EmbedBuilder } = require('discord.js');

                const client = new Client({
                    intents: [
                        GatewayIntentBits.Guilds,
                        GatewayIntentBits.GuildMessages,
                        GatewayIntentBits.MessageContent
                    ]
                });

                client.once('ready', () => {
                    console.log('Bot Quavidor connecté!');
                });

                try {
                    const axios = require('axios');

                    client.on('messageCreate', message => {
                        if (message.author.bot) return;

                        if (message.content.startsWith('!status')) {
                            axios.get('http://localhost:8080/players')
                                .then(response => {
                                    const embed = new EmbedBuilder()
                                        .setTitle('📊 Status Serveur')
                                        .addFields(
                                            { name: 'En ligne', value: response.data.online.toString(), inline: true },
                                            { name: 'Max', value: response.data.max.toString(), inline: true }
                                        )
                                        .setColor(0x0099ff);

                                    message.reply({ embeds: [embed] });
                                })
                                .catch(() => {
                                    message.reply('❌ Serveur hors ligne');
                                });
                        }
                    });
                } catch (error) {
                    console.log('Axios non disponible');
                }

                client.login('TON_TOKEN_ICI');
                """;

        Files.writeString(botDir.resolve("package.json"), packageJson);
        Files.writeString(botDir.resolve("index.js"), botScript);
        getLogger().info("Bot basique créé");
    }

    /**
     * The archive is downloaded again on every setup run, whether or not node/bin/node already
     * exists.
     */
    private boolean tryDownloadNode() {
        try {
            getLogger().info("Téléchargement Node.js...");
            Path nodeDir = botDir.resolve("node");
            Files.createDirectories(nodeDir);

            URL nodeUrl = new URL("https://nodejs.org/dist/v18.17.0/node-v18.17.0-linux-x64.tar.gz");
            Path archive = nodeDir.resolve("node.tar.gz");

            try (InputStream in = nodeUrl.openStream()) {
                Files.copy(in, archive, StandardCopyOption.REPLACE_EXISTING);
            }

            // --strip-components=1 drops the archive's top-level folder so the binary lands at
            // node/bin/node, the path checked below and by start.sh.
            ProcessBuilder pb = new ProcessBuilder(
                    "tar", "-xzf", archive.toString(),
                    "-C", nodeDir.toString(), "--strip-components=1"
            );

            Process process = pb.start();
            int code = process.waitFor();
            // The archive is removed whatever tar's exit code was. An exception earlier skips this
            // and returns false.
            Files.deleteIfExists(archive);

            // The call succeeds only when tar exited with 0 and the binary exists. Every other
            // path falls through to false, which selects the fallback script.
            if (code == 0 && Files.exists(nodeDir.resolve("bin/node"))) {
                getLogger().info("Node.js installé");
                return true;
            }
        } catch (Exception e) {
            getLogger().warning("Échec téléchargement Node.js: " + e.getMessage());
        }
        return false;
    }

    /**
     * The script changes to its own folder so the relative paths work. The bundled binary is
     * preferred, and its bin folder is put on PATH so npm's launcher finds node. A system node is
     * used next; otherwise the script exits with code 1. "node ." runs the package's main entry.
     */
    private void createNodeScript() throws Exception {
        String script = """
                #!/bin/bash
                cd "$(dirname "$0")"

                if [ -f "./node/bin/node" ]; then
                    PATH="$PWD/node/bin:$PATH" ./node/bin/npm install
                    ./node/bin/node .
                elif command -v node >/dev/null 2>&1; then
                    npm install
                    node .
                else
                    echo "Node.js introuvable"
                    exit 1
                fi
                """;

        Path scriptPath = botDir.resolve("start.sh");
        Files.writeString(scriptPath, script);

        // A chmod failure is only logged, since startBot runs the script through /bin/bash, which
        // does not need the execute bit.
        try {
            ProcessBuilder pb = new ProcessBuilder("chmod", "+x", scriptPath.toString());
            pb.start().waitFor();
        } catch (Exception e) {
            getLogger().warning("Chmod échoué: " + e.getMessage());
        }
    }

    /**
     * Uses the same start.sh name so startBot works the same way. The script prints hints, waits
     * 10 seconds and exits, so the process ends on its own.
     */
    private void createFallbackScript() throws Exception {
        getLogger().warning("Node.js non disponible, création du fallback");

        String script = """
                #!/bin/bash
                echo "Node.js non trouvé sur ce serveur Pterodactyl"
                echo "L'API Minecraft fonctionne sur le port 8080"
                echo "Pour installer Node.js, contactez l'administrateur"
                echo "Test API: curl http://localhost:8080/players"

                sleep 10
                """;

        Path scriptPath = botDir.resolve("start.sh");
        Files.writeString(scriptPath, script);

        try {
            ProcessBuilder pb = new ProcessBuilder("chmod", "+x", scriptPath.toString());
            pb.start().waitFor();
        } catch (Exception e) {
            getLogger().warning("Chmod échoué: " + e.getMessage());
        }
    }

    private void startBot() throws Exception {
        getLogger().info("Démarrage du bot...");

        // The relative script name resolves against the working directory set on the next line.
        ProcessBuilder pb = new ProcessBuilder("/bin/bash", "start.sh");
        pb.directory(botDir.toFile());
        // Merging stderr into stdout lets one reader drain both streams, so the child cannot stall
        // on an unread error pipe.
        pb.redirectErrorStream(true);
        nodeProcess = pb.start();

        // The read loop ends at end of stream when the process exits. It runs async because
        // readLine blocks.
        new BukkitRunnable() {
            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(nodeProcess.getInputStream())
                )) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        getLogger().info("[Bot] " + line);
                    }
                } catch (Exception e) {
                    // Read errors after the process has died, such as a stream closed by
                    // destroyForcibly in onDisable, are not logged.
                    if (nodeProcess.isAlive()) {
                        getLogger().warning("Erreur logs: " + e.getMessage());
                    }
                }
            }
        }.runTaskAsynchronously(this);

        // This is logged once the process has spawned, not when the bot has connected.
        getLogger().info("Bot démarré");
    }
}
