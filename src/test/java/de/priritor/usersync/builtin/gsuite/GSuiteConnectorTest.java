/*
 * Integration tests for GSuiteConnector against a GoogleDirectoryServer started once and loaded
 * with stubs/google-sample.json. Each test builds a connector with connector(), whose OAuth and
 * directory URLs all point at that server. The test then walks the OAuth flow through authorize():
 * the connector's authorization URL redirects to the plug-in's callback servlet, after which the
 * connector no longer needs authorization. The static google field is read by connector() and
 * authorize() each time they run, so skipsAUserWhosePhotoFails swaps in a server with altered data
 * and restores the original in finally. The token test reads and edits stored state directly
 * through ConnectorStorageManager and calls the reset servlet.
 */
package de.priritor.usersync.builtin.gsuite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.usersync.UserSyncTestBase;
import de.priritor.usersync.api.ConnectorStorageManager;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.servers.GoogleDirectoryServer;

/**
 * The Google Cloud Identity connector on the Jira stand-in, authorized through the plug-in's OAuth
 * callback, against the Google replacement server with the sample data of {@code stubs/google-sample.json}.
 */
class GSuiteConnectorTest extends UserSyncTestBase {
    private static final String GSUITE = GSuiteConnector.class.getName();
    /**
     * Path prefix of the plug-in's OAuth servlets; authorize and reset are reached beneath it.
     */
    private static final String SERVLETS = "/plugins/servlet/de.priritor.usersync/oauth2";
    private static GoogleDirectoryServer google;

    @BeforeAll
    static void start() throws Exception {
        // The sample is read as a JSON tree, the form a test can edit before starting its own
        // server from it.
        google = new GoogleDirectoryServer(JSON.readTree(Path.of("stubs/google-sample.json").toFile()), 0);
        license(true);
    }

    @AfterAll
    static void stop() {
        google.stop();
    }

    private static String connector() throws Exception {
        ObjectNode settings = JSON.createObjectNode().put("clientId", "google-client.apps.example").put("clientSecret", "google-secret")
                .put("authorizeUrl", google.getBaseUrl() + "/o/oauth2/v2/auth").put("tokenUrl", google.getBaseUrl() + "/token")
                .put("directoryEndpoint", google.getBaseUrl()).put("fetchProfilePicture", true);
        // Only Engineering members are synced, which is why the sync below adds two users and ben
        // comes back PREFILTERED.
        settings.putArray("requiredConnectorGroups").add("Engineering");
        return connectorInNewDirectory(GSUITE, settings);
    }

    /** Opens the connector's authorization URL as the administrator's browser would; the callback's answer. */
    private static Answer authorize(String uid) throws Exception {
        // The URL the connector builds from authorizeUrl; the checks require offline access and
        // the read-only directory user scope among its parameters.
        String url = json("GET", "/usersync/connector/" + uid, null).get("authorizationCodeUrl").asText();
        assertTrue(url.startsWith(google.getBaseUrl() + "/o/oauth2/v2/auth?") && url.contains("access_type=offline")
                && url.contains("admin.directory.user.readonly"), url);
        // The authorization response's Location header holds the redirect to the plug-in callback,
        // carrying the code the server issued.
        String callback = call("GET", url, null, false, null).response().headers().firstValue("Location").orElseThrow();
        assertTrue(callback.startsWith(host.getBaseUrl() + SERVLETS + "/authorize?code="), callback);
        // Requesting the callback lets the plug-in exchange the code at tokenUrl; its status is
        // what callers assert.
        return call("GET", callback, null, true, null);
    }

