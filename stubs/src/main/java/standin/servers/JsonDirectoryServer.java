// Shared part of the replacement servers for outside directories (Microsoft Graph, Google): not a stand-in itself.
package standin.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An HTTP server on localhost holding users and groups from a JSON file, with an OAuth 2 token store: the issued
 * authorization codes, access tokens and refresh tokens. Subclasses serve the endpoints of the server they replace.
 */
abstract class JsonDirectoryServer {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final Logger logger = LoggerFactory.getLogger(JsonDirectoryServer.class);

    /** What a code or token grants: the client, the scopes and (for codes) the redirect URI. */
    record Grant(String clientId, Set<String> scopes, String redirectUri) {
    }

    /** An answer: status, content type, body and extra headers. */
    record Answer(int status, String contentType, byte[] body, Map<String, String> headers) {
        static Answer json(int status, JsonNode body) {
            try {
                return new Answer(status, "application/json", JSON.writeValueAsBytes(body), Map.of());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        static Answer redirect(String location) {
            return new Answer(302, "text/plain", new byte[0], Map.of("Location", location));
        }
    }

    final JsonNode data;
    final Map<String, Grant> codes = new ConcurrentHashMap<>();
    final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    JsonDirectoryServer(JsonNode data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::exchange);
        server.start();
        logger.info("{} listening at {}", getClass().getSimpleName(), getBaseUrl());
    }

    static JsonNode read(Path file) throws IOException {
        return JSON.readTree(Files.readAllBytes(file));
    }

    /** The server's base URL, {@code http://localhost:<port>}. */
    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers a request; {@code query} and {@code form} are decoded, the path is raw. */
    abstract Answer answer(String method, String path, Map<String, String> query, Map<String, String> form, HttpExchange exchange) throws IOException;

    private void exchange(HttpExchange exchange) throws IOException {
        try (exchange) {
            URI uri = exchange.getRequestURI();
            Map<String, String> query = decode(uri.getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                    ? decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : Map.of();
            Answer answer;
            try {
                answer = answer(exchange.getRequestMethod(), uri.getRawPath(), query, form, exchange);
            } catch (RuntimeException e) {
                logger.warn("{} {} failed", exchange.getRequestMethod(), uri, e);
                answer = Answer.json(500, JSON.createObjectNode().put("error", String.valueOf(e)));
            }
            logger.debug("{} {} -> {}", exchange.getRequestMethod(), uri, answer.status());
            exchange.getResponseHeaders().add("Content-Type", answer.contentType());
            answer.headers().forEach(exchange.getResponseHeaders()::add);
            exchange.sendResponseHeaders(answer.status(), answer.body().length == 0 ? -1 : answer.body().length);
            if (answer.body().length > 0) {
                exchange.getResponseBody().write(answer.body());
            }
        }
    }

    static Map<String, String> decode(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The path's segments after the prefix, decoded; null if the path does not start with it. */
    static List<String> segments(String path, String prefix) {
        if (!path.equals(prefix) && !path.startsWith(prefix + "/")) {
            return null;
        }
        return path.length() == prefix.length() ? List.of()
                : java.util.Arrays.stream(path.substring(prefix.length() + 1).split("/"))
                        .map(segment -> URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8)).toList();
    }

    /** The grant of the request's bearer token; null if it has none or an unknown one. */
    Grant bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization == null || !authorization.startsWith("Bearer ") ? null : accessTokens.get(authorization.substring(7).trim());
    }

    /** Whether the client id and secret are those of the data file ({@code clientId}, {@code clientSecret}). */
    boolean isClient(String clientId, String clientSecret) {
        return data.path("clientId").asText().equals(clientId) && data.path("clientSecret").asText().equals(clientSecret);
    }

    /** Issues an authorization code for the authorize request and redirects back with it (the administrator consents at once). */
    Answer authorize(Map<String, String> query, Set<String> scopes) {
        String redirectUri = query.get("redirect_uri");
        if (!data.path("clientId").asText().equals(query.get("client_id")) || redirectUri == null || !"code".equals(query.get("response_type"))) {
            return Answer.json(400, JSON.createObjectNode().put("error", "invalid_request"));
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new Grant(query.get("client_id"), scopes, redirectUri));
        String state = query.get("state") == null ? "" : "&state=" + encode(query.get("state"));
        return Answer.redirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + encode(code) + state);
    }

    /**
     * The token endpoint for the grant types authorization_code, refresh_token and (if allowed) client_credentials;
     * the scopes of a client_credentials grant come from {@code clientScopes}.
     */
    Answer token(Map<String, String> form, boolean allowClientCredentials, Set<String> clientScopes) {
        if (!isClient(form.get("client_id"), form.get("client_secret"))) {
            return Answer.json(401, JSON.createObjectNode().put("error", "invalid_client"));
        }
        String grantType = String.valueOf(form.get("grant_type"));
        Grant grant;
        boolean withRefreshToken;
        switch (grantType) {
            case "authorization_code" -> {
                grant = codes.remove(String.valueOf(form.get("code")));
                if (grant == null || !grant.redirectUri().equals(form.get("redirect_uri"))) {
                    return Answer.json(400, JSON.createObjectNode().put("error", "invalid_grant"));
                }
                withRefreshToken = true;
            }
            case "refresh_token" -> {
                grant = refreshTokens.get(String.valueOf(form.get("refresh_token")));
                if (grant == null) {
                    return Answer.json(400, JSON.createObjectNode().put("error", "invalid_grant"));
                }
                withRefreshToken = false;
            }
            case "client_credentials" -> {
                if (!allowClientCredentials) {
                    return Answer.json(400, JSON.createObjectNode().put("error", "unsupported_grant_type"));
                }
                grant = new Grant(form.get("client_id"), clientScopes, null);
                withRefreshToken = false;
            }
            default -> {
                return Answer.json(400, JSON.createObjectNode().put("error", "unsupported_grant_type"));
            }
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, grant);
        ObjectNode token = JSON.createObjectNode().put("token_type", "Bearer").put("access_token", accessToken).put("expires_in", 3599)
                .put("scope", String.join(" ", grant.scopes()));
        if (withRefreshToken) {
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, grant);
            token.put("refresh_token", refreshToken);
        }
        return Answer.json(200, token);
    }

    /** The scopes of a space-separated scope parameter. */
    static Set<String> scopes(String scope) {
        return scope == null || scope.isBlank() ? Set.of() : Set.copyOf(List.of(scope.trim().split("\\s+")));
    }
}
