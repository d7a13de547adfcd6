/*
 * Stand-in for the site's alerts server, which can't be had here: a small working replacement
 * that serves GET /api/v1/mobile/alerts as AlertService.syncAlerts asks for it, on 127.0.0.1.
 * The alerts file holds one alert a line as a JSON object (kind, title, note, created_at); the
 * line number is the alert's id, and the file is read again on every request.
 * Run: java stubs/AlertServer.java PORT DEVICE_KEY ALERTS_FILE
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public final class AlertServer {
    private AlertServer() {}

    /** Starts the server; port 0 picks a free one. */
    public static HttpServer start(int port, String deviceKey, Path alertsFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/mobile/alerts", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/api/v1/mobile/alerts")
                || !exchange.getRequestMethod().equals("GET")) {
                send(exchange, 404, "{}");
            } else if (!deviceKey.equals(exchange.getRequestHeaders().getFirst("X-Device-Key"))) {
                send(exchange, 401, "{}");
            } else {
                List<String> lines = Files.readAllLines(alertsFile, StandardCharsets.UTF_8);
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                StringJoiner data = new StringJoiner(",", "[", "]");
                try {
                    if (!query.containsKey("sync")) {
                        int after = Integer.parseInt(query.get("after"));
                        int limit = Integer.parseInt(query.get("limit"));
                        // Newest first: ids above after, at most limit of them.
                        for (int id = lines.size(); id > after && limit > 0; id--, limit--) {
                            data.add("{\"id\":" + id + "," + lines.get(id - 1).trim().substring(1));
                        }
                    }
                } catch (NumberFormatException e) {
                    send(exchange, 400, "{}");
                    return;
                }
                send(exchange, 200, "{\"data\":" + data + ",\"last_id\":" + lines.size() + "}");
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        System.out.println("Alerts stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
