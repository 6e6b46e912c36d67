package de.priritor.usersync.builtin.okta;

import static de.priritor.usersync.builtin.azure.ConnectorJobs.JSON;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.usersync.builtin.azure.ConnectorJobs;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity.EndpointResult;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.servers.OktaServer;

/**
 * C2: the Okta connector on the Jira stand-in against the Okta replacement server with {@code stubs/okta-sample.json},
 * over HTTPS on port 443 (the Okta domain setting is a host name only) with the server's certificate trusted.
 */
class OktaConnectorJobsTest {
    private static final String OKTA = OktaConnector.class.getName();
    private static final String TOKEN = "00okta-sample-api-token";
    private static final String[] TRUST_PROPERTIES = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
    private static final String[] savedTrust = new String[TRUST_PROPERTIES.length];
    private static OktaServer okta;
    private static Host host;
    private static ConnectorJobs jobs;

    @BeforeAll
    static void start() throws Exception {
        okta = startOkta(Files.createTempFile("okta-truststore", ".p12"));
        String[] trust = {okta.getTrustStore().toString(), OktaServer.STORE_PASSWORD, "PKCS12"};
        for (int i = 0; i < TRUST_PROPERTIES.length; i++) {
            savedTrust[i] = System.setProperty(TRUST_PROPERTIES[i], trust[i]);
        }
        host = Host.start("jira", 0);
        jobs = new ConnectorJobs(host);
        jobs.license();
    }

    /** Port 443 is the only one the connector reaches; another run on this machine may hold it for a while. */
    private static OktaServer startOkta(Path trustStore) throws IOException, InterruptedException {
        for (long end = System.currentTimeMillis() + 120_000; ; Thread.sleep(1000)) {
            try {
                return new OktaServer(Path.of("stubs/okta-sample.json"), 443, trustStore);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    @AfterAll
    static void stop() throws IOException {
        host.stop();
        okta.close();
        Files.deleteIfExists(okta.getTrustStore());
        for (int i = 0; i < TRUST_PROPERTIES.length; i++) {
            if (savedTrust[i] == null) {
                System.clearProperty(TRUST_PROPERTIES[i]);
            } else {
                System.setProperty(TRUST_PROPERTIES[i], savedTrust[i]);
            }
        }
    }

    private static ObjectNode settings(String token) {
        return JSON.createObjectNode().put("oktaDomain", "localhost").put("apiToken", token);
    }

    @Test
    void c2SyncsRequiredGroupsAndSingleUsers() throws Exception {
        ObjectNode settings = settings(TOKEN).put("pageSize", 1);
        settings.putArray("requiredConnectorGroups").add("Engineering");
        String uid = jobs.connector(OKTA, settings);

        List<EndpointResult> test = jobs.connectionTest(uid);
        assertEquals(List.of("Fetch User", "Fetch Group"), test.stream().map(EndpointResult::getName).toList());
        assertTrue(test.stream().allMatch(EndpointResult::isSuccess), test::toString);

        // Engineering: alice and bob (dave is deprovisioned), one per page
        JsonNode sync = jobs.sync(uid);
        assertEquals("SUCCESS", sync.get("syncStatusResult").asText(), sync::toString);
        assertEquals(2, sync.get("addedCount").asInt(), sync::toString);
        JsonNode bob = jobs.loadUser(uid, "bob@example.com");
        assertTrue(bob.at("/con/GROUPS").toString().contains("Engineering Managers"), bob::toString);
        assertTrue(bob.get("existing").toString().contains("Bob Brown"), bob::toString);

        assertEquals("FOUND", jobs.syncSingle(uid, "alice"));
        assertEquals("PREFILTERED", jobs.syncSingle(uid, "carol@example.com"));
        assertEquals("NOT_FOUND", jobs.syncSingle(uid, "dave@example.com"));
        assertEquals("NOT_FOUND", jobs.syncSingle(uid, "nobody"));
    }

    @Test
    void syncsAllVisibleUsersOverPagesWithTheirStatus() throws Exception {
        String uid = jobs.connector(OKTA, settings(TOKEN).put("pageSize", 2));
        JsonNode sync = jobs.sync(uid);
        assertEquals(4, sync.get("addedCount").asInt(), sync::toString);
        assertTrue(jobs.loadUser(uid, "erin@example.com").get("existing").toString().contains("\"ATTR_ACTIVE\":[\"false\"]"));
        assertTrue(jobs.loadUser(uid, "carol@example.com").get("existing").toString().contains("\"ATTR_ACTIVE\":[\"true\"]"));
    }

    @Test
    void findsRequiredGroupsByTheServerSearch() throws Exception {
        ObjectNode settings = settings(TOKEN).put("useRequiredConnectorGroupsServerFilter", true)
                .put("requiredConnectorGroupsServerFilter", "profile.name sw \"Engineering\"");
        String uid = jobs.connector(OKTA, settings);
        assertEquals(2, jobs.sync(uid).get("addedCount").asInt());

        jobs.configure(uid, JSON.createObjectNode().put("requiredConnectorGroupsServerFilter", "profile.name is \"Sales\""));
        JsonNode bad = jobs.sync(uid);
        assertEquals("FAILED", bad.get("syncStatusResult").asText(), bad::toString);
        assertTrue(bad.get("messages").toString().contains("Invalid search criteria. Invalid search expression"), bad::toString);
    }

    @Test
    void refusesBadSettingsAndReportsTokenAndRateLimitFailures() throws Exception {
        String uid = jobs.connector(OKTA, settings("wrong-token"));
        ObjectNode configuration = (ObjectNode) jobs.rest("GET", "/usersync/connector/" + uid, null).get("configuration");
        configuration.put("oktaDomain", "https://localhost/").put("rateLimitThreshold", -1);
        JsonNode invalid = jobs.rest("PUT", "/usersync/connector/" + uid,
                JSON.createObjectNode().put("configurationJson", JSON.writeValueAsString(configuration)));
        assertFalse(invalid.get("valid").asBoolean());
        assertTrue(invalid.get("validationResult").toString().contains("without 'https://'"), invalid::toString);
        assertTrue(invalid.get("validationResult").toString().contains("rateLimitThreshold"), invalid::toString);

        jobs.configure(uid, settings("wrong-token"));
        List<EndpointResult> test = jobs.connectionTest(uid);
        assertTrue(test.stream().noneMatch(EndpointResult::isSuccess) && test.get(0).getStatus().equals("401"), test::toString);
        ObjectNode sales = JSON.createObjectNode();
        sales.putArray("requiredConnectorGroups").add("Sales");
        jobs.configure(uid, sales);
        assertTrue(jobs.sync(uid).get("messages").toString().contains("check if the API token is valid"));

        // no retries: the first 429 ends the sync
        jobs.configure(uid, settings(TOKEN).put("maxRetries", 0));
        okta.setRateLimit(1, 60);
        try {
            JsonNode limited = jobs.sync(uid);
            assertEquals("FAILED", limited.get("syncStatusResult").asText(), limited::toString);
            assertTrue(limited.get("messages").toString().contains("maximum allowed number of retry attempts"), limited::toString);
        } finally {
            okta.setRateLimit(600, 60);
        }
    }
}
