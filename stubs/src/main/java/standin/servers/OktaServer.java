// Stands in for Okta's management API (https://<org>.okta.com/api/v1) as User Sync's Okta connector calls it: users,
// one user, a user's groups, groups with a search filter, a group's users; Link-header paging, SSWS token auth and
// the X-Rate-Limit headers (429 when used up). HTTPS with a self-signed certificate made at start by the JDK's keytool;
// the trust store it writes (the JDK's CA certificates plus this one) is what runs and tests trust.
package standin.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small Okta over HTTPS. Its data is a JSON file:
 * <pre>
 * {"apiToken": "...", "rateLimit": {"limit": 600, "windowSeconds": 60},
 *  "users": [{"id": "00u1", "status": "ACTIVE", "profile": {"login": "...", "firstName": "...", ...}}],
 *  "groups": [{"id": "00g1", "type": "OKTA_GROUP", "profile": {"name": "...", "description": "..."}, "members": ["00u1"]}]}
 * </pre>
 * Start: {@code OktaServer [data.json [port [trust store]]]} (defaults {@code stubs/okta-sample.json}, 443,
 * {@code target/okta-truststore.p12}); the trust store's password is {@value #STORE_PASSWORD}.
 */
public class OktaServer implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(OktaServer.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    /** Password of the key store and the trust store. */
    public static final String STORE_PASSWORD = "changeit";
    private static final String API = "/api/v1/";
    private static final int MAX_USER_PAGE = 200;
    private static final int MAX_GROUP_PAGE = 10_000;
    /**
     * The operators are limited to eq, ne, sw, co and pr here, while Okta's search expressions
     * also take gt, ge, lt and le.
     */
    private static final Pattern CONDITION = Pattern.compile("\\s*([\\w.]+)\\s+(eq|ne|sw|co|pr)(?:\\s+\"((?:[^\"\\\\]|\\\\.)*)\")?\\s*");

    private final String apiToken;
    private final List<ObjectNode> users = new ArrayList<>();
    private final List<ObjectNode> groups = new ArrayList<>();
    private final Map<String, List<String>> members = new LinkedHashMap<>();
    private final Path trustStore;
    private final Path workDir;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "okta-server");
        thread.setDaemon(true);
        return thread;
    });
    private int rateLimit;
    private int rateLimitWindowSeconds;
    private int rateLimitRemaining;
    private long rateLimitReset;

    /**
     * Reads the data and serves it on the port (0: a free one) of the loopback address; writes the trust store.
     */
    public OktaServer(@Nonnull Path dataFile, int port, @Nonnull Path trustStore) throws IOException {
        JsonNode data = JSON.readTree(dataFile.toFile());
        apiToken = data.path("apiToken").asText();
        setRateLimit(data.path("rateLimit").path("limit").asInt(600), data.path("rateLimit").path("windowSeconds").asInt(60));
        data.path("users").forEach(user -> users.add((ObjectNode) user.deepCopy()));
        for (JsonNode group : data.path("groups")) {
            ObjectNode copy = group.deepCopy();
            List<String> ids = new ArrayList<>();
            copy.path("members").forEach(member -> ids.add(member.asText()));
            copy.remove("members");
            copy.putIfAbsent("type", JSON.getNodeFactory().textNode("OKTA_GROUP"));
            groups.add(copy);
            members.put(copy.path("id").asText(), ids);
        }
        this.trustStore = trustStore.toAbsolutePath();
        workDir = Files.createTempDirectory("okta-server");
        try {
            SSLContext ssl = createCertificate();
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("Could not set up HTTPS: " + e, e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        logger.info("Okta stand-in on https://localhost:{}/api/v1 ({} users, {} groups); trust store {}", getPort(), users.size(), groups.size(), this.trustStore);
    }

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/okta-sample.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path trust = Path.of(args.length > 2 ? args[2] : "target/okta-truststore.p12");
        OktaServer okta = new OktaServer(data, port, trust);
        System.out.println("Okta stand-in on https://localhost:" + okta.getPort() + "/api/v1 ; the Host trusts it with"
                + " -Djavax.net.ssl.trustStore=" + okta.getTrustStore() + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The PKCS12 trust store (password {@value #STORE_PASSWORD}) with the JDK's CA certificates and this server's. */
    @Nonnull
    public Path getTrustStore() {
        return trustStore;
    }

    /** From now on, a window of {@code windowSeconds} allows {@code limit} calls. */
    public synchronized void setRateLimit(int limit, int windowSeconds) {
        rateLimit = limit;
        rateLimitWindowSeconds = windowSeconds;
        rateLimitRemaining = limit;
        rateLimitReset = Instant.now().getEpochSecond() + windowSeconds;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
        try {
            Files.deleteIfExists(workDir.resolve("okta-server.p12"));
            Files.deleteIfExists(workDir);
        } catch (IOException e) {
            logger.debug("Could not delete {}", workDir, e);
        }
    }

    /** Makes the key pair with keytool, loads it for the server and writes the trust store. */
    private SSLContext createCertificate() throws IOException, GeneralSecurityException, InterruptedException {
        Path keyStore = workDir.resolve("okta-server.p12");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "okta", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,ip:0:0:0:0:0:0:0:1",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance(keyStore.toFile(), STORE_PASSWORD.toCharArray());
        Certificate certificate = keys.getCertificate("okta");

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        File caCerts = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts").toFile();
        if (caCerts.isFile()) {
            KeyStore jdk = KeyStore.getInstance(caCerts, STORE_PASSWORD.toCharArray());
            for (String alias : Collections.list(jdk.aliases())) {
                if (jdk.isCertificateEntry(alias)) {
                    trusted.setCertificateEntry(alias, jdk.getCertificate(alias));
                }
            }
        }
        trusted.setCertificateEntry("okta-stand-in-localhost", certificate);
        if (trustStore.getParent() != null) {
            Files.createDirectories(trustStore.getParent());
        }
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trusted.store(out, STORE_PASSWORD.toCharArray());
        }

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        return ssl;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            if (!rateLimitAllows(exchange)) {
                send(exchange, 429, error("E0000047", "API call exceeded rate limit due to too many requests."));
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the SSWS form of the Authorization header is accepted here, while Okta's
            // management API also takes Bearer OAuth access tokens.
            if (apiToken.isEmpty() || !("SSWS " + apiToken).equals(authorization)) {
                send(exchange, 401, error("E0000011", "Invalid token provided"));
                return;
            }
            String path = exchange.getRequestURI().getRawPath();
            // Only GET is served here, so every other method gets 404, while Okta also creates,
            // updates and deletes users and groups.
            if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith(API)) {
                send(exchange, 404, error("E0000022", "The endpoint does not support the provided HTTP method"));
                return;
            }
            String[] segments = path.substring(API.length()).split("/");
            for (int i = 0; i < segments.length; i++) {
                segments[i] = URLDecoder.decode(segments[i], StandardCharsets.UTF_8);
            }
            route(exchange, segments, query(exchange));
        } catch (RuntimeException e) {
            logger.warn("Okta stand-in failed on {}", exchange.getRequestURI(), e);
            send(exchange, 500, error("E0000009", "Internal Server Error"));
        }
    }

    private void route(HttpExchange exchange, String[] segments, Map<String, String> query) throws IOException {
        String collection = segments[0];
        // The user list ignores the search, filter and q parameters here, while Okta accepts all
        // three on list users.
        if (collection.equals("users") && segments.length == 1) {
            page(exchange, query, visibleUsers(), MAX_USER_PAGE);
        } else if (collection.equals("users") && segments.length <= 3) {
            ObjectNode user = findUser(segments[1]);
            if (user == null) {
                send(exchange, 404, error("E0000007", "Not found: Resource not found: " + segments[1] + " (User)"));
            } else if (segments.length == 2) {
                send(exchange, 200, user);
            } else if (segments[2].equals("groups")) {
                String id = user.path("id").asText();
                page(exchange, query, filter(groups, group -> members.get(group.path("id").asText()).contains(id)), MAX_GROUP_PAGE);
            } else {
                send(exchange, 404, error("E0000007", "Not found: Resource not found: " + segments[2]));
            }
        } else if (collection.equals("groups") && segments.length == 1) {
            Predicate<ObjectNode> search;
            try {
                search = parseSearch(query.get("search"));
            } catch (IllegalArgumentException e) {
                ObjectNode body = error("E0000031", "Invalid search criteria.");
                body.putArray("errorCauses").addObject().put("errorSummary", e.getMessage());
                send(exchange, 400, body);
                return;
            }
            // Only search is applied to the group list here, while Okta also accepts q and filter
            // on list groups.
            page(exchange, query, filter(groups, search), MAX_GROUP_PAGE);
        } else if (collection.equals("groups") && segments.length == 3 && segments[2].equals("users")) {
            List<String> ids = members.get(segments[1]);
            if (ids == null) {
                send(exchange, 404, error("E0000007", "Not found: Resource not found: " + segments[1] + " (UserGroup)"));
            } else {
                page(exchange, query, filter(users, user -> ids.contains(user.path("id").asText())), MAX_USER_PAGE);
            }
        } else {
            send(exchange, 404, error("E0000007", "Not found: Resource not found: " + String.join("/", segments)));
        }
    }

    /** Okta lists no deprovisioned users unless asked by id or login. */
    private List<ObjectNode> visibleUsers() {
        return filter(users, user -> !"DEPROVISIONED".equals(user.path("status").asText()));
    }

    /** A user by id, login or the login's local part (when it is unambiguous). */
    @Nullable
    private ObjectNode findUser(String key) {
        List<ObjectNode> byShortName = new ArrayList<>();
        for (ObjectNode user : users) {
            String login = user.path("profile").path("login").asText();
            if (user.path("id").asText().equals(key) || login.equalsIgnoreCase(key)) {
                return user;
            }
            if (login.toLowerCase(Locale.ROOT).startsWith(key.toLowerCase(Locale.ROOT) + "@")) {
                byShortName.add(user);
            }
        }
        return byShortName.size() == 1 ? byShortName.get(0) : null;
    }

    /** One page after the {@code after} cursor (an id), of {@code limit} items; a Link header to the next if there is one. */
    private void page(HttpExchange exchange, Map<String, String> query, List<ObjectNode> items, int maxLimit) throws IOException {
        int limit;
        try {
            limit = Math.min(Integer.parseInt(query.getOrDefault("limit", String.valueOf(maxLimit))), maxLimit);
        } catch (NumberFormatException e) {
            send(exchange, 400, error("E0000001", "Api validation failed: limit"));
            return;
        }
        int start = 0;
        String after = query.get("after");
        if (after != null) {
            while (start < items.size() && !items.get(start).path("id").asText().equals(after)) {
                start++;
            }
            start++;
        }
        start = Math.min(start, items.size());
        int end = Math.min(start + Math.max(limit, 1), items.size());
        ArrayNode body = JSON.createArrayNode();
        items.subList(start, end).forEach(body::add);
        String self = "https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        exchange.getResponseHeaders().add("Link", "<" + self + (rawQuery == null ? "" : "?" + rawQuery) + ">; rel=\"self\"");
        if (end < items.size()) {
            Map<String, String> next = new LinkedHashMap<>(query);
            next.put("limit", String.valueOf(limit));
            next.put("after", items.get(end - 1).path("id").asText());
            StringBuilder url = new StringBuilder(self);
            char separator = '?';
            for (Map.Entry<String, String> parameter : next.entrySet()) {
                url.append(separator).append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
                separator = '&';
            }
            exchange.getResponseHeaders().add("Link", "<" + url + ">; rel=\"next\"");
        }
        send(exchange, 200, body);
    }

    /**
     * Okta's {@code search} expression for groups: conditions {@code attribute op "value"} (eq, ne, sw, co; pr without a
     * value) over the group's JSON, joined by {@code and} (binding first) and {@code or}; strings compare ignoring case.
     */
    @Nonnull
    static Predicate<ObjectNode> parseSearch(@Nullable String search) {
        if (search == null || search.isBlank()) {
            return group -> true;
        }
        Predicate<ObjectNode> any = group -> false;
        for (String alternative : splitOutsideQuotes(search, " or ")) {
            Predicate<ObjectNode> all = group -> true;
            for (String condition : splitOutsideQuotes(alternative, " and ")) {
                all = all.and(parseCondition(condition));
            }
            any = any.or(all);
        }
        return any;
    }

    private static Predicate<ObjectNode> parseCondition(String condition) {
        Matcher m = CONDITION.matcher(condition);
        if (!m.matches() || (m.group(3) == null) != m.group(2).equals("pr")) {
            throw new IllegalArgumentException("Invalid search expression: " + condition.trim());
        }
        String[] path = m.group(1).split("\\.");
        String operator = m.group(2);
        String value = m.group(3) == null ? "" : m.group(3).replaceAll("\\\\(.)", "$1").toLowerCase(Locale.ROOT);
        return group -> {
            JsonNode node = group;
            for (String name : path) {
                node = node.path(name);
            }
            String actual = node.isValueNode() ? node.asText().toLowerCase(Locale.ROOT) : null;
            return switch (operator) {
                case "pr" -> actual != null && !node.isNull();
                case "eq" -> value.equals(actual);
                case "ne" -> !value.equals(actual);
                case "sw" -> actual != null && actual.startsWith(value);
                default -> actual != null && actual.contains(value);
            };
        };
    }

    private static List<String> splitOutsideQuotes(String text, String separator) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && text.regionMatches(true, i, separator, 0, separator.length())) {
                parts.add(text.substring(start, i));
                start = i + separator.length();
                i = start - 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    /** Counts the call in the current window and sets the X-Rate-Limit headers; false if none is left. */
    private synchronized boolean rateLimitAllows(HttpExchange exchange) {
        long now = Instant.now().getEpochSecond();
        // A single fixed window is shared by every endpoint here, while Okta keeps separate limits
        // per endpoint.
        if (now >= rateLimitReset) {
            rateLimitRemaining = rateLimit;
            rateLimitReset = now + rateLimitWindowSeconds;
        }
        boolean allowed = rateLimitRemaining > 0;
        if (allowed) {
            rateLimitRemaining--;
        }
        exchange.getResponseHeaders().set("X-Rate-Limit-Limit", String.valueOf(rateLimit));
        exchange.getResponseHeaders().set("X-Rate-Limit-Remaining", String.valueOf(rateLimitRemaining));
        exchange.getResponseHeaders().set("X-Rate-Limit-Reset", String.valueOf(rateLimitReset));
        return allowed;
    }

    private static List<ObjectNode> filter(List<ObjectNode> items, Predicate<ObjectNode> predicate) {
        return items.stream().filter(predicate).toList();
    }

    private static ObjectNode error(String code, String summary) {
        ObjectNode error = JSON.createObjectNode().put("errorCode", code).put("errorSummary", summary).put("errorLink", code)
                .put("errorId", "oae" + UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        error.putArray("errorCauses");
        return error;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                query.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
