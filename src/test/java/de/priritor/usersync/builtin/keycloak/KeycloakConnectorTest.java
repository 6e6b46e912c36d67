/*
 * Integration tests for KeycloakConnector against a KeycloakServer started once with
 * stubs/keycloak-sample.json and closed after all tests. settings() builds the connection part of
 * each configuration, with the secret as its only variable. Tests add batch size, nested-group or
 * group-filter options before connectorInNewDirectory creates the connector in a directory of its
 * own. The tests cover a group-filtered sync with lookups by id and by name, a paged sync whose
 * first request has no token, and validation and 401 handling for bad settings.
 */
package de.priritor.usersync.builtin.keycloak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.usersync.UserSyncTestBase;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity.EndpointResult;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.servers.KeycloakServer;

/**
 * The Keycloak connector on the Jira stand-in against the Keycloak replacement server with
 * {@code stubs/keycloak-sample.json} (realm {@code demo}).
 */
class KeycloakConnectorTest extends UserSyncTestBase {
    private static final String KEYCLOAK = KeycloakConnector.class.getName();
    private static final String ALICE_ID = "1f6c3a52-7d1e-4b8a-9c2f-000000000001";
    private static KeycloakServer keycloak;

    @BeforeAll
    static void start() throws Exception {
        keycloak = new KeycloakServer(Path.of("stubs/keycloak-sample.json"), 0);
        license(true);
    }

    @AfterAll
    static void stop() {
        keycloak.close();
    }

    private static ObjectNode settings(String secret) {
        // baseUrl ends with a slash here; demo is the realm of the sample data.
        return JSON.createObjectNode().put("baseUrl", keycloak.getBaseUrl() + "/").put("realm", "demo")
                .put("clientId", "usersync").put("clientSecret", secret);
    }

    /**
     * Turns a JSON array into sorted strings so group lists compare equal whatever order the
     * connector returns them in.
     */
    private static List<?> sorted(JsonNode list) {
        return JSON.convertValue(list, List.class).stream().map(String::valueOf).sorted().toList();
    }

    @Test
    void syncsRequiredSubgroupAndSingleUsers() throws Exception {
        // batchSize 1 puts each user in a page of its own; with fetchNestedGroups, alice's parent
        // group Engineering appears below beside Backend.
        ObjectNode settings = settings("usersync-sample-secret").put("batchSize", 1).put("fetchNestedGroups", true);
        settings.putArray("requiredConnectorGroups").add("Backend");
        String uid = connectorInNewDirectory(KEYCLOAK, settings);

        List<EndpointResult> test = connectionTest(uid);
        // Exactly three endpoint checks, in this order, starting with the token request.
        assertEquals(List.of("Fetch Access Token", "Fetch User", "Fetch Group"), test.stream().map(EndpointResult::getName).toList());
        assertTrue(test.stream().allMatch(EndpointResult::isSuccess), test::toString);

        // Backend (a subgroup of Engineering): alice and dave, who is disabled
        JsonNode sync = syncAndWait(uid, false);
        assertEquals("SUCCESS", sync.get("syncStatusResult").asText(), sync::toString);
        assertEquals(2, sync.get("addedCount").asInt(), sync::toString);
        JsonNode alice = loadUser(uid, "alice");
        assertEquals(List.of("Backend", "Engineering"), sorted(alice.at("/con/GROUPS")), alice::toString);
        assertTrue(alice.get("existing").toString().contains("Alice Adams"), alice::toString);
        // dave is synced although disabled, with ATTR_ACTIVE false.
        assertTrue(loadUser(uid, "dave").get("existing").toString().contains("\"ATTR_ACTIVE\":[\"false\"]"));

        // ALICE_ID finds alice by her Keycloak id rather than by username.
        assertEquals("FOUND", syncSingle(uid, ALICE_ID).get("status").asText());
        // bob exists but is outside Backend, so the group filter stops him.
        assertEquals("PREFILTERED", syncSingle(uid, "bob").get("status").asText());
        assertEquals("NOT_FOUND", syncSingle(uid, "nobody").get("status").asText());
        assertEquals("NOT_FOUND", syncSingle(uid, "00000000-0000-0000-0000-000000000000").get("status").asText());
    }

    @Test
    void fetchesATokenOnTheFirst401AndPagesThroughAllUsers() throws Exception {
        // no connection test first: the sync's first call has no token
        String uid = connectorInNewDirectory(KEYCLOAK, settings("usersync-sample-secret").put("batchSize", 2));
        JsonNode sync = syncAndWait(uid, false);
        assertEquals("SUCCESS", sync.get("syncStatusResult").asText(), sync::toString);
        // With batchSize 2, five users take three pages, the last holding one user.
        assertEquals(5, sync.get("addedCount").asInt(), sync::toString);
        // "bob" also finds bobby in Keycloak's search; the exact user name wins
        JsonNode bob = loadUser(uid, "bob");
        assertTrue(bob.at("/con/email").toString().contains("bob@example.com"), bob::toString);
        // "bobb" finds only bobby, who is not the user asked for
        assertEquals("NOT_FOUND", syncSingle(uid, "bobb").get("status").asText());
        assertEquals(List.of("Frontend", "Sales"), sorted(loadUser(uid, "carol").at("/con/GROUPS")));
    }

    @Test
    void refusesBadSettingsAndReportsAWrongSecret() throws Exception {
        String uid = connectorInNewDirectory(KEYCLOAK, settings("wrong-secret"));
        // Edits the stored configuration as returned, so every other field stays as created.
        ObjectNode configuration = (ObjectNode) json("GET", "/usersync/connector/" + uid, null).get("configuration");
        // An empty realm and a zero batchSize are refused in one save; the messages below name
        // each.
        configuration.put("realm", "").put("batchSize", 0);
        JsonNode invalid = json("PUT", "/usersync/connector/" + uid,
                JSON.createObjectNode().put("configurationJson", JSON.writeValueAsString(configuration)));
        assertFalse(invalid.get("valid").asBoolean());
        assertTrue(invalid.get("validationResult").toString().contains("You must set a realm"), invalid::toString);
        assertTrue(invalid.get("validationResult").toString().contains("greater than 0"), invalid::toString);

        configure(uid, settings("wrong-secret"));
        List<EndpointResult> test = connectionTest(uid);
        // Only one result comes back, the token request with status 401.
        assertEquals(1, test.size(), test::toString);
        assertEquals("401", test.get(0).getStatus());
        JsonNode sync = syncAndWait(uid, false);
        assertEquals("FAILED", sync.get("syncStatusResult").asText(), sync::toString);
        // With the token refused, a single sync reports FAILED rather than NOT_FOUND.
        assertEquals("FAILED", syncSingle(uid, "alice").get("status").asText());
    }
}
