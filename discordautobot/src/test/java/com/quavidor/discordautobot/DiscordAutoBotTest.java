/*
 * Runs the Discord bot plugin on a test server rooted in the current directory. The tests check
 * its HTTP API, how it installs and patches a bot found in a sibling folder, the default bot it
 * writes when none exists, and what survives a restart. Each test starts from empty folders, calls
 * enable to load the plugin and capture its log, then polls for log lines before checking files.
 */
package com.quavidor.discordautobot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Le dossier courant (target/server) est le dossier du serveur
class DiscordAutoBotTest {

    private final Path folder = Path.of("").toAbsolutePath();
    private final Path source = folder.resolve("peerkinton-bot");
    /**
     * A thread-safe list lets the logger handler add records from any thread while awaitLog reads
     * them.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private Server server;
    private JavaPlugin plugin;

    @BeforeEach
    void clean() throws IOException {
        // Removing the plugins folder and the source bot folder keeps an install from an earlier
        // test from being reused.
        delete(folder.resolve("plugins"));
        delete(source);
    }

    @AfterEach
    void stop() {
        server.shutdown();
    }

    @Test
    void apiServesOnlinePlayersAndBotRunsUntilDisabled() throws Exception {
        enable();
        server.handle("join alice");
        server.handle("join bob");

        // With two players joined and a maximum of 20, the count endpoint returns exactly this
        // text.
        assertEquals("{\"online\": 2, \"max\": 20}", get("/players"));
        assertEquals("{\"players\": [\"alice\", \"bob\"]}", get("/players/list"));

        // À l'arrêt, start.sh et ce qu'il a lancé s'arrêtent aussi
        awaitLog("[Bot] Test API: curl http://localhost:8080/players");
        Thread.sleep(500);
        // Processes started by the plugin are listed before shutdown, while they are still
        // descendants of this JVM. Each must then exit within five seconds.
        List<ProcessHandle> bot = ProcessHandle.current().descendants().toList();
        server.shutdown();
        // After shutdown nothing answers on port 8080, so the request fails.
        assertThrows(IOException.class, () -> get("/players"));
        for (ProcessHandle process : bot) {
            process.onExit().get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void installsPeerkintonBotOnceAndStartsIt() throws Exception {
        // An empty .git folder and a .env file are put in the source so the test can check that
        // the install copies neither.
        Files.createDirectories(source.resolve(".git"));
        Files.writeString(source.resolve("package.json"),
                "{\n  \"main\": \"bot.js\",\n  \"dependencies\": {\n    \"discord.js\": \"^14.13.0\"\n  }\n}\n");
        Files.writeString(source.resolve("bot.js"), "// bot existant\n");
        Files.writeString(source.resolve(".env"), "TOKEN=secret\n");

        enable();
        awaitLog("[Bot] L'API Minecraft fonctionne sur le port 8080");
        Path bot = plugin.getDataFolder().toPath().resolve("bot");
        assertFalse(Files.exists(bot.resolve(".env")));
        assertFalse(Files.exists(bot.resolve(".git")));
        assertTrue(Files.readString(bot.resolve("bot.js")).startsWith("// bot existant"));
        // The installed bot.js keeps the original text at its start and gains code that reads the
        // player list from the local API. package.json gains axios.
        assertTrue(Files.readString(bot.resolve("bot.js")).contains("axios.get('http://localhost:8080/players/list')"));
        assertTrue(Files.readString(bot.resolve("package.json")).contains("\"axios\": \"^1.5.0\""));

        // Au redémarrage, l'installation est gardée et les commandes ne sont pas ajoutées deux fois
        server.shutdown();
        // Changing the source before the restart shows that an existing install is not copied
        // again.
        Files.writeString(source.resolve("bot.js"), "// nouvelle version\n");
        enable();
        awaitLog("[Bot] L'API Minecraft fonctionne sur le port 8080");
        String content = Files.readString(bot.resolve("bot.js"));
        assertTrue(content.startsWith("// bot existant"));
        // Equal first and last positions mean the axios require occurs once, so the commands were
        // not appended a second time.
        assertEquals(content.indexOf("require('axios')"), content.lastIndexOf("require('axios')"));
    }

    @Test
    void writesBasicBotWithoutPeerkinton() throws Exception {
        enable();
        awaitLog("[Bot] L'API Minecraft fonctionne sur le port 8080");
        Path bot = plugin.getDataFolder().toPath().resolve("bot");
        // With no source bot folder, the plugin writes index.js itself, and that file calls the
        // count endpoint.
        String content = Files.readString(bot.resolve("index.js"));
        assertTrue(content.contains("axios.get('http://localhost:8080/players')"));
        assertEquals(content.indexOf("require('axios')"), content.lastIndexOf("require('axios')"));

        // Le jeton mis par l'administrateur reste au redémarrage
        Files.writeString(bot.resolve("index.js"), content.replace("TON_TOKEN_ICI", "mon-jeton"));
        server.shutdown();
        enable();
        awaitLog("[Bot] L'API Minecraft fonctionne sur le port 8080");
        assertTrue(Files.readString(bot.resolve("index.js")).contains("client.login('mon-jeton');"));
    }

    private void enable() throws Exception {
        // Clearing first makes awaitLog after a restart see lines from this start, not from the
        // previous one.
        log.clear();
        server = new Server(folder.toFile());
        plugin = server.loadPlugin(getClass().getClassLoader());
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only each record's message text is kept, which is what awaitLog compares
                // against.
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private void awaitLog(String line) throws InterruptedException {
        // Polls every 100 ms up to 200 times, about 20 seconds, then fails with the missing line
        // in the message.
        for (int i = 0; i < 200 && !log.contains(line); i++) {
            Thread.sleep(100);
        }
        assertTrue(log.contains(line), "absent du log : " + line);
    }

    private static String get(String path) throws IOException {
        try (var in = new URL("http://localhost:8080" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                // Reverse ordering puts each path after its children, so files and subfolders are
                // deleted before the folder that holds them.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
    }
}