    @Test
    void authorizesSyncsRequiredGroupsWithPhotosAndSingleUsers() throws Exception {
        // The factory's configuration page must offer the directoryEndpoint field that connector()
        // sets.
        assertTrue(host.getContext().getBean(GSuiteConnectorFactory.class).createConfigurationPage().contains("\"directoryEndpoint\""));
        String uid = connector();
        assertTrue(json("GET", "/usersync/connector/" + uid, null).get("authorizationRequired").asBoolean());
        // Before authorization the first connection-test step fails.
        assertFalse(connectionTest(uid).get(0).isSuccess());
        assertEquals(200, authorize(uid).status());
        assertFalse(json("GET", "/usersync/connector/" + uid, null).get("authorizationRequired").asBoolean());

        List<ConnectionTestResultEntity.EndpointResult> test = connectionTest(uid);
        // Once authorized, exactly four steps run, in this order.
        assertEquals(List.of("Authorization Valid", "Fetch Users", "Fetch Groups", "Fetch Profile Picture"),
                test.stream().map(ConnectionTestResultEntity.EndpointResult::getName).toList());
        assertTrue(test.stream().allMatch(ConnectionTestResultEntity.EndpointResult::isSuccess));

        // Engineering holds anna and cleo (suspended); ben is in Sales only; the pages are two users long
        JsonNode sync = syncAndWait(uid, false);
        assertEquals("SUCCESS", sync.get("syncStatusResult").asText(), sync::toString);
        // Suspended members are still added, as cleo's ACTIVE false below shows.
        assertEquals(2, sync.get("addedCount").asInt(), sync::toString);
        JsonNode anna = loadUser(uid, "anna@example.org");
        assertEquals("[\"Engineering\"]", anna.at("/con/GROUPS").toString());
        assertEquals("[\"engineering@example.org\"]", anna.at("/con/GROUP_EMAILS").toString());
        // The photo is compared as the exact Base64 text stored for anna.
        assertEquals("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=",
                anna.at("/con/photo/value").asText());
        assertTrue(anna.get("existing").toString().contains("Anna Alder"), anna::toString);
        assertFalse(loadUser(uid, "cleo@example.org").at("/con/ACTIVE").asBoolean());

        assertEquals("FOUND", syncSingle(uid, "a@example.org").get("status").asText());
        // ben exists but is outside Engineering, so the group filter stops the single sync.
        assertEquals("PREFILTERED", syncSingle(uid, "ben@example.org").get("status").asText());
        assertEquals("NOT_FOUND", syncSingle(uid, "nobody@example.org").get("status").asText());
    }

    @Test
    void skipsAUserWhosePhotoFails() throws Exception {
        JsonNode data = JSON.readTree(Path.of("stubs/google-sample.json").toFile());
        ((ObjectNode) data.get("users").get(0)).put("photo", "no photo");
        // Keep the class server so finally can put it back for the other tests; connector() and
        // authorize() read google when called, so they use the new one.
        GoogleDirectoryServer sample = google;
        google = new GoogleDirectoryServer(data, 0);
        try {
            String uid = connector();
            // Retries are capped at one for the failing photo request.
            configure(uid, JSON.createObjectNode().put("maxRetries", 1));
            assertEquals(200, authorize(uid).status());
            // anna's photo request fails; cleo is still synced
            JsonNode sync = syncAndWait(uid, false);
            // One user failing makes the result PARTIALLY_FAILED rather than FAILED.
            assertEquals("PARTIALLY_FAILED", sync.get("syncStatusResult").asText(), sync::toString);
            assertEquals(1, sync.get("addedCount").asInt(), sync::toString);
        } finally {
            // The altered server is stopped and the shared field restored even when an assertion
            // above fails.
            google.stop();
            google = sample;
        }
    }

    @Test
    void refreshesAndResetsTheTokensAndRejectsBadCodes() throws Exception {
        String uid = connector();
        // Before any authorization there is no usable access token, so the sync fails.
        JsonNode unauthorized = syncAndWait(uid, false);
        assertEquals("FAILED", unauthorized.get("syncStatusResult").asText());
        assertTrue(unauthorized.get("messages").toString().contains("access token is invalid"), unauthorized::toString);
        // A forged code is refused at the token endpoint with invalid_grant, which the callback
        // passes on with status 500.
        Answer badCode = call("GET", SERVLETS + "/authorize?state=" + uid + "&code=forged", null, true, null);
        assertEquals(500, badCode.status());
        assertTrue(badCode.body().contains("invalid_grant"), badCode::body);

        assertEquals(200, authorize(uid).status());
        ConnectorStorageManager storage = host.getContext().getBean(ConnectorStorageManager.class);
        String first = storage.get(uid, "ACCESS_TOKEN").orElseThrow();
        // Marks the stored token as expired, so the next request refreshes it first; the new token
        // must then differ from first.
        storage.set(uid, "ACCESS_TOKEN_EXPIRY_DATE", "1");
        assertEquals("FOUND", syncSingle(uid, "anna@example.org").get("status").asText());
        assertNotEquals(first, storage.get(uid, "ACCESS_TOKEN").orElseThrow(), "the expired token was refreshed");
        // an access token the server does not know: the connector refreshes it once and retries
        storage.set(uid, "ACCESS_TOKEN", "revoked");
        assertEquals("FOUND", syncSingle(uid, "anna@example.org").get("status").asText());

        // The same reset request is refused when the flag is false and succeeds when it is true;
        // afterwards the connector needs authorization again and single syncs fail.
        assertNotEquals(200, call("GET", SERVLETS + "/reset?connectorId=" + uid, null, false, null).status());
        assertEquals(200, call("GET", SERVLETS + "/reset?connectorId=" + uid, null, true, null).status());
        assertTrue(json("GET", "/usersync/connector/" + uid, null).get("authorizationRequired").asBoolean());
        assertEquals("FAILED", syncSingle(uid, "anna@example.org").get("status").asText());
    }
}
