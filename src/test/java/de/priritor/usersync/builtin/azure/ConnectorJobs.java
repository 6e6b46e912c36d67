package de.priritor.usersync.builtin.azure;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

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
import java.util.UUID;

import standin.Host;
import standin.StandinPluginLicenseManager;

/**
 * What the connector job tests share: calls to a stand-in host as admin over HTTP, a licence of the test's own,
 * connectors, syncs and connection tests.
 */
public final class ConnectorJobs {
    public static final ObjectMapper JSON = new ObjectMapper();
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    private final Host host;

    public ConnectorJobs(Host host) {
        this.host = host;
    }

    /** GETs or POSTs the URL (absolute, or a path on the host), as admin if asked; the response. */
    public HttpResponse<String> call(String method, String url, String json, boolean admin) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : host.getBaseUrl() + url))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        if (admin) {
            request.header("Authorization", ADMIN);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A call to the REST API as admin, which must answer 2xx; its JSON. */
    public JsonNode rest(String method, String path, Object body) throws IOException, InterruptedException {
        HttpResponse<String> response = call(method, "/rest/samlsso-admin/1.0" + path, body == null ? null : JSON.writeValueAsString(body), true);
        if (response.statusCode() / 100 != 2) {
            fail(method + " " + path + ": " + response.statusCode() + " " + response.body());
        }
        return response.body().isEmpty() ? JSON.createObjectNode() : JSON.readTree(response.body());
    }

    /** Gives the stand-in UPM a valid licence. */
    public void license() {
        PluginLicense license = (PluginLicense) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PluginLicense.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "isValid" -> true;
                    case "getSupportEntitlementNumber" -> Option.none();
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        host.getContext().getBean(StandinPluginLicenseManager.class).setLicense(license);
    }

    /** Creates a connector of the class in a new directory with the settings on top of its defaults; its unique id. */
    public String connector(String className, ObjectNode settings) throws IOException, InterruptedException {
        long directory = rest("POST", "/directory", JSON.createObjectNode().put("name", "directory " + UUID.randomUUID())).get("id").asLong();
        String uid = rest("POST", "/usersync/connector", JSON.createObjectNode().put("connectorClassName", className)).get("uniqueId").asText();
        configure(uid, settings.deepCopy().put("directoryId", directory));
        return uid;
    }

    /** Stores the settings on top of the connector's configuration, which must then be valid; the connector's JSON. */
    public JsonNode configure(String uid, ObjectNode settings) throws IOException, InterruptedException {
        ObjectNode configuration = (ObjectNode) rest("GET", "/usersync/connector/" + uid, null).get("configuration");
        configuration.setAll(settings);
        JsonNode configured = rest("PUT", "/usersync/connector/" + uid,
                JSON.createObjectNode().put("configurationJson", JSON.writeValueAsString(configuration)));
        assertTrue(configured.get("valid").asBoolean(), () -> "invalid: " + configured.get("validationResult"));
        return configured;
    }

    /** Runs a sync and waits (at most 20 s) until it is done; its status. */
    public JsonNode sync(String uid) throws IOException, InterruptedException {
        int id = rest("POST", "/usersync/connector/" + uid + "/sync?simulate=false", null).get("id").asInt();
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            JsonNode status = rest("GET", "/usersync/syncstatus/" + id, null);
            if (status.get("status").asText().equals("DONE")) {
                return status;
            }
        }
        return fail("sync " + id + " did not end");
    }

    /** Syncs one user; the result's status. */
    public String syncSingle(String uid, String identifier) throws IOException, InterruptedException {
        JsonNode result = rest("POST", "/usersync/connector/" + uid + "/syncsingle", JSON.createObjectNode().put("identifier", identifier));
        return result.get("status").asText();
    }

    /** The user preview: the connector's attributes ({@code con}) and the directory user ({@code existing}). */
    public JsonNode loadUser(String uid, String identifier) throws IOException, InterruptedException {
        return rest("GET", "/usersync/connector/" + uid + "/loaduser?id=" + identifier, null);
    }

    /** The connection test the connector's configuration page runs. */
    public List<ConnectionTestResultEntity.EndpointResult> connectionTest(String uid) throws Exception {
        return host.getContext().getBean(ConnectorService.class).getConnectorByUniqueId(uid).getConnector().doConnectionTest();
    }
}
