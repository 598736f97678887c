/*
 * Stand-in for the ad platform server (not the real platform): a small HTTP server on loopback.
 * It serves the global config and each position's config from the JSON data file it is given
 * ({"global": {...}, "positions": {"<adPosId>": {...}}}), answers an unknown position with an error,
 * and records the statistics events posted to it and the number of requests to each path. Its port is the setting `adplatform.port` (0 = any free port).
 */
package com.xm.ark.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformServer implements AutoCloseable {

    private final HttpServer server;
    private final JSONObject data;
    private final List<JSONObject> events = new ArrayList<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    public PlatformServer(Path dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        int port = Integer.getInteger("adplatform.port", 0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/config/global", exchange -> data.getJSONObject("global"));
        route("/config/position", exchange -> {
            String adPosId = query(exchange, "adPosId");
            JSONObject position = data.getJSONObject("positions").optJSONObject(adPosId);
            return position != null ? new JSONObject().put("code", 0).put("data", position)
                    : new JSONObject().put("code", 404).put("msg", "unknown position " + adPosId);
        });
        route("/statistics", exchange -> {
            JSONObject event = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (events) {
                events.add(event);
            }
            return new JSONObject().put("code", 0);
        });
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int getHits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /**
     * The statistics events received so far, in arrival order.
     */
    public List<JSONObject> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private interface Handler {
        JSONObject handle(HttpExchange exchange) throws Exception;
    }

    private void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            hits.merge(path, 1, Integer::sum);
            try {
                answer(exchange, 200, handler.handle(exchange).toString());
            } catch (Exception e) {
                answer(exchange, 500, e.toString());
            }
        });
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
