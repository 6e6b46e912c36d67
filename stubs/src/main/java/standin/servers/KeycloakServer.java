// Stands in for Keycloak as User Sync's Keycloak connector calls it: one realm's OpenID Connect token endpoint (client
// credentials grant; HS256 JWT access tokens) and its admin REST API: users (first/max paging, username search), one
// user, a user's groups, groups with their subgroups, a group's members; 401 for a call without a valid token.
package standin.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small Keycloak with one realm over HTTP. Its data is a JSON file in the shape of a realm export:
 * <pre>
 * {"realm": "demo", "accessTokenLifespan": 300,
 *  "clients": [{"clientId": "usersync", "secret": "...", "serviceAccountsEnabled": true}],
 *  "groups": [{"name": "Engineering", "subGroups": [{"name": "Backend"}]}],
 *  "users": [{"id": "uuid", "username": "...", "enabled": true, "firstName": "...", "lastName": "...", "email": "...",
 *             "groups": ["/Engineering/Backend"]}]}
 * </pre>
 * Ids missing from the file are made from the names. Start: {@code KeycloakServer [data.json [port]]} (defaults
 * {@code stubs/keycloak-sample.json}, 8180); base URL {@code http://localhost:<port>}.
 */
public class KeycloakServer implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(KeycloakServer.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final int DEFAULT_MAX = 100;

    private final String realm;
    private final long tokenLifespanSeconds;
    private final Map<String, JsonNode> clients = new LinkedHashMap<>();
    /** Top-level groups, each with {@code id}, {@code name}, {@code path} and {@code subGroups}. */
    private final List<ObjectNode> groups = new ArrayList<>();
    private final Map<String, ObjectNode> groupsById = new LinkedHashMap<>();
    private final List<ObjectNode> users = new ArrayList<>();
    /** Group id to the ids of its direct members. */
    private final Map<String, List<String>> members = new LinkedHashMap<>();
    private final byte[] signingKey = new byte[32];
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "keycloak-server");
        thread.setDaemon(true);
        return thread;
    });

    /** Reads the data and serves it on the port (0: a free one) of the loopback address. */
    public KeycloakServer(@Nonnull Path dataFile, int port) throws IOException {
        JsonNode data = JSON.readTree(dataFile.toFile());
        realm = data.path("realm").asText();
        tokenLifespanSeconds = data.path("accessTokenLifespan").asLong(300);
        data.path("clients").forEach(client -> clients.put(client.path("clientId").asText(), client));
        for (JsonNode group : data.path("groups")) {
            groups.add(readGroup(group, ""));
        }
        Map<String, String> groupIdsByPath = new LinkedHashMap<>();
        groupsById.values().forEach(group -> groupIdsByPath.put(group.path("path").asText(), group.path("id").asText()));
        for (JsonNode user : data.path("users")) {
            ObjectNode copy = user.deepCopy();
            copy.putIfAbsent("id", JSON.getNodeFactory().textNode(nameId("user:" + user.path("username").asText())));
            copy.putIfAbsent("enabled", JSON.getNodeFactory().booleanNode(true));
            copy.remove("credentials");
            copy.remove("groups");
            users.add(copy);
            for (JsonNode path : user.path("groups")) {
                String groupId = groupIdsByPath.get(path.asText());
                if (groupId == null) {
                    throw new IOException("User " + user.path("username").asText() + " is in the unknown group " + path.asText());
                }
                members.get(groupId).add(copy.path("id").asText());
            }
        }
        // The signing key is random on every start, so tokens do not outlive a restart, unlike
        // Keycloak, which keeps a realm's keys in its database.
        new SecureRandom().nextBytes(signingKey);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        logger.info("Keycloak stand-in on {} (realm {}: {} users, {} groups)", getBaseUrl(), realm, users.size(), groupsById.size());
    }

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/keycloak-sample.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8180;
        KeycloakServer keycloak = new KeycloakServer(data, port);
        System.out.println("Keycloak stand-in on " + keycloak.getBaseUrl() + ", realm " + keycloak.realm);
    }

    /** The base URL the connector's setting takes, {@code http://localhost:<port>}. */
    @Nonnull
    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private ObjectNode readGroup(JsonNode group, String parentPath) {
        String path = parentPath + "/" + group.path("name").asText();
        ObjectNode copy = JSON.createObjectNode();
        copy.put("id", group.hasNonNull("id") ? group.get("id").asText() : nameId("group:" + path));
        copy.put("name", group.path("name").asText());
        copy.put("path", path);
        ArrayNode subGroups = copy.putArray("subGroups");
        groupsById.put(copy.path("id").asText(), copy);
        members.put(copy.path("id").asText(), new ArrayList<>());
        for (JsonNode subGroup : group.path("subGroups")) {
            subGroups.add(readGroup(subGroup, path));
        }
        return copy;
    }

    private static String nameId(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            String[] segments = exchange.getRequestURI().getRawPath().replaceFirst("^/", "").split("/");
            for (int i = 0; i < segments.length; i++) {
                segments[i] = URLDecoder.decode(segments[i], StandardCharsets.UTF_8);
            }
            String method = exchange.getRequestMethod();
            if (segments.length == 5 && segments[0].equals("realms") && String.join("/", segments).endsWith("/protocol/openid-connect/token")
                    && method.equals("POST")) {
                token(exchange, segments[1]);
            } else if (segments.length >= 4 && segments[0].equals("admin") && segments[1].equals("realms") && method.equals("GET")) {
                // Any unexpired token signed here for this realm passes, and the check runs before
                // the realm lookup; Keycloak also requires the token to carry realm-management
                // roles such as view-users, and accepts admin tokens from the master realm.
                if (!isAuthorized(exchange, segments[2])) {
                    send(exchange, 401, JSON.createObjectNode().put("error", "HTTP 401 Unauthorized"));
                } else if (!segments[2].equals(realm)) {
                    send(exchange, 404, JSON.createObjectNode().put("error", "Realm not found."));
                } else {
                    admin(exchange, segments, query(exchange.getRequestURI().getRawQuery()));
                }
            } else {
                send(exchange, 404, JSON.createObjectNode().put("error", "Unable to find matching target resource method"));
            }
        } catch (RuntimeException e) {
            logger.warn("Keycloak stand-in failed on {}", exchange.getRequestURI(), e);
            send(exchange, 500, JSON.createObjectNode().put("error", "unknown_error"));
        }
    }

    /** The client credentials grant, the client authenticating in the form or by HTTP basic auth. */
    private void token(HttpExchange exchange, String requestedRealm) throws IOException {
        if (!requestedRealm.equals(realm)) {
            send(exchange, 404, JSON.createObjectNode().put("error", "Realm does not exist"));
            return;
        }
        Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] basic = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            form.put("client_id", URLDecoder.decode(basic[0], StandardCharsets.UTF_8));
            form.put("client_secret", basic.length > 1 ? URLDecoder.decode(basic[1], StandardCharsets.UTF_8) : "");
        }
        // Only the client credentials grant is served; Keycloak's token endpoint also takes grants
        // such as password, authorization_code and refresh_token.
        if (!"client_credentials".equals(form.get("grant_type"))) {
            send(exchange, 400, oauthError("unsupported_grant_type", "Unsupported grant_type"));
            return;
        }
        JsonNode client = clients.get(form.getOrDefault("client_id", ""));
        if (client == null || !MessageDigest.isEqual(client.path("secret").asText().getBytes(StandardCharsets.UTF_8),
                form.getOrDefault("client_secret", "").getBytes(StandardCharsets.UTF_8))) {
            send(exchange, 401, oauthError("unauthorized_client", "Invalid client or Invalid client credentials"));
            return;
        }
        // A client without serviceAccountsEnabled counts as enabled here, while in Keycloak the
        // setting defaults to false.
        if (!client.path("serviceAccountsEnabled").asBoolean(true)) {
            send(exchange, 400, oauthError("unauthorized_client", "Client not enabled to retrieve service account"));
            return;
        }
        long now = Instant.now().getEpochSecond();
        // The claims have no sub, realm_access or resource_access, so a caller reading the service
        // account's id or roles from the token gets nothing, unlike a Keycloak access token.
        ObjectNode claims = JSON.createObjectNode().put("exp", now + tokenLifespanSeconds).put("iat", now)
                .put("jti", UUID.randomUUID().toString()).put("iss", issuer(exchange, realm)).put("azp", client.path("clientId").asText())
                .put("typ", "Bearer").put("realm", realm);
        ObjectNode body = JSON.createObjectNode().put("access_token", sign(claims)).put("expires_in", tokenLifespanSeconds)
                .put("refresh_expires_in", 0).put("token_type", "Bearer").put("not-before-policy", 0).put("scope", "profile email");
        send(exchange, 200, body);
    }

    private void admin(HttpExchange exchange, String[] segments, Map<String, String> query) throws IOException {
        int first;
        int max;
        try {
            first = Math.max(Integer.parseInt(query.getOrDefault("first", "0")), 0);
            max = Integer.parseInt(query.getOrDefault("max", String.valueOf(DEFAULT_MAX)));
        } catch (NumberFormatException e) {
            send(exchange, 400, JSON.createObjectNode().put("error", "Invalid first or max"));
            return;
        }
        String resource = segments[3];
        if (resource.equals("users") && segments.length == 4) {
            // Users come in the file's order, while Keycloak orders them by username. Of the
            // search parameters, only username and exact are read; search, email, firstName and
            // lastName are ignored, unlike Keycloak, which filters by them.
            send(exchange, 200, page(filter(users, userSearch(query)), first, max, user -> user));
        } else if (resource.equals("users") && segments.length <= 6) {
            ObjectNode user = users.stream().filter(u -> u.path("id").asText().equals(segments[4])).findFirst().orElse(null);
            if (user == null) {
                send(exchange, 404, JSON.createObjectNode().put("error", "User not found"));
            } else if (segments.length == 5) {
                send(exchange, 200, user);
            } else if (segments[5].equals("groups")) {
                String id = user.path("id").asText();
                List<ObjectNode> groupsOfUser = filter(new ArrayList<>(groupsById.values()), group -> members.get(group.path("id").asText()).contains(id));
                send(exchange, 200, page(groupsOfUser, first, max, group -> JSON.createObjectNode()
                        .put("id", group.path("id").asText()).put("name", group.path("name").asText()).put("path", group.path("path").asText())));
            } else {
                send(exchange, 404, JSON.createObjectNode().put("error", "Unable to find matching target resource method"));
            }
        } else if (resource.equals("groups") && segments.length == 4) {
            send(exchange, 200, page(groups, first, max, group -> group));
        } else if (resource.equals("groups") && segments.length == 6 && segments[5].equals("members")) {
            List<String> ids = members.get(segments[4]);
            if (ids == null) {
                send(exchange, 404, JSON.createObjectNode().put("error", "Could not find group by id"));
            } else {
                send(exchange, 200, page(filter(users, user -> ids.contains(user.path("id").asText())), first, max, user -> user));
            }
        } else {
            send(exchange, 404, JSON.createObjectNode().put("error", "Unable to find matching target resource method"));
        }
    }

    /** Keycloak's user search: {@code username} contained (or equal with {@code exact=true}), ignoring case. */
    private static Predicate<ObjectNode> userSearch(Map<String, String> query) {
        String username = query.get("username");
        if (username == null) {
            return user -> true;
        }
        String wanted = username.toLowerCase(Locale.ROOT);
        boolean exact = Boolean.parseBoolean(query.get("exact"));
        return user -> {
            String name = user.path("username").asText().toLowerCase(Locale.ROOT);
            return exact ? name.equals(wanted) : name.contains(wanted);
        };
    }

    private static ArrayNode page(List<ObjectNode> items, int first, int max, Function<ObjectNode, JsonNode> representation) {
        ArrayNode page = JSON.createArrayNode();
        int end = max < 0 ? items.size() : (int) Math.min((long) first + max, items.size());
        for (int i = Math.min(first, items.size()); i < end; i++) {
            page.add(representation.apply(items.get(i)));
        }
        return page;
    }

    private static List<ObjectNode> filter(List<ObjectNode> items, Predicate<ObjectNode> predicate) {
        return items.stream().filter(predicate).toList();
    }

    /** Whether the bearer token is one this server signed for the realm and has not expired. */
    private boolean isAuthorized(HttpExchange exchange, String requestedRealm) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        String[] parts = authorization.substring(7).trim().split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII),
                parts[2].getBytes(StandardCharsets.US_ASCII))) {
            return false;
        }
        try {
            JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
            return claims.path("realm").asText().equals(requestedRealm) && claims.path("exp").asLong() > Instant.now().getEpochSecond();
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    private String sign(ObjectNode claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        try {
            // Tokens are HS256 with a shared secret, while Keycloak signs access tokens with RS256
            // realm keys by default, so a client that checks the signature against the realm's
            // public keys rejects these tokens.
            String header = encoder.encodeToString(JSON.writeValueAsBytes(JSON.createObjectNode().put("alg", "HS256").put("typ", "JWT")));
            String payload = encoder.encodeToString(JSON.writeValueAsBytes(claims));
            return header + "." + payload + "." + hmac(header + "." + payload);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String hmac(String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String issuer(HttpExchange exchange, String realmName) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/realms/" + realmName;
    }

    private static ObjectNode oauthError(String error, String description) {
        return JSON.createObjectNode().put("error", error).put("error_description", description);
    }

    /** Parses a query string or a URL-encoded form. */
    private static Map<String, String> query(@Nullable String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                values.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
