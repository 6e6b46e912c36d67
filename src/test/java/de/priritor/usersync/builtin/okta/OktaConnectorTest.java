/*
 * Integration tests for OktaConnector against an OktaServer on port 443 loaded with
 * stubs/okta-sample.json. start() launches the server, retrying while the port is taken, and
 * points the JVM's javax.net.ssl trust-store properties at the store the server writes, saving
 * each previous value. stop() closes the server, deletes that store, and puts every property back
 * or clears it. The tests cover a group-filtered sync, paging, the server-side group search,
 * validation of settings, a wrong token and a rate limit, which the last test lifts again in
 * finally.
 */
package de.priritor.usersync.builtin.okta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.usersync.UserSyncTestBase;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity.EndpointResult;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.servers.OktaServer;

/**
 * The Okta connector on the Jira stand-in against the Okta replacement server with {@code stubs/okta-sample.json},
 * over HTTPS on port 443 (the Okta domain setting is a host name only) with the server's certificate trusted.
 */
class OktaConnectorTest extends UserSyncTestBase {
    private static final String OKTA = OktaConnector.class.getName();
    private static final String TOKEN = "00okta-sample-api-token";
    /**
     * The three system properties the tests override; savedTrust keeps their earlier values at the
     * same index.
     */
    private static final String[] TRUST_PROPERTIES = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
    private static final String[] savedTrust = new String[TRUST_PROPERTIES.length];
    private static OktaServer okta;

    @BeforeAll
    static void start() throws Exception {
        okta = startOkta(Files.createTempFile("okta-truststore", ".p12"));
        // Values matched to TRUST_PROPERTIES index by index.
        String[] trust = {okta.getTrustStore().toString(), OktaServer.STORE_PASSWORD, "PKCS12"};
        for (int i = 0; i < TRUST_PROPERTIES.length; i++) {
            // System.setProperty returns the previous value or null, and stop() uses that to
            // choose between restoring and clearing.
            savedTrust[i] = System.setProperty(TRUST_PROPERTIES[i], trust[i]);
        }
        license(true);
    }

