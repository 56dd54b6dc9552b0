/*
 * Serves two read-only JSON endpoints over HTTP: the online count with the slot limit, and the
 * names of online players. Both are read from Bukkit when each request arrives. start creates the
 * server and fills the server field, which stop then uses.
 */
package com.quavidor.discordautobot;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// API HTTP lue par le bot Discord (!status et !players)
public class MinecraftAPI {

    private HttpServer server;

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);

        // Nombre de joueurs en ligne et maximum
        server.createContext("/players", exchange -> send(exchange,
                "{\"online\": " + Bukkit.getOnlinePlayers().size() + ", \"max\": " + Bukkit.getMaxPlayers() + "}"));

        // Liste des pseudos connectés
        server.createContext("/players/list", exchange -> send(exchange,
                Bukkit.getOnlinePlayers().stream()
                        .map(player -> "\"" + player.getName() + "\"")
                        .collect(Collectors.joining(", ", "{\"players\": [", "]}"))));

        // Both contexts exist before start. The JDK server gives each request to the context with
        // the longest matching path prefix, so /players/list never reaches the count handler.
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void send(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length sent is the UTF-8 byte count, not the string length: a name containing "é"
        // adds two bytes for one character.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
