// Replacement server for Microsoft Entra ID: the Microsoft identity platform's OAuth 2 endpoints (authorize; token
// with client credentials, authorization code and refresh token) and the Microsoft Graph endpoints the Entra ID
// connector (AzureConnector) calls.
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Entra ID's token endpoint and Microsoft Graph over users and groups from a JSON file:
 * <pre>
 * {"tenant": "...", "clientId": "...", "clientSecret": "...", "pageSize": 100,
 *  "users": [{"id": "...", "userPrincipalName": "...", "displayName": "...", "accountEnabled": true,
 *             "manager": "&lt;user id&gt;", "photo": "&lt;Base64&gt;", ...}],
 *  "groups": [{"id": "...", "displayName": "...", "securityEnabled": true, "mailEnabled": false, "groupTypes": [],
 *              "members": ["&lt;user or group id&gt;", ...]}]}
 * </pre>
 * Endpoints: {@code GET /{tenant}/oauth2/v2.0/authorize} (consents at once and redirects back with a code),
 * {@code POST /{tenant}/oauth2/v2.0/token}; under {@code /v1.0} and {@code /beta}: {@code users}, {@code users/{id or UPN}},
 * its {@code memberOf}, {@code transitiveMemberOf} (also {@code /microsoft.graph.group?$count=true&$filter=} with
 * {@code ConsistencyLevel: eventual}), {@code manager}, {@code photo}, {@code photo/$value}, {@code photos/{size}/$value};
 * {@code groups?$filter=}, {@code groups/{id}/members} and {@code transitiveMembers}. Lists take {@code $select} and
 * {@code $top} and page with {@code @odata.nextLink} ({@code $skiptoken}) back at this server.
 */
public class MicrosoftGraphServer extends JsonDirectoryServer {
    private static final String USER_TYPE = "#microsoft.graph.user";
    private static final String GROUP_TYPE = "#microsoft.graph.group";
    private static final Set<String> PHOTO_SIZES = Set.of("48x48", "64x64", "96x96", "120x120", "240x240", "360x360", "432x432", "504x504", "648x648");

    /** Starts the server on the port (0: a free one) with the users and groups of the data. */
    public MicrosoftGraphServer(JsonNode data, int port) throws IOException {
        super(data, port);
    }

