package com.velvavex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's API server, which can't be had: answers the paths and form parameters
 * of the app's requests from the JSON files in stubs/server/data, on 127.0.0.1. The lists are
 * paged from the request's own "page" (from 1) and "count"; "{server}" in the data becomes this
 * server's URL, and /images/ answers a small PNG.
 */
public class StubServer {
    private static final Map<String, String> LISTS = new HashMap<>();

    static {
        LISTS.put("/themes", "themes");
        LISTS.put("/hot_themes", "themes");
        LISTS.put("/wallpapers", "wallpapers");
    }

    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final HttpServer server;
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

    private StubServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1 at the given port, or at a free one for 0. */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final StubServer stub = new StubServer(http);
        http.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        http.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base URL, ending in '/'. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** How many requests reached the path, e.g. "/themes". */
    public int requestCount(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        if (path.startsWith("/images/")) {
            send(exchange, 200, "image/png", PNG);
            return;
        }
        String name = path.substring(1).replace('/', '_');
        String data = readData(name.endsWith(".json") ? name : name + ".json");
        if (data == null || name.isEmpty()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        data = data.replace("{server}", url().substring(0, url().length() - 1));
        String listKey = LISTS.get(path);
        if (listKey != null) {
            Map<String, String> form = parseForm(exchange);
            data = page(JsonParser.parseString(data).getAsJsonArray(), listKey,
                    intParam(form, "page", 1), intParam(form, "count", 10));
        }
        send(exchange, 200, "application/json; charset=utf-8", data.getBytes(StandardCharsets.UTF_8));
    }

    private static String page(JsonArray items, String listKey, int page, int count) {
        int total = Math.max(1, (items.size() + count - 1) / count);
        JsonArray slice = new JsonArray();
        for (int i = (page - 1) * count; i < Math.min(items.size(), page * count); i++) {
            slice.add(items.get(i));
        }
        JsonObject response = new JsonObject();
        response.addProperty("errCode", 0);
        response.addProperty("page", page);
        response.addProperty("totalPage", total);
        response.add(listKey, slice);
        return response.toString();
    }

    private static int intParam(Map<String, String> form, String name, int defaultValue) {
        try {
            return Math.max(1, Integer.parseInt(form.get(name)));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            body = body.isEmpty() ? query : body + "&" + query;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String readData(String name) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name);
        return in == null ? null : new String(readAll(in), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Runs the server until the process ends: StubServer [port]. */
    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub server at " + stub.url());
    }
}
