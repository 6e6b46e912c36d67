// Replacement server for Google: its OAuth 2 endpoints (authorize, token with authorization code and refresh token)
// and the Admin SDK Directory API endpoints the Google Cloud Identity connector (GSuiteConnector) calls.
package standin.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Google's OAuth and directory endpoints over users and groups from a JSON file:
 * <pre>
 * {"clientId": "...", "clientSecret": "...", "customerId": "C0...", "pageSize": 100,
 *  "users": [{"id": "...", "primaryEmail": "...", "aliases": [...], "name": {...}, "suspended": false, "photo": "&lt;Base64&gt;", ...}],
 *  "groups": [{"id": "...", "email": "...", "name": "...", "members": ["&lt;user id&gt;", ...]}]}
 * </pre>
 * Endpoints: {@code GET /o/oauth2/v2/auth} (consents at once and redirects back with a code), {@code POST /token},
 * and under {@code /admin/directory/v1}: {@code GET users?customer=&maxResults=&pageToken=}, {@code GET users/{userKey}}
 * (id, primary e-mail or alias), {@code GET users/{userKey}/photos/thumbnail}, {@code GET groups?userKey=&maxResults=&pageToken=}.
 * Directory calls need a bearer token of this server with the directory scope they read.
 */
public class GoogleDirectoryServer extends JsonDirectoryServer {
    static final String SCOPE_USERS = "https://www.googleapis.com/auth/admin.directory.user.readonly";
    static final String SCOPE_GROUPS = "https://www.googleapis.com/auth/admin.directory.group.readonly";
    private static final String DIRECTORY = "/admin/directory/v1";

    /** Starts the server on the port (0: a free one) with the users and groups of the data. */
    public GoogleDirectoryServer(JsonNode data, int port) throws IOException {
        super(data, port);
    }

