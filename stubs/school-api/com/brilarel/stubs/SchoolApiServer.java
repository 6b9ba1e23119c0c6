package com.brilarel.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the school's API, which cannot be reached from here: a JDK HttpServer on 127.0.0.1
 * that answers the app's calls from the users, children, URLs and versions in
 * stubs/school-api/school-data.json. Sign-in checks the password and issues an API key; the other
 * calls need the username with that key, else 401. Posted device tokens are kept and printed.
 */
public class SchoolApiServer {

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, String> apiKeys = new ConcurrentHashMap<>();
    private final Map<String, String> deviceTokens = new ConcurrentHashMap<>();

    /**
     * Port 0 takes a free one.
     */
    public SchoolApiServer(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/school-api/school-data.json"))) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/login/", this::login);
        server.createContext("/api/v1/version/", exchange -> answer(exchange, user -> wrap("data", data.get("versions"))));
        server.createContext("/api/v1/children/", exchange -> answer(exchange, user -> wrap("objects", user.get("children"))));
        server.createContext("/api/v1/urls/", exchange -> answer(exchange, user -> wrap("urls", urls())));
        server.createContext("/api/v1/device/", exchange -> answer(exchange, user -> {
            String token = JsonParser.parseString(body(exchange)).getAsJsonObject().get("registration_id").getAsString();
            deviceTokens.put(user.get("username").getAsString(), token);
            System.out.println("School API: device token of " + user.get("username").getAsString() + ": " + token);
            return new Gson().toJsonTree("created");
        }));
        server.start();
    }

    /**
     * What the app's user types as the school's address.
     */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The data the server answers from, read from the file at start; a test may change it.
     */
    public JsonObject getData() {
        return data;
    }

    public void stop() {
        server.stop(0);
    }

    private interface Answer {
        JsonElement of(JsonObject user) throws IOException;
    }

    private JsonObject findUser(String username) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("username").getAsString().equals(username)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(body(exchange));
        JsonObject user = findUser(form.get("username"));
        if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
            send(exchange, 401, wrap("error", new Gson().toJsonTree("Wrong username or password")));
            return;
        }
        JsonObject login = new JsonObject();
        login.addProperty("api_key", apiKeys.computeIfAbsent(form.get("username"), u -> UUID.randomUUID().toString()));
        login.add("is_parent", user.get("is_parent"));
        login.add("school_color", data.get("school_color"));
        send(exchange, 200, login);
    }

    private void answer(HttpExchange exchange, Answer answer) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String username = query.get("username");
        String apiKey = apiKeys.get(username);
        if (apiKey == null || !apiKey.equals(query.get("api_key"))) {
            send(exchange, 401, wrap("error", new Gson().toJsonTree("Unauthorized")));
            return;
        }
        send(exchange, 200, answer.of(findUser(username)));
    }

    /**
     * The school's pages, on this server's own address.
     */
    private JsonObject urls() {
        JsonObject urls = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("urls").entrySet()) {
            urls.addProperty(entry.getKey(), getAddress() + entry.getValue().getAsString());
        }
        return urls;
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(name, value);
        return object;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