    /** Port 443 is the only one the connector reaches; another run on this machine may hold it for a while. */
    private static OktaServer startOkta(Path trustStore) throws IOException, InterruptedException {
        // The loop ends only by returning the server or by rethrowing the BindException once
        // 120_000 ms, two minutes, have passed; each failed attempt is followed by a one-second
        // sleep, so about 120 attempts at most.
        for (long end = System.currentTimeMillis() + 120_000; ; Thread.sleep(1000)) {
            try {
                return new OktaServer(Path.of("stubs/okta-sample.json"), 443, trustStore);
            } catch (BindException e) {
                // The deadline is checked only after a failed bind, so at least one attempt is
                // always made.
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    @AfterAll
    static void stop() throws IOException {
        okta.close();
        // The truststore file made by createTempFile in start() is removed here.
        Files.deleteIfExists(okta.getTrustStore());
        for (int i = 0; i < TRUST_PROPERTIES.length; i++) {
            // null means the property was unset before start(), so it is cleared rather than set.
            if (savedTrust[i] == null) {
                System.clearProperty(TRUST_PROPERTIES[i]);
            } else {
                System.setProperty(TRUST_PROPERTIES[i], savedTrust[i]);
            }
        }
    }

    private static ObjectNode settings(String token) {
        // oktaDomain is a bare host name; the validation test below shows a scheme with a trailing
        // slash is refused.
        return JSON.createObjectNode().put("oktaDomain", "localhost").put("apiToken", token);
    }

    @Test
    void syncsRequiredGroupsAndSingleUsers() throws Exception {
        // pageSize 1 puts each user in a page of its own.
        ObjectNode settings = settings(TOKEN).put("pageSize", 1);
        settings.putArray("requiredConnectorGroups").add("Engineering");
        String uid = connectorInNewDirectory(OKTA, settings);

        List<EndpointResult> test = connectionTest(uid);
        assertEquals(List.of("Fetch User", "Fetch Group"), test.stream().map(EndpointResult::getName).toList());
        assertTrue(test.stream().allMatch(EndpointResult::isSuccess), test::toString);

        // Engineering: alice and bob (dave is deprovisioned), one per page
        JsonNode sync = syncAndWait(uid, false);
        assertEquals("SUCCESS", sync.get("syncStatusResult").asText(), sync::toString);
        assertEquals(2, sync.get("addedCount").asInt(), sync::toString);
        JsonNode bob = loadUser(uid, "bob@example.com");
        // A group beyond the required one is still recorded in GROUPS.
        assertTrue(bob.at("/con/GROUPS").toString().contains("Engineering Managers"), bob::toString);
        assertTrue(bob.get("existing").toString().contains("Bob Brown"), bob::toString);

        assertEquals("FOUND", syncSingle(uid, "alice").get("status").asText());
        // carol is active but outside Engineering, so the filter stops her.
        assertEquals("PREFILTERED", syncSingle(uid, "carol@example.com").get("status").asText());
        // dave, deprovisioned, comes back NOT_FOUND rather than PREFILTERED.
        assertEquals("NOT_FOUND", syncSingle(uid, "dave@example.com").get("status").asText());
        assertEquals("NOT_FOUND", syncSingle(uid, "nobody").get("status").asText());
    }

    @Test
    void syncsAllVisibleUsersOverPagesWithTheirStatus() throws Exception {
        String uid = connectorInNewDirectory(OKTA, settings(TOKEN).put("pageSize", 2));
        JsonNode sync = syncAndWait(uid, false);
        // Four users over pages of two; erin is added although inactive.
        assertEquals(4, sync.get("addedCount").asInt(), sync::toString);
        assertTrue(loadUser(uid, "erin@example.com").get("existing").toString().contains("\"ATTR_ACTIVE\":[\"false\"]"));
        assertTrue(loadUser(uid, "carol@example.com").get("existing").toString().contains("\"ATTR_ACTIVE\":[\"true\"]"));
    }

    @Test
    void findsRequiredGroupsByTheServerSearch() throws Exception {
        // With the server filter on, groups are chosen by the search expression instead of by
        // name; sw matches names starting with Engineering.
        ObjectNode settings = settings(TOKEN).put("useRequiredConnectorGroupsServerFilter", true)
                .put("requiredConnectorGroupsServerFilter", "profile.name sw \"Engineering\"");
        String uid = connectorInNewDirectory(OKTA, settings);
        assertEquals(2, syncAndWait(uid, false).get("addedCount").asInt());

        // An expression the server does not accept fails the whole sync with the server's own
        // error text.
        configure(uid, JSON.createObjectNode().put("requiredConnectorGroupsServerFilter", "profile.name is \"Sales\""));
        JsonNode bad = syncAndWait(uid, false);
        assertEquals("FAILED", bad.get("syncStatusResult").asText(), bad::toString);
        assertTrue(bad.get("messages").toString().contains("Invalid search criteria. Invalid search expression"), bad::toString);
    }

    @Test
    void refusesBadSettingsAndReportsTokenAndRateLimitFailures() throws Exception {
        String uid = connectorInNewDirectory(OKTA, settings("wrong-token"));
        ObjectNode configuration = (ObjectNode) json("GET", "/usersync/connector/" + uid, null).get("configuration");
        // A domain with a scheme and a negative rateLimitThreshold are refused in one save.
        configuration.put("oktaDomain", "https://localhost/").put("rateLimitThreshold", -1);
        JsonNode invalid = json("PUT", "/usersync/connector/" + uid,
                JSON.createObjectNode().put("configurationJson", JSON.writeValueAsString(configuration)));
        assertFalse(invalid.get("valid").asBoolean());
        assertTrue(invalid.get("validationResult").toString().contains("without 'https://'"), invalid::toString);
        assertTrue(invalid.get("validationResult").toString().contains("rateLimitThreshold"), invalid::toString);

        configure(uid, settings("wrong-token"));
        List<EndpointResult> test = connectionTest(uid);
        // With a wrong token no check succeeds, and the first reports 401.
        assertTrue(test.stream().noneMatch(EndpointResult::isSuccess) && test.get(0).getStatus().equals("401"), test::toString);
        ObjectNode sales = JSON.createObjectNode();
        sales.putArray("requiredConnectorGroups").add("Sales");
        // With a required group set, the failed sync's messages point at the API token.
        configure(uid, sales);
        assertTrue(syncAndWait(uid, false).get("messages").toString().contains("check if the API token is valid"));

        // no retries: the first 429 ends the sync
        configure(uid, settings(TOKEN).put("maxRetries", 0));
        // A tight limit on the server makes the sync get a 429 soon.
        okta.setRateLimit(1, 60);
        try {
            JsonNode limited = syncAndWait(uid, false);
            assertEquals("FAILED", limited.get("syncStatusResult").asText(), limited::toString);
            assertTrue(limited.get("messages").toString().contains("maximum allowed number of retry attempts"), limited::toString);
        } finally {
            // The normal limit is put back in finally so later tests are not throttled.
            okta.setRateLimit(600, 60);
        }
    }
}
