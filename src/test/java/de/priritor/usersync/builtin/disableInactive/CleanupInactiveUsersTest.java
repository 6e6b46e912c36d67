/*
 * Integration tests for the connector that cleans up inactive users. `directoryWith` fills a
 * directory through an Excel import, setting each user's lastAuthenticated relative to the current
 * time. `cleanup` then configures a cleanup connector for that directory. Each test syncs,
 * sometimes first as a simulation, and compares the names of the active users through `active`.
 * Other tests log a user in through a local SAML IdP first, or let a Groovy connector's sync drop
 * users so that a timestamp or Groovy decider picks them.
 */
package de.priritor.usersync.builtin.disableInactive;

import static de.priritor.usersync.builtin.excel.ExcelImports.importUsers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import com.priritor.atlasplugins.samlsso.login.SamlLoginTest;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.usersync.UserSyncTestBase;
import de.priritor.usersync.builtin.groovyconnector.GroovyConnector;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.servers.SamlIdpServer;

/**
 * Cleanup of inactive users over HTTP on the Jira stand-in: by the last login (the Crowd attribute
 * {@code lastAuthenticated}, imported from Excel, or Jira's record of an SSO login), whitelist and groups to disable,
 * each cleanup behaviour, and the timestamp and Groovy cleanup deciders after a connector's sync.
 */
class CleanupInactiveUsersTest extends UserSyncTestBase {

    /**
     * The connector's class name serves as the type passed to create.
     */
    private static final String CLEANUP = DisableInactiveUsersConnector.class.getName();

    @BeforeAll
    static void licensed() {
        // Syncs are refused without a licence. The one test that switches it off switches it back
        // on.
        license(true);
    }

    /** A directory with users imported from Excel, each "name group days-since-last-login" ("-": never logged in). */
    private static long directoryWith(String name, String... users) throws Exception {
        // The directory starts empty; the import below is its only source of users.
        long directory = directory(name);
        // One extra row holds the headers.
        String[][] rows = new String[users.length + 1][];
        rows[0] = new String[] {"ATTR_NAME", "ATTR_FULLNAME", "ATTR_EMAIL", "ATTR_GROUPS", "lastAuthenticated"};
        for (int i = 0; i < users.length; i++) {
            String[] user = users[i].split(" ");
            // The third word gives days back from now: "60" becomes now minus 60 × 86,400,000 ms.
            // "-" leaves the cell empty, so that user has no last login.
            String login = user[2].equals("-") ? "" : String.valueOf(System.currentTimeMillis() - Long.parseLong(user[2]) * 86_400_000L);
            // The name doubles as full name and email prefix, and each user gets exactly one
            // group.
            rows[i + 1] = new String[] {user[0], user[0], user[0] + "@cleanup.example", user[1], login};
        }
        // A failed import stops the test here rather than in a later, less clear assertion.
        assertEquals("SUCCESS", importUsers(directory, rows).get("syncStatusResult").asText());
        return directory;
    }

    private static String cleanup(long directory, ObjectNode changes) throws Exception {
        // The directory id is added to the caller's settings before they are validated and stored.
        return valid(create(CLEANUP), changes.put("directoryId", directory));
    }

    private static Set<String> active(Map<String, AtlasUser> users) {
        // Only names are compared, so the assertions ignore attribute changes such as removed
        // groups.
        return users.values().stream().filter(AtlasUser::isActive).map(AtlasUser::getName).collect(Collectors.toSet());
    }

    @Test
    void cleansUpByLastLoginWhitelistAndGroupsToDisable() throws Exception {
        // old and vip have been idle for 60 days, recent and leaver for 1, and never has no login.
        long directory = directoryWith("Cleanup directory", "old staff 60", "recent staff 1", "never staff -", "vip vip-members 60", "leaver leavers 1");
        // A plain number acts as days here: 60 days idle is cleaned up and 1 day is not.
        ObjectNode changes = JSON.createObjectNode().put("maxDurationSinceLastLogin", "30").put("cleanupBehaviour", "DISABLE");
        changes.putArray("groupWhitelist").add("vip-.*");
        changes.putArray("groupsToDisable").add("leavers");
        String uid = cleanup(directory, changes);

        // The true flag runs a simulation, after which all five users are still active.
        assertEquals("SUCCESS", syncAndWait(uid, true).get("syncStatusResult").asText());
        assertEquals(5, active(users(directory)).size(), "a simulation changes nobody");
        JsonNode status = syncAndWait(uid, false);
        assertEquals("SUCCESS", status.get("syncStatusResult").asText(), status::toString);
        // old is disabled for age and leaver for being in "leavers" despite a recent login. vip is
        // kept by the whitelist despite 60 days. never is kept for lacking a timestamp.
        assertEquals(Set.of("recent", "never", "vip"), active(users(directory)));

        // With disableUsersWithoutTimestamp set, never is disabled as well.
        storeConfiguration(uid, JSON.createObjectNode().put("disableUsersWithoutTimestamp", true));
        syncAndWait(uid, false);
        assertEquals(Set.of("recent", "vip"), active(users(directory)));

        // Without a licence the sync fails; the licence is restored right away for the following
        // tests.
        license(false);
        assertEquals("FAILED", syncAndWait(uid, false).get("syncStatusResult").asText());
        license(true);
    }

