// Stand-in for the platform and app REST API, which cannot be had: a small working server on the
// JDK's HTTP server. It issues and checks OAuth tokens, serves each program's geofences from a JSON
// data file and records the visits that it accepts.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data file holds "clients" (client id to secret), "refresh_tokens" and "access_tokens" of
 * users, "expires_in" (seconds) and "programs" (program key to its geofences, in the API's JSON).
 */
public class RestApiStandIn {
    private final HttpServer server;
    private final JsonObject clients;
    private final JsonObject programs;
    private final long expiresIn;
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> appTokens = ConcurrentHashMap.newKeySet();
    private final List<JsonObject> visits = new CopyOnWriteArrayList<>();

    private RestApiStandIn(Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        clients = data.getAsJsonObject("clients");
        programs = data.getAsJsonObject("programs");
        expiresIn = data.get("expires_in").getAsLong();
        data.getAsJsonArray("refresh_tokens").forEach(token -> refreshTokens.add(token.getAsString()));
        data.getAsJsonArray("access_tokens").forEach(token -> accessTokens.add(token.getAsString()));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oauth/v2/token", this::token);
        server.createContext("/app/geofences/", exchange -> geofences(exchange, false));
        server.createContext("/app/geofence/", exchange -> geofences(exchange, true));
        server.createContext("/app/customer/visit", this::visit);
        server.start();
    }

    /**
     * Starts the server on 127.0.0.1, on a free port.
     */
    public static RestApiStandIn start(Path dataFile) throws IOException {
        return new RestApiStandIn(dataFile);
    }

    /**
     * The base URL, with its trailing slash.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<JsonObject> visits() {
        return visits;
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        JsonObject body = readBody(exchange);
        String clientId = string(body, "client_id");
        JsonElement secret = clientId == null ? null : clients.get(clientId);
        if (secret == null || !secret.getAsString().equals(string(body, "client_secret"))) {
            send(exchange, 401, error("invalid_client"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("expires_in", expiresIn);
        switch (String.valueOf(string(body, "grant_type"))) {
            case "client_credentials":
                answer.addProperty("access_token", issue(appTokens));
                break;
            case "refresh_token":
                if (!refreshTokens.remove(String.valueOf(string(body, "refresh_token")))) {
                    send(exchange, 401, error("invalid_grant"));
                    return;
                }
                answer.addProperty("access_token", issue(accessTokens));
                answer.addProperty("refresh_token", issue(refreshTokens));
                break;
            default:
                send(exchange, 400, error("unsupported_grant_type"));
                return;
        }
        send(exchange, 200, answer);
    }

    private void geofences(HttpExchange exchange, boolean single) throws IOException {
        if (!authorized(exchange, appTokens)) {
            send(exchange, 401, error("unauthorized"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String key = path.substring(path.lastIndexOf('/') + 1);
        if (!single && programs.has(key)) {
            JsonObject answer = new JsonObject();
            answer.add("geofences", programs.get(key));
            send(exchange, 200, answer);
            return;
        }
        if (single) {
            for (String program : programs.keySet()) {
                for (JsonElement geofence : programs.getAsJsonArray(program)) {
                    if (key.equals(string(geofence.getAsJsonObject(), "public_id"))) {
                        send(exchange, 200, geofence);
                        return;
                    }
                }
            }
        }
        send(exchange, 404, error("not_found"));
    }

    private void visit(HttpExchange exchange) throws IOException {
        if (!authorized(exchange, accessTokens)) {
            send(exchange, 401, error("unauthorized"));
            return;
        }
        visits.add(readBody(exchange));
        send(exchange, 201, new JsonObject());
    }

    private static boolean authorized(HttpExchange exchange, Set<String> tokens) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7));
    }

    private static String issue(Set<String> tokens) {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject error(String code) {
        JsonObject error = new JsonObject();
        error.addProperty("error", code);
        return error;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement body = JsonParser.parseReader(reader);
            return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
