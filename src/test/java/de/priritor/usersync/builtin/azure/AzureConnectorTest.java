/*
 * Runs the Entra ID connector against a local Graph server loaded with sample JSON. The server
 * starts once for the class and stops after all tests. `settings` points the token and Graph
 * endpoints at that server. Each test creates a connector in a new directory and then uses
 * UserSyncTestBase helpers to run connection tests, syncs and single-user syncs and to read the
 * synced users. One test covers the default client-secret flow with group filters. One covers the
 * authorization-code flow. One covers failures from a wrong secret and from an unsupported server
 * filter.
 */
package de.priritor.usersync.builtin.azure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.usersync.UserSyncTestBase;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.servers.MicrosoftGraphServer;

/**
 * The Entra ID connector on the Jira stand-in against the Microsoft Graph replacement server with the sample
 * data of {@code stubs/graph-sample.json}.
 */
class AzureConnectorTest extends UserSyncTestBase {
    /**
     * The connector's class name serves as the type passed to the create helpers.
     */
    private static final String AZURE = AzureConnector.class.getName();
    private static MicrosoftGraphServer graph;

    @BeforeAll
    static void start() throws Exception {
        // The server is given 0 for its port, and the tests take its address only from getBaseUrl.
        graph = new MicrosoftGraphServer(JSON.readTree(Path.of("stubs/graph-sample.json").toFile()), 0);
        // Syncs are refused without a licence, so one is switched on for the class.
        license(true);
    }

    @AfterAll
    static void stop() {
        graph.stop();
    }

    /**
     * The tenant "contoso" reappears in the authorize URL path; the secret is a parameter so one
     * test can pass a wrong one.
     */
    private static ObjectNode settings(String secret) {
        return JSON.createObjectNode().put("directoryTenantId", "contoso").put("clientId", "graph-client").put("clientSecret", secret)
                .put("azureEndpoint", graph.getBaseUrl()).put("graphEndpoint", graph.getBaseUrl());
    }

    @Test
    void syncsRequiredGroupsWithManagerAndPhotoAndSingleUsers() throws Exception {
        // These flags make the sync fetch managers, photos, group memberships and the groups'
        // on-premises SAM account names.
        ObjectNode settings = settings("graph-secret").put("fetchManager", true).put("fetchProfilePicture", true)
                .put("fetchGroupMemberships", true).put("addGroupOnPremisesSamAccountNameToUser", true);
        // Only members of Engineering are synced, which later makes bob PREFILTERED.
        settings.putArray("requiredConnectorGroups").add("Engineering");
        // The configuration page must offer the graphEndpoint field that `settings` fills in.
        assertTrue(host.getContext().getBean(AzureConnectorFactory.class).createConfigurationPage().contains("\"graphEndpoint\""));
        String uid = connectorInNewDirectory(AZURE, settings);

        // The endpoint names are compared in order, and every endpoint must succeed with the right
        // secret.
        List<ConnectionTestResultEntity.EndpointResult> test = connectionTest(uid);
        assertEquals(List.of("Fetch Access Token", "Fetch Groups", "Fetch Users", "Fetch Profile Picture"),
                test.stream().map(ConnectionTestResultEntity.EndpointResult::getName).toList());
        assertTrue(test.stream().allMatch(ConnectionTestResultEntity.EndpointResult::isSuccess));

        // Engineering holds alice and, through Platform, dave (transitive); the pages are two long
        JsonNode sync = syncAndWait(uid, false);
        assertEquals("SUCCESS", sync.get("syncStatusResult").asText(), sync::toString);
        // Two users are added, alice directly and dave through Platform.
        assertEquals(2, sync.get("addedCount").asInt(), sync::toString);
        JsonNode alice = loadUser(uid, "alice@contoso.example");
        // The manager is stored under /con/manager as the manager's own user, here carol.
        assertEquals("carol@contoso.example", alice.at("/con/manager/userPrincipalName").asText());
        // The photo's value is compared as a whole with the sample data.
        assertEquals("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=",
                alice.at("/con/photo/value").asText());
        assertTrue(alice.at("/con/photo/etag").asText().startsWith("96x96-W/"), alice::toString);
        // The groups and their SAM account names sit in separate connector attributes, one entry
        // each for Engineering.
        assertEquals("[\"Engineering\"]", alice.at("/con/GROUPS").toString());
        assertEquals("[\"eng\"]", alice.at("/con/GROUP_ON_PREMISES_SAM_ACCOUNT_NAMES").toString());
        assertTrue(alice.get("existing").toString().contains("alice@contoso.example"), alice::toString);
        assertTrue(loadUser(uid, "dave@contoso.example").get("existing").toString().contains("Dave Dormant"));

        // A lookup by object id is FOUND. bob exists but is outside Engineering, so he is
        // PREFILTERED. An unknown address is NOT_FOUND.
        assertEquals("FOUND", syncSingle(uid, "11111111-1111-1111-1111-111111111111").get("status").asText());
        assertEquals("PREFILTERED", syncSingle(uid, "bob@contoso.example").get("status").asText());
        assertEquals("NOT_FOUND", syncSingle(uid, "nobody@contoso.example").get("status").asText());

        // a server filter picks the groups on the server: Sales, a Microsoft 365 group, holds bob
        ObjectNode serverFilter = JSON.createObjectNode().put("useRequiredConnectorGroupsServerFilter", true)
                .put("requiredConnectorGroupsServerFilter", "startswith(displayName,'Sal')").put("fetchOffice365GroupsNonSecurityEnabled", true);
        // The empty array clears Engineering, so only the server filter selects groups.
        serverFilter.putArray("requiredConnectorGroups");
        configure(uid, serverFilter);
        // After the change the outcomes swap: bob is FOUND through Sales and alice is PREFILTERED.
        assertEquals("FOUND", syncSingle(uid, "bob@contoso.example").get("status").asText());
        assertEquals("PREFILTERED", syncSingle(uid, "alice@contoso.example").get("status").asText());
        JsonNode filtered = syncAndWait(uid, false);
        assertEquals("SUCCESS", filtered.get("syncStatusResult").asText(), filtered::toString);
        assertTrue(loadUser(uid, "bob@contoso.example").get("existing").toString().contains("Bob Brown"));
    }