    /** {@code java standin.servers.MicrosoftGraphServer <data.json> [port]} (port default 8091). */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: MicrosoftGraphServer <data.json> [port]");
            System.exit(2);
        }
        MicrosoftGraphServer server = new MicrosoftGraphServer(read(Path.of(args[0])), args.length > 1 ? Integer.parseInt(args[1]) : 8091);
        System.out.println("Microsoft Graph replacement server at " + server.getBaseUrl() + " (login and Graph endpoint), tenant "
                + server.data.path("tenant").asText());
    }

    @Override
    Answer answer(String method, String path, Map<String, String> query, Map<String, String> form, HttpExchange exchange) {
        // The tenant segment must equal the data's tenant text exactly, while the Microsoft
        // identity platform also accepts common, organizations and a tenant's domain names there.
        String login = "/" + data.path("tenant").asText() + "/oauth2/v2.0";
        if (path.equals(login + "/authorize") && method.equals("GET")) {
            return authorize(query, scopes(query.get("scope")));
        }
        if (path.equals(login + "/token") && method.equals("POST")) {
            Set<String> scopes = scopes(form.get("scope"));
            if ("client_credentials".equals(form.get("grant_type")) && (scopes.size() != 1 || !scopes.iterator().next().endsWith("/.default"))) {
                return Answer.json(400, JSON.createObjectNode().put("error", "invalid_scope"));
            }
            return token(form, true, scopes);
        }
        List<String> segments = segments(path, "/v1.0");
        segments = segments != null ? segments : segments(path, "/beta");
        // Only GET is served here, so any other method gets 404 Request_ResourceNotFound, while
        // Graph also takes writes such as POST on users and groups.
        if (segments == null || segments.isEmpty() || !method.equals("GET")) {
            return error(404, "Request_ResourceNotFound", "Resource not found");
        }
        if (bearer(exchange) == null) {
            return error(401, "InvalidAuthenticationToken", "Access token is empty or invalid.");
        }
        Set<String> select = query.containsKey("$select") && !query.get("$select").isBlank()
                ? Set.of(query.get("$select").split(",")) : null;
        try {
            return graph(path, segments, query, select, exchange);
        } catch (IllegalArgumentException e) {
            return error(400, "Request_UnsupportedQuery", e.getMessage());
        }
    }

    private Answer graph(String path, List<String> segments, Map<String, String> query, Set<String> select, HttpExchange exchange) {
        String collection = segments.get(0);
        if (collection.equals("users")) {
            if (segments.size() == 1) {
                // The user list ignores $filter, $search and $orderby here, while Graph accepts
                // $filter on users.
                return page(path, query, objects("users"), user -> user(user, select, false));
            }
            JsonNode user = find("users", segments.get(1));
            if (user == null) {
                return error(404, "Request_ResourceNotFound", "Resource '" + segments.get(1) + "' does not exist.");
            }
            List<String> rest = segments.subList(2, segments.size());
            if (rest.isEmpty()) {
                return Answer.json(200, user(user, select, false));
            }
            switch (rest.get(0)) {
                case "memberOf", "transitiveMemberOf" -> {
                    // Only groups from the data come back here, while Graph's memberOf and
                    // transitiveMemberOf can also list directory roles and administrative units.
                    List<JsonNode> groups = groupsOf(user.path("id").asText(), rest.get(0).equals("transitiveMemberOf"));
                    if (rest.size() == 2 && rest.get(1).equals("microsoft.graph.group")) {
                        return countedGroups(groups, query, exchange);
                    }
                    return page(path, query, groups, group -> group(group, select));
                }
                case "manager" -> {
                    JsonNode manager = find("users", user.path("manager").asText());
                    return manager == null ? error(404, "Request_ResourceNotFound", "Resource 'manager' does not exist.")
                            : Answer.json(200, user(manager, select, true));
                }
                case "photo", "photos" -> {
                    return photo(user, rest);
                }
                default -> {
                    return error(400, "BadRequest", "Unsupported segment " + rest.get(0));
                }
            }
        }
        if (collection.equals("groups")) {
            if (segments.size() == 1) {
                Predicate<JsonNode> filter = query.containsKey("$filter") ? new Filter(query.get("$filter")).parse() : group -> true;
                List<JsonNode> groups = objects("groups").stream().filter(filter).toList();
                return page(path, query, groups, group -> group(group, select));
            }
            JsonNode group = find("groups", segments.get(1));
            if (group == null) {
                return error(404, "Request_ResourceNotFound", "Resource '" + segments.get(1) + "' does not exist.");
            }
            if (segments.size() == 3 && (segments.get(2).equals("members") || segments.get(2).equals("transitiveMembers"))) {
                List<JsonNode> members = new ArrayList<>(members(group, segments.get(2).equals("transitiveMembers"), new LinkedHashSet<>()));
                return page(path, query, members, member -> isGroup(member) ? group(member, null) : user(member, select, true));
            }
        }
        return error(400, "BadRequest", "Unsupported request " + path);
    }

    private List<JsonNode> objects(String field) {
        List<JsonNode> objects = new ArrayList<>();
        data.path(field).forEach(objects::add);
        return objects;
    }

    /** The user or group by id (users also by user principal name); null if none. */
    private JsonNode find(String field, String key) {
        return objects(field).stream()
                .filter(object -> object.path("id").asText().equals(key) || object.path("userPrincipalName").asText().equalsIgnoreCase(key))
                .findFirst().orElse(null);
    }

    /** The groups the user (or group) with the id is a member of, directly or also through nested groups. */
    private List<JsonNode> groupsOf(String id, boolean transitive) {
        Map<String, JsonNode> found = new LinkedHashMap<>();
        List<String> queue = new ArrayList<>(List.of(id));
        for (int i = 0; i < queue.size(); i++) {
            for (JsonNode group : objects("groups")) {
                boolean member = false;
                for (JsonNode m : group.path("members")) {
                    member |= m.asText().equals(queue.get(i));
                }
                if (member && found.putIfAbsent(group.path("id").asText(), group) == null && transitive) {
                    queue.add(group.path("id").asText());
                }
            }
        }
        return new ArrayList<>(found.values());
    }

    private boolean isGroup(JsonNode object) {
        return objects("groups").contains(object);
    }

    /** The group's members (users and groups), with those of nested groups if transitive. */
    private Set<JsonNode> members(JsonNode group, boolean transitive, Set<JsonNode> collected) {
        for (JsonNode id : group.path("members")) {
            JsonNode member = find("users", id.asText());
            member = member != null ? member : find("groups", id.asText());
            if (member != null && collected.add(member) && transitive && isGroup(member)) {
                members(member, true, collected);
            }
        }
        return collected;
    }

    /** {@code .../microsoft.graph.group?$count=true&$filter=...}: an advanced query, which needs {@code ConsistencyLevel: eventual}. */
    private Answer countedGroups(List<JsonNode> groups, Map<String, String> query, HttpExchange exchange) {
        if (!"eventual".equals(exchange.getRequestHeaders().getFirst("ConsistencyLevel"))) {
            return error(400, "Request_UnsupportedQuery", "Advanced queries need the header ConsistencyLevel: eventual.");
        }
        Predicate<JsonNode> filter = query.containsKey("$filter") ? new Filter(query.get("$filter")).parse() : group -> true;
        ObjectNode answer = JSON.createObjectNode();
        ArrayNode value = answer.putArray("value");
        groups.stream().filter(filter).map(group -> group(group, null)).forEach(value::add);
        if ("true".equals(query.get("$count"))) {
            answer.put("@odata.count", value.size());
        }
        return Answer.json(200, answer);
    }

    private Answer photo(JsonNode user, List<String> rest) {
        String photo = user.path("photo").asText("");
        boolean value = rest.get(rest.size() - 1).equals("$value");
        boolean sizeOk = rest.get(0).equals("photo") ? rest.size() <= 2 : rest.size() == 3 && PHOTO_SIZES.contains(rest.get(1));
        if (photo.isEmpty() || !sizeOk || (rest.size() == 2 && !value)) {
            return error(404, "ImageNotFound", "The photo wasn't found.");
        }
        String etag = "W/\"" + hash(photo) + "\"";
        if (!value) {
            // The metadata is fixed in this stub: always image/png, 96 by 96 and id default,
            // whatever the stored bytes are, while Graph reports the photo's real media type and
            // size.
            return Answer.json(200, JSON.createObjectNode().put("@odata.mediaContentType", "image/png").put("@odata.mediaEtag", etag)
                    .put("id", "default").put("height", 96).put("width", 96));
        }
        // The content type is always image/png here, whatever the decoded bytes hold.
        return new Answer(200, "image/png", Base64.getDecoder().decode(photo), Map.of("ETag", etag));
    }

    /** The user as Graph shows it: without manager and photo, only the selected properties (and id). */
    private static JsonNode user(JsonNode user, Set<String> select, boolean typed) {
        ObjectNode shown = JSON.createObjectNode();
        if (typed) {
            shown.put("@odata.type", USER_TYPE);
        }
        user.fields().forEachRemaining(field -> {
            if (!field.getKey().equals("manager") && !field.getKey().equals("photo")
                    && (select == null || select.contains(field.getKey()) || field.getKey().equals("id"))) {
                shown.set(field.getKey(), field.getValue());
            }
        });
        return shown;
    }

    private static JsonNode group(JsonNode group, Set<String> select) {
        ObjectNode shown = JSON.createObjectNode().put("@odata.type", GROUP_TYPE);
        group.fields().forEachRemaining(field -> {
            if (!field.getKey().equals("members") && (select == null || select.contains(field.getKey()) || field.getKey().equals("id"))) {
                shown.set(field.getKey(), field.getValue());
            }
        });
        return shown;
    }

    /** A page from {@code $skiptoken} on, {@code $top} (default the data's pageSize or 100) long, with a next link back here. */
    private Answer page(String path, Map<String, String> query, List<JsonNode> items, java.util.function.UnaryOperator<JsonNode> show) {
        int size = Integer.parseInt(query.getOrDefault("$top", data.path("pageSize").asText("100")));
        // The $skiptoken is a plain item offset here (skip 100 of 250 items, then the next link
        // carries 200), while Graph's skip tokens are opaque.
        int from = Integer.parseInt(query.getOrDefault("$skiptoken", "0"));
        if (size < 1 || size > 999) {
            throw new IllegalArgumentException("Invalid page size specified: '" + size + "'.");
        }
        ObjectNode answer = JSON.createObjectNode();
        ArrayNode value = answer.putArray("value");
        items.stream().skip(from).limit(size).map(show).forEach(value::add);
        if (from + size < items.size()) {
            Map<String, String> next = new LinkedHashMap<>(query);
            next.put("$skiptoken", String.valueOf(from + size));
            answer.put("@odata.nextLink", getBaseUrl() + path + "?" + next.entrySet().stream()
                    .map(entry -> encode(entry.getKey()).replace("%24", "$") + "=" + encode(entry.getValue())).collect(Collectors.joining("&")));
        }
        return Answer.json(200, answer);
    }

    private static Answer error(int status, String code, String message) {
        ObjectNode error = JSON.createObjectNode();
        error.putObject("error").put("code", code).put("message", message);
        return Answer.json(status, error);
    }

    private static String hash(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)), 0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The part of OData's {@code $filter} the connector sends: {@code or}, {@code and}, {@code not}, parentheses,
     * {@code prop eq|ne literal}, {@code startswith(prop,'x')} and {@code prop/any(c:c eq 'x')}; anything else is
     * an unsupported query.
     */
    private static final class Filter {
        private final String text;
        private int at;

        Filter(String text) {
            this.text = text;
        }

        Predicate<JsonNode> parse() {
            Predicate<JsonNode> predicate = or();
            skipSpace();
            if (at != text.length()) {
                throw unsupported();
            }
            return predicate;
        }

        private Predicate<JsonNode> or() {
            Predicate<JsonNode> left = and();
            while (keyword("or")) {
                left = left.or(and());
            }
            return left;
        }

        private Predicate<JsonNode> and() {
            Predicate<JsonNode> left = unary();
            while (keyword("and")) {
                left = left.and(unary());
            }
            return left;
        }

        private Predicate<JsonNode> unary() {
            if (keyword("not")) {
                return unary().negate();
            }
            if (symbol('(')) {
                Predicate<JsonNode> inner = or();
                expect(')');
                return inner;
            }
            String name = name();
            if (name.equalsIgnoreCase("startswith")) {
                expect('(');
                String property = name();
                expect(',');
                String prefix = literal().asText();
                expect(')');
                return object -> object.path(property).asText("").toLowerCase().startsWith(prefix.toLowerCase());
            }
            // The lambda variable is not checked against the name used after the colon, so for
            // example tags/any(a:b eq 'x') passes here as if it were tags/any(c:c eq 'x').
            if (name.endsWith("/any")) {
                String property = name.substring(0, name.length() - 4);
                expect('(');
                String variable = name();
                if (!variable.contains(":")) {
                    throw unsupported();
                }
                boolean equal = comparison();
                JsonNode value = literal();
                expect(')');
                return object -> {
                    boolean any = false;
                    for (JsonNode element : object.path(property)) {
                        any |= element.equals(value);
                    }
                    return any == equal;
                };
            }
            boolean equal = comparison();
            JsonNode value = literal();
            return object -> object.path(name).equals(value) == equal;
        }

        private boolean comparison() {
            if (keyword("eq")) {
                return true;
            }
            if (keyword("ne")) {
                return false;
            }
            throw unsupported();
        }

        private JsonNode literal() {
            skipSpace();
            if (symbol('\'')) {
                StringBuilder value = new StringBuilder();
                while (at < text.length()) {
                    char c = text.charAt(at++);
                    if (c == '\'' && at < text.length() && text.charAt(at) == '\'') {
                        value.append('\'');
                        at++;
                    } else if (c == '\'') {
                        return JSON.getNodeFactory().textNode(value.toString());
                    } else {
                        value.append(c);
                    }
                }
                throw unsupported();
            }
            String word = name();
            return switch (word) {
                case "true" -> JSON.getNodeFactory().booleanNode(true);
                case "false" -> JSON.getNodeFactory().booleanNode(false);
                case "null" -> JSON.getNodeFactory().nullNode();
                default -> {
                    try {
                        yield JSON.getNodeFactory().numberNode(Long.parseLong(word));
                    } catch (NumberFormatException e) {
                        throw unsupported();
                    }
                }
            };
        }

        private String name() {
            skipSpace();
            int start = at;
            while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || "/:._-".indexOf(text.charAt(at)) >= 0)) {
                at++;
            }
            if (start == at) {
                throw unsupported();
            }
            return text.substring(start, at);
        }

        private boolean keyword(String word) {
            skipSpace();
            int end = at + word.length();
            if (text.regionMatches(true, at, word, 0, word.length()) && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
                at = end;
                return true;
            }
            return false;
        }

        private boolean symbol(char c) {
            skipSpace();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!symbol(c)) {
                throw unsupported();
            }
        }

        private void skipSpace() {
            while (at < text.length() && text.charAt(at) == ' ') {
                at++;
            }
        }

        private IllegalArgumentException unsupported() {
            return new IllegalArgumentException("Invalid filter clause: " + text);
        }
    }
}
