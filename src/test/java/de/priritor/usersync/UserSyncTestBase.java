package de.priritor.usersync;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.Host;
import standin.StandinPluginLicenseManager;

/**
 * What the User Sync tests share: a stand-in Jira host per test class, HTTP calls as admin (basic auth), a
 * licence of their own, directories and their users, connectors, syncs, single users and connection tests.
 */
public abstract class UserSyncTestBase {

    /**
     * One mapper for all tests, used both for bodies sent and for answers read.
     */
    public static final ObjectMapper JSON = new ObjectMapper();
    public static final String REST = "/rest/samlsso-admin/1.0";
    public static final String TEST_CONNECTOR = "de.priritor.usersync.builtin.testconnector.TestConnector";
    public static final String JIT_CONNECTOR = "de.priritor.usersync.builtin.jit.JitConnector";

    /**
     * Basic auth for admin:admin, so the host has to accept these credentials.
     */
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    /**
     * Redirects are never followed, so a test sees the 302 and its Location header itself.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    /**
     * Static: one host per test class, started before its first test and stopped after its last.
     */
    protected static Host host;

    @BeforeAll
    static void startHost() throws Exception {
        host = Host.start("jira", 0);
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    /** An answer: status and body (as UTF-8 text; the bytes are the response's). */
    public record Answer(int status, String body, HttpResponse<byte[]> response) {
        public byte[] bytes() {
            return response.body();
        }

        public JsonNode json() throws IOException {
            return JSON.readTree(body);
        }
    }

    /**
     * Calls the URL (absolute, or a path on the host); {@code admin} adds basic auth as admin; a body (a string, or an
     * object written as JSON) is sent as JSON unless the type is given.
     */
    public static Answer call(String method, String url, Object body, boolean admin, String contentType) throws IOException, InterruptedException {
        // A string body is sent as it is, and any other object is written as JSON. A null body
        // sends no body and no Content-Type.
        String text = body == null || body instanceof String ? (String) body : JSON.writeValueAsString(body);
        // A URL starting with "http" is used as it is. Anything else is a path on the host's base
        // URL.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : host.getBaseUrl() + url))
                .method(method, text == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(text));
        if (text != null) {
            request.header("Content-Type", contentType == null ? "application/json" : contentType);
        }
        if (admin) {
            request.header("Authorization", ADMIN);
        }
        HttpResponse<byte[]> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        // The body is decoded as UTF-8 text, and the raw bytes stay reachable through the
        // response.
        return new Answer(response.statusCode(), new String(response.body(), StandardCharsets.UTF_8), response);
    }

    /** A REST call as admin; fails unless the status is the expected one. */
    public static Answer rest(String method, String path, Object body, int expectedStatus) throws IOException, InterruptedException {
        Answer answer = call(method, REST + path, body, true, null);
        if (answer.status() != expectedStatus) {
            fail(method + " " + path + ": expected " + expectedStatus + " but was " + answer.status() + ": " + answer.body());
        }
        return answer;
    }

    public static JsonNode json(String method, String path, Object body) throws IOException, InterruptedException {
        // Creating a connector answers 201; every other call is expected to answer 200.
        return rest(method, path, body, method.equals("POST") && path.equals("/usersync/connector") ? 201 : 200).json();
    }

    /** Gives the stand-in UPM a valid licence of the test's own (or none). */
    public static void license(boolean licensed) {
        // The proxy licence answers isValid with true and the entitlement number with none. Any
        // other method throws UnsupportedOperationException, so a call beyond these two shows up
        // at once.
        PluginLicense license = (PluginLicense) Proxy.newProxyInstance(UserSyncTestBase.class.getClassLoader(), new Class<?>[] {PluginLicense.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "isValid" -> true;
                    case "getSupportEntitlementNumber" -> Option.none();
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        // A null licence removes it, leaving the plug-in unlicensed.
        host.getContext().getBean(StandinPluginLicenseManager.class).setLicense(licensed ? license : null);
    }

    /** Creates a User Sync directory; its id. */
    public static long directory(String name) throws IOException, InterruptedException {
        ObjectNode directory = JSON.createObjectNode().put("name", name).put("description", "for " + name);
        return json("POST", "/directory", directory).get("id").asLong();
    }

    /** The users of the directory by name, as the host has them. */
    public static Map<String, AtlasUser> users(long directoryId) throws Exception {
        Map<String, AtlasUser> users = new TreeMap<>();
        // Empty results are skipped. The TreeMap keeps users sorted by name, and a later user with
        // the same name replaces an earlier one.
        host.getContext().getBean(AtlasUserAdapter.class).search(SearchFilter.builder().directoryId(directoryId).build(), SortBy.name(),
                CancelHandle.create()).forEach(user -> user.ifPresent(u -> users.put(u.getName(), u)));
        return users;
    }

    /** Creates a connector of the class with its defaults; its unique id. */
    public static String create(String className) throws IOException, InterruptedException {
        return json("POST", "/usersync/connector", JSON.createObjectNode().put("connectorClassName", className)).get("uniqueId").asText();
    }

    /** Creates a connector of the class and stores the configuration changes on top of its defaults; its JSON. */
    public static JsonNode connector(String className, ObjectNode changes) throws IOException, InterruptedException {
        return configure(create(className), changes);
    }

    /** Creates a connector of the class in a new directory with the settings on top of its defaults; its unique id. */
    public static String connectorInNewDirectory(String className, ObjectNode settings) throws IOException, InterruptedException {
        long directory = directory("directory " + UUID.randomUUID());
        // Copied so the caller's settings stay without a directoryId and can be reused.
        return connector(className, settings.deepCopy().put("directoryId", directory)).get("uniqueId").asText();
    }

    /** Stores the changes on top of the connector's configuration; the connector's JSON (with "valid" and "validationResult"). */
    public static JsonNode storeConfiguration(String uid, ObjectNode changes) throws IOException, InterruptedException {
        // The stored configuration is read first, so the changes go on top of it. setAll
        // overwrites only the keys the changes hold.
        ObjectNode configuration = (ObjectNode) json("GET", "/usersync/connector/" + uid, null).get("configuration");
        configuration.setAll(changes);
        // The configuration is sent as a JSON string inside configurationJson, not as a nested
        // object.
        return json("PUT", "/usersync/connector/" + uid, JSON.createObjectNode().put("configurationJson", JSON.writeValueAsString(configuration)));
    }

    /** Stores the configuration changes on top of the connector's configuration; the connector's JSON, which must be valid. */
    public static JsonNode configure(String uid, ObjectNode changes) throws IOException, InterruptedException {
        JsonNode configured = storeConfiguration(uid, changes);
        // The message is built only when the check fails.
        assertTrue(configured.get("valid").asBoolean(), () -> "invalid: " + configured.get("validationResult"));
        return configured;
    }

    /** Stores the changes, which must make the connector valid; its unique id. */
    public static String valid(String uid, ObjectNode changes) throws IOException, InterruptedException {
        configure(uid, changes);
        return uid;
    }

    /** Polls the sync status until it matches (at most 30 s); its last state. */
    public static JsonNode awaitStatus(int id, Predicate<JsonNode> condition) throws IOException, InterruptedException {
        JsonNode status = null;
        // Polls every 100 ms for up to 30 s and returns the first status that matches.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            status = json("GET", "/usersync/syncstatus/" + id, null);
            if (condition.test(status)) {
                return status;
            }
        }
        // fail always throws. Its generic return type only lets the method end here.
        return fail("Sync status did not get there: " + status);
    }

    /** Starts a sync and waits until it is done with its result; its status. */
    public static JsonNode syncAndWait(String uid, boolean simulate) throws IOException, InterruptedException {
        int id = json("POST", "/usersync/connector/" + uid + "/sync?simulate=" + simulate, null).get("id").asInt();
        // DONE alone is not enough; the result must also have left PENDING.
        return awaitStatus(id, status -> status.get("status").asText().equals("DONE") && !status.get("syncStatusResult").asText().equals("PENDING"));
    }

    /** Syncs one user; the result (with its "status"). */
    public static JsonNode syncSingle(String uid, String identifier) throws IOException, InterruptedException {
        return json("POST", "/usersync/connector/" + uid + "/syncsingle", JSON.createObjectNode().put("identifier", identifier));
    }

    /** The user preview: the connector's attributes ({@code con}) and the directory user ({@code existing}). */
    public static JsonNode loadUser(String uid, String identifier) throws IOException, InterruptedException {
        return json("GET", "/usersync/connector/" + uid + "/loaduser?id=" + identifier, null);
    }

    /** The connection test the connector's configuration page runs. */
    public static List<ConnectionTestResultEntity.EndpointResult> connectionTest(String uid) throws Exception {
        // Runs the connection test on the connector object itself, not over HTTP.
        return host.getContext().getBean(ConnectorService.class).getConnectorByUniqueId(uid).getConnector().doConnectionTest();
    }
}