    @Test
    void authorizesByCodeAndSyncsAllUsers() throws Exception {
        // With AUTHORIZATION_CODE the connector cannot sync until a user has granted consent.
        String uid = connectorInNewDirectory(AZURE, settings("graph-secret").put("grantType", "AUTHORIZATION_CODE"));
        JsonNode connector = json("GET", "/usersync/connector/" + uid, null);
        assertTrue(connector.get("authorizationRequired").asBoolean());
        String authorize = connector.get("authorizationCodeUrl").asText();
        // The authorize URL must use the tenant path and ask for offline_access.
        assertTrue(authorize.startsWith(graph.getBaseUrl() + "/contoso/oauth2/v2.0/authorize?"), authorize);
        assertTrue(authorize.contains("offline_access"), authorize);

        // The consent answer redirects to the plugin's callback carrying a code; the test reads
        // its Location and calls it itself.
        Answer consent = call("GET", authorize, null, false, null);
        String callback = consent.response().headers().firstValue("Location").orElseThrow();
        assertTrue(callback.startsWith(host.getBaseUrl() + "/plugins/servlet/de.priritor.usersync/oauth2/authorize?code="), callback);
        assertEquals(200, call("GET", callback, null, true, null).status());
        // After the callback, authorization is no longer required.
        assertFalse(json("GET", "/usersync/connector/" + uid, null).get("authorizationRequired").asBoolean());

        JsonNode sync = syncAndWait(uid, false);
        assertEquals("SUCCESS", sync.get("syncStatusResult").asText(), sync::toString);
        // With no required groups, all four sample users are added.
        assertEquals(4, sync.get("addedCount").asInt(), sync::toString);
        assertEquals("[]", loadUser(uid, "bob@contoso.example").at("/con/GROUPS").toString(),
                "Sales is a Microsoft 365 group without security, which is not fetched by default");
    }

    @Test
    void failsOnBadCredentialsAndUnsupportedFilters() throws Exception {
        String wrong = connectorInNewDirectory(AZURE, settings("wrong-secret"));
        // The first entry is the token fetch, which the wrong secret fails with status 401.
        ConnectionTestResultEntity.EndpointResult token = connectionTest(wrong).get(0);
        assertFalse(token.isSuccess());
        assertEquals("401", token.getStatus());
        // The failed token also fails a full sync, and the message names the invalid token.
        JsonNode failed = syncAndWait(wrong, false);
        assertEquals("FAILED", failed.get("syncStatusResult").asText());
        assertTrue(failed.get("messages").toString().contains("access token is invalid"), failed::toString);

        // The server does not support the "has" operator, so the required-groups check fails and
        // so does the sync.
        ObjectNode filter = settings("graph-secret").put("useRequiredConnectorGroupsServerFilter", true)
                .put("requiredConnectorGroupsServerFilter", "displayName has 'Eng'");
        JsonNode unsupported = syncAndWait(connectorInNewDirectory(AZURE, filter), false);
        assertEquals("FAILED", unsupported.get("syncStatusResult").asText());
        assertTrue(unsupported.get("messages").toString().contains("Checking required groups failed"), unsupported::toString);
    }
}