    @Test
    void keepsAUserWhoLoggedInBySsoOnJira() throws Exception {
        // Neither user has a login in the imported data.
        long directory = directoryWith("Cleanup SSO", "sso-ann staff -", "sso-bob staff -");
        // The IdP knows only sso-ann, so only she can log in.
        SamlIdpServer idp = new SamlIdpServer(JSON.readTree("{\"users\": [{\"name\": \"sso-ann\", \"nameId\": \"sso-ann\"}]}"), 0);
        try {
            // The SAML settings tie the IdP's entity id, redirect URL and certificate to the
            // plugin's configuration.
            ObjectNode saml = JSON.createObjectNode().put("protocolType", "SAML").put("id", 1).put("weight", 1).put("name", "IdP")
                    .put("idpId", idp.getEntityId()).put("redirectBindingURL", idp.getBaseUrl() + "/sso").put("selectedLoginBinding", "REDIRECT");
            saml.putArray("certificates").add(idp.getCertificatePem());
            ObjectNode config = JSON.createObjectNode().put("version", 15).put("entityId", "urn:cleanup");
            config.putArray("idpConfigurations").add(saml);
            // The configuration is stored with PUT, and a 204 is expected.
            rest("PUT", "/config", config, 204);
            // SSO of sso-ann: the AuthnRequest to the IdP, whose Response goes to the ACS
            SamlLoginTest.Browser browser = new SamlLoginTest.Browser();
            browser.go(host.getBaseUrl() + "/plugins/servlet/samlsso");
            // Landing on the base URL shows the login went through. Afterwards Jira has its own
            // record of sso-ann's login.
            assertEquals(host.getBaseUrl() + "/", browser.url, "the ACS logs the user in and sends them on");
        } finally {
            idp.stop();
        }
        // Users without a timestamp are disabled, so sso-bob goes. sso-ann stays only because of
        // her SSO login.
        String uid = cleanup(directory, JSON.createObjectNode().put("maxDurationSinceLastLogin", "30").put("cleanupBehaviour", "DISABLE")
                .put("disableUsersWithoutTimestamp", true));
        assertEquals("SUCCESS", syncAndWait(uid, false).get("syncStatusResult").asText());
        assertEquals(Set.of("sso-ann"), active(users(directory)));
    }

    @Test
    void appliesEachCleanupBehaviour() throws Exception {
        // Each behaviour gets its own directory and connector.
        for (String behaviour : new String[] {"DISABLE", "DELETE", "ANONYMIZE_REVERSIBLE", "NONE"}) {
            // names of their own: a user named as one in another directory would be copied from there
            String gone = "gone-" + behaviour.toLowerCase();
            String stays = "stays-" + behaviour.toLowerCase();
            // gone has been idle for 2 days and stays for 0.
            long directory = directoryWith("Cleanup " + behaviour, gone + " staff 2", stays + " staff 0");
            // seconds: older than an hour
            String uid = cleanup(directory, JSON.createObjectNode().put("maxDurationSinceLastLogin", "3600S").put("cleanupBehaviour", behaviour)
                    .put("removeAllGroupAssignmentsOnCleanup", behaviour.equals("NONE")));
            // removeAllGroupAssignmentsOnCleanup is set only for NONE, so NONE still has a visible
            // effect.
            assertEquals("SUCCESS", syncAndWait(uid, false).get("syncStatusResult").asText());
            Map<String, AtlasUser> users = users(directory);
            assertTrue(users.get(stays).isActive(), behaviour);
            switch (behaviour) {
                case "DISABLE" -> assertFalse(users.get(gone).isActive());
                // DELETE removes the user entirely, leaving stays as the only key.
                case "DELETE" -> assertEquals(Set.of(stays), users.keySet());
                case "ANONYMIZE_REVERSIBLE" -> {
                    // Anonymisation renames the user, so it is found as the one user not named
                    // stays.
                    AtlasUser anonymised = users.values().stream().filter(user -> !user.getName().equals(stays)).findFirst().orElseThrow();
                    assertTrue(anonymised.getName().startsWith("user-"), anonymised::toString);
                    assertTrue(anonymised.get("ATTR_EMAIL").orElseThrow().endsWith("@anon.user"));
                    assertFalse(anonymised.isActive());
                }
                // NONE reaches this branch. The user stays active and loses all groups.
                default -> {
                    assertTrue(users.get(gone).isActive(), "NONE leaves the user active");
                    assertEquals(Set.of(), users.get(gone).getAttributeValues("ATTR_GROUPS"), "but removes the groups");
                }
            }
        }
    }

