package de.priritor.usersync;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.Host;
import standin.StandinPluginLicenseManager;

/**
 * What the User Sync job tests share: a stand-in Jira host per test class, HTTP calls as admin (basic auth) and a
 * licence of their own.
 */
abstract class UserSyncJobTestBase {

    static final ObjectMapper JSON = new ObjectMapper();
    static final String REST = "/rest/samlsso-admin/1.0";
    static final String TEST_CONNECTOR = "de.priritor.usersync.builtin.testconnector.TestConnector";
    static final String JIT_CONNECTOR = "de.priritor.usersync.builtin.jit.JitConnector";

    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    static Host host;

    @BeforeAll
    static void startHost() throws Exception {
        host = Host.start("jira", 0);
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    /** An answer: status and body. */
    record Answer(int status, String body, HttpResponse<String> response) {
        JsonNode json() throws IOException {
            return JSON.readTree(body);
        }
    }

    /** Calls the host; {@code admin} adds basic auth as admin; a body is sent as JSON unless the type is given. */
    static Answer call(String method, String path, String body, boolean admin, String contentType) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", contentType == null ? "application/json" : contentType);
        }
        if (admin) {
            request.header("Authorization", ADMIN);
        }
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Answer(response.statusCode(), response.body(), response);
    }

    /** A REST call as admin; fails unless the status is the expected one. */
    static Answer rest(String method, String path, Object body, int expectedStatus) throws IOException, InterruptedException {
        String text = body == null || body instanceof String ? (String) body : JSON.writeValueAsString(body);
        Answer answer = call(method, REST + path, text, true, null);
        if (answer.status() != expectedStatus) {
            fail(method + " " + path + ": expected " + expectedStatus + " but was " + answer.status() + ": " + answer.body());
        }
        return answer;
    }

    static JsonNode json(String method, String path, Object body) throws IOException, InterruptedException {
        return rest(method, path, body, method.equals("POST") && path.equals("/usersync/connector") ? 201 : 200).json();
    }

    /** Gives the stand-in UPM a valid licence of the test's own (or none). */
    static void license(boolean licensed) {
        PluginLicense license = (PluginLicense) Proxy.newProxyInstance(UserSyncJobTestBase.class.getClassLoader(), new Class<?>[] {PluginLicense.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "isValid" -> true;
                    case "getSupportEntitlementNumber" -> Option.none();
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        host.getContext().getBean(StandinPluginLicenseManager.class).setLicense(licensed ? license : null);
    }

    /** Creates a User Sync directory; its id. */
    static long directory(String name) throws IOException, InterruptedException {
        ObjectNode directory = JSON.createObjectNode().put("name", name).put("description", "for " + name);
        return json("POST", "/directory", directory).get("id").asLong();
    }

    /** Creates a connector of the class and stores the configuration changes on top of its defaults; its JSON. */
    static JsonNode connector(String className, ObjectNode changes) throws IOException, InterruptedException {
        JsonNode created = json("POST", "/usersync/connector", JSON.createObjectNode().put("connectorClassName", className));
        return configure(created.get("uniqueId").asText(), changes);
    }

    /** Stores the configuration changes on top of the connector's configuration; the connector's JSON, which must be valid. */
    static JsonNode configure(String uid, ObjectNode changes) throws IOException, InterruptedException {
        ObjectNode configuration = (ObjectNode) json("GET", "/usersync/connector/" + uid, null).get("configuration");
        configuration.setAll(changes);
        JsonNode configured = json("PUT", "/usersync/connector/" + uid,
                JSON.createObjectNode().put("configurationJson", JSON.writeValueAsString(configuration)));
        assertTrue(configured.get("valid").asBoolean(), () -> "invalid: " + configured.get("validationResult"));
        return configured;
    }

    /** Polls the sync status until it matches (at most 20 s); its last state. */
    static JsonNode awaitStatus(int id, Predicate<JsonNode> condition) throws IOException, InterruptedException {
        JsonNode status = null;
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            status = json("GET", "/usersync/syncstatus/" + id, null);
            if (condition.test(status)) {
                return status;
            }
        }
        return fail("Sync status did not get there: " + status);
    }

    /** Starts a sync and waits until it is done; its status. */
    static JsonNode syncAndWait(String uid, boolean simulate) throws IOException, InterruptedException {
        int id = json("POST", "/usersync/connector/" + uid + "/sync?simulate=" + simulate, null).get("id").asInt();
        return awaitStatus(id, status -> status.get("status").asText().equals("DONE"));
    }
}