    /** {@code java standin.servers.GoogleDirectoryServer <data.json> [port]} (port default 8092). */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: GoogleDirectoryServer <data.json> [port]");
            System.exit(2);
        }
        GoogleDirectoryServer server = new GoogleDirectoryServer(read(Path.of(args[0])), args.length > 1 ? Integer.parseInt(args[1]) : 8092);
        System.out.println("Google replacement server at " + server.getBaseUrl() + " (authorize " + server.getBaseUrl() + "/o/oauth2/v2/auth, token "
                + server.getBaseUrl() + "/token, directory endpoint " + server.getBaseUrl() + ")");
    }

    @Override
    Answer answer(String method, String path, Map<String, String> query, Map<String, String> form, HttpExchange exchange) {
        if (path.equals("/o/oauth2/v2/auth") && method.equals("GET")) {
            return authorize(query, scopes(query.get("scope")));
        }
        if (path.equals("/token") && method.equals("POST")) {
            return token(form, false, Set.of());
        }
        List<String> segments = segments(path, DIRECTORY);
        if (segments == null || !method.equals("GET")) {
            return error(404, "Not Found");
        }
        Grant grant = bearer(exchange);
        if (grant == null) {
            return error(401, "Request had invalid authentication credentials.");
        }
        boolean groups = !segments.isEmpty() && segments.get(0).equals("groups");
        if (!grant.scopes().contains(groups ? SCOPE_GROUPS : SCOPE_USERS)) {
            return error(403, "Request had insufficient authentication scopes.");
        }
        if (segments.equals(List.of("users"))) {
            String customer = query.getOrDefault("customer", "");
            if (!customer.equals("my_customer") && !customer.equals(data.path("customerId").asText())) {
                return error(customer.isEmpty() ? 400 : 404, customer.isEmpty() ? "Bad Request" : "Resource Not Found: " + customer);
            }
            List<JsonNode> users = new ArrayList<>();
            data.path("users").forEach(users::add);
            return page(users, "users", "admin#directory#users", query, this::user);
        }
        if (segments.size() >= 2 && segments.get(0).equals("users")) {
            JsonNode user = findUser(segments.get(1));
            if (user == null) {
                return error(404, "Resource Not Found: userKey");
            }
            if (segments.size() == 2) {
                return Answer.json(200, user(user));
            }
            if (segments.subList(2, segments.size()).equals(List.of("photos", "thumbnail"))) {
                return photo(user);
            }
        }
        if (groups && segments.size() == 1 && query.containsKey("userKey")) {
            JsonNode user = findUser(query.get("userKey"));
            if (user == null) {
                return error(404, "Resource Not Found: userKey");
            }
            List<JsonNode> memberOf = new ArrayList<>();
            for (JsonNode group : data.path("groups")) {
                for (JsonNode member : group.path("members")) {
                    if (member.asText().equals(user.path("id").asText())) {
                        memberOf.add(group);
                    }
                }
            }
            return page(memberOf, "groups", "admin#directory#groups", query, this::group);
        }
        return error(404, "Not Found");
    }

    /** A user by id, primary e-mail or alias; null if none. */
    private JsonNode findUser(String userKey) {
        for (JsonNode user : data.path("users")) {
            if (user.path("id").asText().equals(userKey) || user.path("primaryEmail").asText().equalsIgnoreCase(userKey)) {
                return user;
            }
            for (JsonNode alias : user.path("aliases")) {
                if (alias.asText().equalsIgnoreCase(userKey)) {
                    return user;
                }
            }
        }
        return null;
    }

    /** The user as the API shows it: the data without the photo, with kind and etag. */
    private JsonNode user(JsonNode user) {
        ObjectNode shown = user.deepCopy();
        shown.remove("photo");
        shown.put("kind", "admin#directory#user").put("etag", etag(user.toString()));
        return shown;
    }

    private JsonNode group(JsonNode group) {
        ObjectNode shown = group.deepCopy();
        shown.put("directMembersCount", String.valueOf(group.path("members").size()));
        shown.remove("members");
        shown.put("kind", "admin#directory#group").put("etag", etag(group.toString()));
        return shown;
    }

    private Answer photo(JsonNode user) {
        String photo = user.path("photo").asText("");
        if (photo.isEmpty()) {
            return error(404, "Resource Not Found: photo");
        }
        byte[] bytes = Base64.getDecoder().decode(photo);
        ObjectNode answer = JSON.createObjectNode().put("kind", "admin#directory#user#photo").put("id", user.path("id").asText())
                .put("primaryEmail", user.path("primaryEmail").asText()).put("etag", etag(photo)).put("mimeType", "image/png")
                .put("width", 96).put("height", 96)
                // web-safe Base64, as Google sends it
                .put("photoData", Base64.getUrlEncoder().encodeToString(bytes));
        return Answer.json(200, answer);
    }

    /** A page of the items from pageToken (an offset) on, maxResults (at most 500, default the data's pageSize or 100) long. */
    private Answer page(List<JsonNode> items, String field, String kind, Map<String, String> query, java.util.function.UnaryOperator<JsonNode> show) {
        int size = Math.min(500, Integer.parseInt(query.getOrDefault("maxResults", data.path("pageSize").asText("100"))));
        int from;
        try {
            from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        } catch (NumberFormatException e) {
            return error(400, "Invalid pageToken");
        }
        ObjectNode page = JSON.createObjectNode().put("kind", kind);
        ArrayNode values = page.putArray(field);
        items.stream().skip(from).limit(size).map(show).forEach(values::add);
        if (from + size < items.size()) {
            page.put("nextPageToken", String.valueOf(from + size));
        }
        return Answer.json(200, page);
    }

    private static Answer error(int code, String message) {
        ObjectNode error = JSON.createObjectNode();
        error.putObject("error").put("code", code).put("message", message);
        return Answer.json(code, error);
    }

    private static String etag(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return "\"" + HexFormat.of().formatHex(hash, 0, 12) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
