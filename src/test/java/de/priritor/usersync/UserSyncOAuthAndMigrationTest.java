/*
 * Drives the plug-in end to end through the shared Jira host from UserSyncTestBase: HTTP calls go
 * through call, rest and json, while beans come straight from the host's Spring context. The OAuth
 * test runs a local HttpServer as the token endpoint and records every token request body, so it
 * can check which callbacks reached the endpoint. The migration test writes the legacy rows with
 * ActiveObjects first and only then publishes PluginEnabledEvent to a newly built connector
 * service. The cluster test starts an extra host for each product other than Jira and stops it
 * again.
 */
package de.priritor.usersync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import de.priritor.usersync.api.ConnectorStorageManager;
import de.priritor.usersync.api.SharedHomeProvider;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.impl.AoLegacyConnectorStorageElement;
import de.priritor.usersync.impl.AoSyncStatus;
import de.priritor.usersync.impl.ClusterNodeInformation;
import de.priritor.usersync.impl.ConnectorServiceImpl;
import de.priritor.usersync.impl.legacy.LegacyAoConnectorConfiguration;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.DBParam;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandinPluginAccessor;
import standin.StandinPluginLicenseManager;

/**
 * User Sync's OAuth pages with a connector of the test's own, the old UI redirect, the migration of legacy
 * connectors when the plug-in is enabled, on the Jira stand-in; the cluster information of each product.
 */
class UserSyncOAuthAndMigrationTest extends UserSyncTestBase {

    /**
     * Prefix of the plug-in's servlet paths; the OAuth authorize and reset endpoints and the old
     * admin page sit below it, while REST calls use the base class's REST prefix instead.
     */
    private static final String SERVLETS = "/plugins/servlet/de.priritor.usersync";

