package de.priritor.usersync.builtin.keycloak;

import static de.priritor.usersync.builtin.azure.ConnectorJobs.JSON;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.usersync.builtin.azure.ConnectorJobs;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity.EndpointResult;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.servers.KeycloakServer;

/**
 * C3: the Keycloak connector on the Jira stand-in against the Keycloak replacement server with
 * {@code stubs/keycloak-sample.json} (realm {@code demo}).
 */
class KeycloakConnectorJobsTest {
    private static final String KEYCLOAK = KeycloakConnector.class.getName();
    private static final String ALICE_ID = "1f6c3a52-7d1e-4b8a-9c2f-000000000001";
    private static KeycloakServer keycloak;
    private static Host host;
    private static ConnectorJobs jobs;

    @BeforeAll
    static void start() throws Exception {
        keycloak = new KeycloakServer(Path.of("stubs/keycloak-sample.json"), 0);
        host = Host.start("jira", 0);
        jobs = new ConnectorJobs(host);
        jobs.license();
    }

    @AfterAll
    static void stop() {
        host.stop();
        keycloak.close();
    }

    private static ObjectNode settings(String secret) {
        return JSON.createObjectNode().put("baseUrl", keycloak.getBaseUrl() + "/").put("realm", "demo")
                .put("clientId", "usersync").put("clientSecret", secret);
    }

    private static List<?> sorted(JsonNode list) {
        return JSON.convertValue(list, List.class).stream().map(String::valueOf).sorted().toList();
    }

    @Test
    void c3SyncsRequiredSubgroupAndSingleUsers() throws Exception {
        ObjectNode settings = settings("usersync-sample-secret").put("batchSize", 1).put("fetchNestedGroups", true);
        settings.putArray("requiredConnectorGroups").add("Backend");
        String uid = jobs.connector(KEYCLOAK, settings);

        List<EndpointResult> test = jobs.connectionTest(uid);
        assertEquals(List.of("Fetch Access Token", "Fetch User", "Fetch Group"), test.stream().map(EndpointResult::getName).toList());
        assertTrue(test.stream().allMatch(EndpointResult::isSuccess), test::toString);

        // Backend (a subgroup of Engineering): alice and dave, who is disabled
        JsonNode sync = jobs.sync(uid);
        assertEquals("SUCCESS", sync.get("syncStatusResult").asText(), sync::toString);
        assertEquals(2, sync.get("addedCount").asInt(), sync::toString);
        JsonNode alice = jobs.loadUser(uid, "alice");
        assertEquals(List.of("Backend", "Engineering"), sorted(alice.at("/con/GROUPS")), alice::toString);
        assertTrue(alice.get("existing").toString().contains("Alice Adams"), alice::toString);
        assertTrue(jobs.loadUser(uid, "dave").get("existing").toString().contains("\"ATTR_ACTIVE\":[\"false\"]"));

        assertEquals("FOUND", jobs.syncSingle(uid, ALICE_ID));
        assertEquals("PREFILTERED", jobs.syncSingle(uid, "bob"));
        assertEquals("NOT_FOUND", jobs.syncSingle(uid, "nobody"));
        assertEquals("NOT_FOUND", jobs.syncSingle(uid, "00000000-0000-0000-0000-000000000000"));
    }

    @Test
    void fetchesATokenOnTheFirst401AndPagesThroughAllUsers() throws Exception {
        // no connection test first: the sync's first call has no token
        String uid = jobs.connector(KEYCLOAK, settings("usersync-sample-secret").put("batchSize", 2));
        JsonNode sync = jobs.sync(uid);
        assertEquals("SUCCESS", sync.get("syncStatusResult").asText(), sync::toString);
        assertEquals(5, sync.get("addedCount").asInt(), sync::toString);
        // "bob" also finds bobby in Keycloak's search; the exact user name wins
        JsonNode bob = jobs.loadUser(uid, "bob");
        assertTrue(bob.at("/con/email").toString().contains("bob@example.com"), bob::toString);
        assertEquals(List.of("Frontend", "Sales"), sorted(jobs.loadUser(uid, "carol").at("/con/GROUPS")));
    }

    @Test
    void refusesBadSettingsAndReportsAWrongSecret() throws Exception {
        String uid = jobs.connector(KEYCLOAK, settings("wrong-secret"));
        ObjectNode configuration = (ObjectNode) jobs.rest("GET", "/usersync/connector/" + uid, null).get("configuration");
        configuration.put("realm", "").put("batchSize", 0);
        JsonNode invalid = jobs.rest("PUT", "/usersync/connector/" + uid,
                JSON.createObjectNode().put("configurationJson", JSON.writeValueAsString(configuration)));
        assertFalse(invalid.get("valid").asBoolean());
        assertTrue(invalid.get("validationResult").toString().contains("You must set a realm"), invalid::toString);
        assertTrue(invalid.get("validationResult").toString().contains("greater than 0"), invalid::toString);

        jobs.configure(uid, settings("wrong-secret"));
        List<EndpointResult> test = jobs.connectionTest(uid);
        assertEquals(1, test.size(), test::toString);
        assertEquals("401", test.get(0).getStatus());
        JsonNode sync = jobs.sync(uid);
        assertEquals("FAILED", sync.get("syncStatusResult").asText(), sync::toString);
        assertEquals("FAILED", jobs.syncSingle(uid, "alice"));
    }
}