    @Test
    void validatesItsSettings() throws Exception {
        // A fresh connector is changed without going through valid.
        String uid = create(CLEANUP);
        // "a month" is not a duration the connector can parse, so the configuration is invalid.
        assertFalse(storeConfiguration(uid, JSON.createObjectNode().put("maxDurationSinceLastLogin", "a month")).get("valid").asBoolean());
        // With disabling by last login turned off, the settings have no effect, and the validation
        // says so.
        JsonNode idle = storeConfiguration(uid, JSON.createObjectNode().put("maxDurationSinceLastLogin", "30").put("disableByLastLoginEnabled", false));
        assertTrue(idle.get("validationResult").toString().contains("no effect"), idle::toString);
        // Choosing DELETE brings a warning that users will be permanently deleted.
        JsonNode delete = storeConfiguration(uid, JSON.createObjectNode().put("disableByLastLoginEnabled", true).put("cleanupBehaviour", "DELETE"));
        assertTrue(delete.get("validationResult").toString().contains("permanently deleted"), delete::toString);
    }

    /** A Groovy connector script that syncs the users named. */
    private static String syncing(String... names) {
        // syncing("t-ann", "t-bob") gives one sync method with two w.accept calls joined by "; ".
        return "class Some extends GroovyConnectorCode { void sync(SyncWrapper w) { "
                + Arrays.stream(names).map(n -> "w.accept([id: '" + n + "', username: '" + n + "', email: '" + n + "@cleanup.example'])")
                        .collect(Collectors.joining("; ")) + " } }";
    }

    @Test
    void cleansUpUsersASyncNoLongerFindsByTimestampOrGroovyDecider() throws Exception {
        // The t-/g- prefixes keep the two runs' users apart, since a name repeated in another
        // directory would be copied from there.
        for (boolean groovy : new boolean[] {false, true}) {
            String p = groovy ? "g-" : "t-";
            long directory = directory("Cleanup decider " + groovy);
            // The Groovy decider picks users that are older than the sync start, except any whose
            // name ends in "bob".
            ObjectNode changes = JSON.createObjectNode().put("directoryId", directory).put("groovyCode", syncing(p + "ann", p + "bob", p + "cid"))
                    .put("useGroovyCleanupDecider", groovy).put("groovyCleanupDeciderCode", """
                            boolean shouldCleanup(AtlasUser atlasUser, long syncStartedAtTimestamp) {
                                timestamp(atlasUser) < syncStartedAtTimestamp && !get(atlasUser, 'ATTR_NAME').endsWith('bob')
                            }""");
            String uid = valid(create(GroovyConnector.class.getName()), changes);
            // The first sync adds all three users.
            assertEquals(3, syncAndWait(uid, false).get("addedCount").asInt());
            // The next sync finds only ann. The timestamp decider then disables bob and cid, while
            // the Groovy decider spares bob.
            storeConfiguration(uid, JSON.createObjectNode().put("groovyCode", syncing(p + "ann")));
            JsonNode status = syncAndWait(uid, false);
            assertEquals("SUCCESS", status.get("syncStatusResult").asText(), status::toString);
            assertEquals(groovy ? Set.of(p + "ann", p + "bob") : Set.of(p + "ann"), active(users(directory)), "groovy decider: " + groovy);
        }
    }
}