    @Test
    void authorizesAConnectorResetsItsTokensAndRedirectsTheOldUi() throws Exception {
        StringBuilder tokenRequest = new StringBuilder();
        // Port 0 lets the OS pick a free port; the real port is read back through getAddress when
        // the token URL is built.
        HttpServer idp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        idp.createContext("/token", exchange -> {
            // Appends the form body of every token request; an empty builder later shows that the
            // anonymous callback caused no token exchange.
            tokenRequest.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Fixed token answer with an access token, a refresh token and a lifetime of 3600 s
            // (one hour).
            byte[] body = "{\"access_token\": \"access-1\", \"refresh_token\": \"refresh-1\", \"expires_in\": 3600}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The declared length is the byte count of the UTF-8 body, which is what the client
            // reads.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        idp.start();
        // The finally block stops the server even when an assertion fails, so it does not outlive
        // the test.
        try {
            // Builds the connector factory with autowiring in the host's context; this runs before
            // a connector of OAuthTestConnector's class is created below.
            host.getContext().getAutowireCapableBeanFactory().createBean(OAuthTestConnector.Factory.class);
            // Client credentials plus a token URL pointing at the local server; the returned
            // uniqueId is also what the OAuth state carries.
            String uid = connector(OAuthTestConnector.class.getName(), JSON.createObjectNode().put("clientId", "client-1")
                    .put("clientSecret", "secret-1").put("tokenUrl", "http://127.0.0.1:" + idp.getAddress().getPort() + "/token"))
                    .get("uniqueId").asText();
            JsonNode before = json("GET", "/usersync/connector/" + uid, null);
            assertTrue(before.get("authorizationRequired").asBoolean());
            // The state parameter of the authorization URL holds the connector's uid, which the
            // callback later sends back.
            assertTrue(before.get("authorizationCodeUrl").asText().contains("state=" + uid), before::toString);

            // false sends no Authorization header, so this anonymous callback must be refused with
            // 403.
            assertEquals(403, call("GET", SERVLETS + "/oauth2/authorize?state=" + uid + "&code=code-0", null, false, null).status());
            assertTrue(tokenRequest.isEmpty(), tokenRequest::toString); // only an admin's callback gets a token
            Answer callback = call("GET", SERVLETS + "/oauth2/authorize?state=" + uid + "&code=code-1", null, true, null);
            assertEquals(200, callback.status(), callback::body);
            assertTrue(tokenRequest.toString().contains("code=code-1"), tokenRequest::toString);
            // The redirect URI in the token request must be the host's base URL plus the authorize
            // path, form-encoded.
            assertTrue(tokenRequest.toString().contains(URLEncoder.encode(host.getBaseUrl() + SERVLETS + "/oauth2/authorize", StandardCharsets.UTF_8)));
            assertFalse(json("GET", "/usersync/connector/" + uid, null).get("authorizationRequired").asBoolean());
            // A callback without a state parameter is rejected with 400 even though it carries a
            // code.
            assertEquals(400, call("GET", SERVLETS + "/oauth2/authorize?code=code-1", null, false, null).status());

            // Only checks that an anonymous reset does not succeed, leaving the exact error status
            // open.
            assertNotEquals(200, call("GET", SERVLETS + "/oauth2/reset?connectorId=" + uid, null, false, null).status());
            Answer reset = call("GET", SERVLETS + "/oauth2/reset?connectorId=" + uid, null, true, null);
            assertEquals(200, reset.status(), reset::body);
            // After the admin's reset the connector asks for authorization again.
            assertTrue(json("GET", "/usersync/connector/" + uid, null).get("authorizationRequired").asBoolean());
        } finally {
            // stop(0) shuts the server down at once, without waiting for open exchanges.
            idp.stop(0);
        }
        // Runs after the server is stopped, as the redirect needs no token endpoint; the client
        // never follows redirects, so the 302 and its Location header stay visible.
        Answer redirect = call("GET", SERVLETS + "/admin", null, true, null);
        assertEquals(302, redirect.status());
        assertTrue(redirect.response().headers().firstValue("Location").orElse("").endsWith("/plugins/servlet/samlsso/usersync"));
    }

    @Test
    void migratesLegacyConnectorsWhenThePluginIsEnabled() throws Exception {
        long directory = directory("Legacy directory");
        // Legacy configuration as one JSON string: a Quartz cron firing daily at 02:00:00 and a
        // single mapping of Unique_ID onto itself.
        String json = JSON.createObjectNode().put("name", "Legacy").put("directoryId", directory).put("emailDomain", "legacy.example")
                .put("scheduled", true).put("cronExpression", "0 0 2 * * ?").set("userAttributeMapping", JSON.readTree(
                        "[{\"connectorFieldExpression\": \"Unique_ID\", \"userAttribute\": \"Unique_ID\"}]")).toString();
        ActiveObjects ao = host.getContext().getBean(ActiveObjects.class);
        // All three legacy rows are written in one transaction; the legacy configuration's integer
        // id is returned to look up the migrated connector.
        int legacyId = ao.executeInTransaction(() -> {
            LegacyAoConnectorConfiguration legacy = ao.create(LegacyAoConnectorConfiguration.class, new DBParam("NAME", "Legacy"),
                    new DBParam("CLASS_NAME", TEST_CONNECTOR), new DBParam("CONFIGURATION_STRING", json), new DBParam("LAST_UPDATED", 1L));
            // A finished sync status tied to the legacy id; after migration it must show up in the
            // new connector's history.
            ao.create(AoSyncStatus.class, new DBParam("CONNECTOR_ID", legacy.getId()), new DBParam("STATUS", "DONE"),
                    new DBParam("RESULT", "SUCCESS"), new DBParam("CREATED_TIME", 1L), new DBParam("LAST_MODIFIED_TIME", 2L));
            // One legacy storage entry, expected afterwards as the pair token → legacy-token under
            // the new uid.
            ao.create(AoLegacyConnectorStorageElement.class, new DBParam("CONNECTOR_ID", legacy.getId()), new DBParam("KEY", "token"),
                    new DBParam("VALUE", "legacy-token"));
            return legacy.getId();
        });

        // the plug-in is enabled again: a new connector service gets the host's PluginEnabledEvent
        host.getContext().getAutowireCapableBeanFactory().createBean(ConnectorServiceImpl.class);
        // The plugin is looked up by the licence manager's PLUGIN_KEY, so the event names the User
        // Sync plug-in.
        host.getContext().getBean(EventPublisher.class).publish(new PluginEnabledEvent(
                host.getContext().getBean(StandinPluginAccessor.class).getPlugin(StandinPluginLicenseManager.PLUGIN_KEY)));

        // Maps the legacy integer id to the new uid; null here would mean no connector was
        // migrated.
        String uid = host.getContext().getBean(UserSyncService.class).getConnectorUIDforLegacyId(legacyId);
        assertNotNull(uid);
        JsonNode migrated = json("GET", "/usersync/connector/" + uid, null);
        assertEquals("Legacy", migrated.get("configuration").get("name").asText());
        assertTrue(migrated.get("valid").asBoolean(), migrated::toString);
        // A total of 1 is the one legacy sync status written above.
        assertEquals(1, json("GET", "/usersync/connector/" + uid + "/syncstatus", null).get("total").asInt());
        assertEquals(Map.of("token", "legacy-token"), host.getContext().getBean(ConnectorStorageManager.class).getAll(uid));
        // The job id is a fixed prefix plus the uid; finding the job shows the legacy scheduled
        // flag and cron were carried over.
        assertNotNull(host.getContext().getBean(SchedulerService.class).getJobDetails(JobId.of("de.priritor.usersync.UserSyncJobId_" + uid)));
    }

    @Test
    void tellsTheClusterNodeAndTheSharedHomePerProduct() throws Exception {
        for (String product : List.of("jira", "confluence", "bamboo")) {
            // Jira reuses the class's shared host; the other products get a fresh host on a free
            // port, stopped in finally.
            Host productHost = product.equals("jira") ? host : Host.start(product, 0);
            try {
                ClusterNodeInformation node = productHost.getContext().getBean(ClusterNodeInformation.class);
                // The product's enum name is the upper-cased product string, e.g. jira → JIRA.
                assertEquals(product.toUpperCase(), node.getProduct().name());
                // A single-node host lists only its own node id.
                assertEquals(Set.of(node.getNodeId()), node.getAllNodeIds());
                String[] homes = productHost.getContext().getBeanNamesForType(SharedHomeProvider.class);
                assertEquals(product.equals("bamboo") ? 0 : 1, homes.length); // Bamboo tells no shared home
                // getBean is only reached when a provider bean exists, so Bamboo's missing
                // provider causes no lookup failure.
                assertTrue(homes.length == 0 || productHost.getContext().getBean(SharedHomeProvider.class).getSharedHome().isDirectory());
            } finally {
                if (productHost != host) {
                    productHost.stop();
                }
            }
        }
    }
}
