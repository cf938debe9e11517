// Stand-in for the credits server, which is not part of this project: a small HTTP server on the
// JDK's com.sun.net.httpserver at the address that config.json's host names. GET and POST on
// /games/{id}/credits list and add {"name", "tier"} entries, kept in memory per game.
package com.fenroren.tsugunai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CreditsServer {
    private static final Map<String, JSONArray> credits = new HashMap<>();
    private static HttpServer server;

    /** Starts the server once per process; a server already on the port is taken as this one. */
    public static synchronized void start() throws IOException, JSONException {
        if (server != null) {
            return;
        }
        String config = new String(Files.readAllBytes(Paths.get("src/main/assets/config.json")), StandardCharsets.UTF_8);
        URI host = URI.create(new JSONObject(config).getJSONObject("tsugunai").getString("host"));
        try {
            server = HttpServer.create(new InetSocketAddress(host.getHost(), host.getPort()), 0);
        } catch (BindException e) {
            System.out.println("credits server: " + host + " is already in use: " + e);
            return;
        }
        server.createContext("/games/", CreditsServer::handle);
        server.start();
    }

    public static synchronized void clear() {
        credits.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // "/games/{id}/credits" splits into "", "games", id, "credits".
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int status;
        String body;
        synchronized (CreditsServer.class) {
            if (parts.length != 4 || !parts[3].equals("credits")) {
                status = 404;
                body = "{\"error\":\"not found\"}";
            } else if (exchange.getRequestMethod().equals("GET")) {
                status = 200;
                body = list(parts[2]).toString();
            } else if (exchange.getRequestMethod().equals("POST")) {
                try {
                    JSONObject posted = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    JSONObject entry = new JSONObject().put("name", posted.getString("name")).put("tier", posted.getString("tier"));
                    list(parts[2]).put(entry);
                    status = 201;
                    body = entry.toString();
                } catch (JSONException e) {
                    status = 400;
                    body = JSONObject.quote(e.getMessage());
                }
            } else {
                status = 405;
                body = "{\"error\":\"method not allowed\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONArray list(String gameId) {
        return credits.computeIfAbsent(gameId, id -> new JSONArray());
    }
}
