/*
 * Integration tests that create GroovyConnector instances, run full and single-user syncs into a
 * fresh directory, and check what arrives there. One test leaves groovyCode unset so the connector
 * keeps its default script, another supplies SCRIPT, and a third stores broken and old-style
 * scripts to read back the validation results. Each test makes its own connector, and the tests
 * that sync use their own named directory, so their users never mix.
 */
package de.priritor.usersync.builtin.groovyconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.usersync.UserSyncTestBase;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Groovy connector over HTTP on the Jira stand-in: its default script, a script of one's own, and the rules
 * for scripts.
 */
class GroovyConnectorTest extends UserSyncTestBase {

    /**
     * The connector's class name, passed to create() to choose the connector type.
     */
    static final String GROOVY = GroovyConnector.class.getName();

    /** A script (with groovy.json) that syncs ann and finds ann or (only singly) cid, by id or with the wrapper. */
    private static final String SCRIPT = """
            import de.priritor.commons.data.StructuredData
            class Users extends GroovyConnectorCode {
                static final Map USERS = [ann: [id: 'a1', username: 'ann', fullName: 'Ann', email: 'ann@groovy.example', GROUPS: ['g1', 'g2']],
                                          cid: [id: 'c3', username: 'cid', fullName: 'Cid', email: 'cid@groovy.example', GROUPS: ['g1']]]
                void sync(SyncWrapper syncWrapper) {
                    syncWrapper.addMessage(new JsonSlurper().parseText('{"m": "script ran"}').m)
                    syncWrapper.accept(USERS.ann)
                }
                FindUserResult findUser(SyncSingleUserWrapper wrapper) {
                    def user = USERS.values().find { it.id == wrapper.identifier || it.username == wrapper.identifier }
                    user ? found(StructuredData.create(user)) : notFound()
                }
            }""";

    @BeforeAll
    static void licensed() {
        // Runs once before any test, so every connector created below works in the licensed state.
        license(true);
    }

    /**
     * Builds the configuration from the directory id and, only when script is non-null, from
     * groovyCode too. A null script leaves groovyCode unset, which is how
     * syncsWithTheDefaultScript gets the default script. The uid that valid() hands back is
     * returned.
     */
    private static String groovyConnector(long directory, String script) throws Exception {
        var changes = JSON.createObjectNode().put("directoryId", directory);
        // ObjectNode.put returns the same node, so both branches pass the one object, with or
        // without groovyCode.
        return valid(create(GROOVY), script == null ? changes : changes.put("groovyCode", script));
    }

    @Test
    void syncsWithTheDefaultScript() throws Exception {
        long directory = directory("Groovy default");
        String uid = groovyConnector(directory, null);
        // false asks for a real sync, not a simulation; compare the true run at the end of the
        // next test.
        JsonNode status = syncAndWait(uid, false);
        assertEquals("SUCCESS", status.get("syncStatusResult").asText(), status::toString);
        // The default script yields exactly two users, jdoe and rroe, checked by name below.
        assertEquals(2, status.get("addedCount").asInt());
        Map<String, AtlasUser> users = users(directory);
        assertEquals(Set.of("jdoe", "rroe"), users.keySet());
        // groovy_ID carries the id the default script gives jdoe.
        assertEquals("1", users.get("jdoe").get("groovy_ID").orElseThrow());
        assertEquals(Set.of("example-users", "example-admins"), users.get("rroe").getAttributeValues("ATTR_GROUPS"));
        assertEquals("FOUND", syncSingle(uid, "jdoe").get("status").asText());
        assertEquals("NOT_FOUND", syncSingle(uid, "nobody").get("status").asText());
    }

    @Test
    void syncsAndFindsSingleUsersWithAScriptOfItsOwn() throws Exception {
        long directory = directory("Groovy own");
        String uid = groovyConnector(directory, SCRIPT);
        JsonNode status = syncAndWait(uid, false);
        assertEquals("SUCCESS", status.get("syncStatusResult").asText(), status::toString);
        // The message comes from the JsonSlurper call inside SCRIPT, so it shows both that sync
        // ran and that groovy.json could be used by the script.
        assertTrue(status.get("messages").toString().contains("script ran"), status::toString);
        // Only ann, because sync accepts USERS.ann alone; cid can reach the directory only through
        // the single sync below.
        assertEquals(Set.of("ann"), users(directory).keySet());

        // c3 is cid's id, matched by the id comparison in findUser rather than by username; since
        // the full sync left cid out, the operation is ADDED.
        JsonNode single = syncSingle(uid, "c3");
        assertEquals("FOUND", single.get("status").asText(), single::toString);
        assertEquals("ADDED", single.get("atlasUserResult").get("operation").asText(), single::toString);
        assertEquals("cid@groovy.example", users(directory).get("cid").get("ATTR_EMAIL").orElseThrow());
        // zed matches neither an id nor a username, so findUser returns notFound().
        assertEquals("NOT_FOUND", syncSingle(uid, "zed").get("status").asText());

        // A simulated run of this connector must fail with a message saying simulation is
        // unsupported.
        JsonNode simulated = syncAndWait(uid, true);
        assertEquals("FAILED", simulated.get("syncStatusResult").asText());
        assertTrue(simulated.get("messages").toString().contains("Simulation is not supported"), simulated::toString);
    }

    /** Stores the code, which must make the connector invalid; the validation result. */
    private static String invalid(String uid, String code) throws Exception {
        // The code string doubles as the assertion message, so a failure names the script that was
        // wrongly accepted.
        JsonNode configured = storeConfiguration(uid, JSON.createObjectNode().put("groovyCode", code));
        assertFalse(configured.get("valid").asBoolean(), code);
        return configured.get("validationResult").toString();
    }

    @Test
    void scriptRules() throws Exception {
        String uid = create(GROOVY);
        // The unclosed call makes the script fail to compile, and the parser's Unexpected input
        // text is passed on.
        assertTrue(invalid(uid, "class X extends GroovyConnectorCode { void sync(SyncWrapper w) { w.accept( } }").contains("Unexpected input"));
        // This compiles but defines no GroovyConnectorCode subclass.
        assertTrue(invalid(uid, "println 'a script, no class'").contains("must define a class extending GroovyConnectorCode"));
        assertTrue(invalid(uid, "").contains("must not be empty"));

        // The old syncSingleUser(String, Map, Map) signature is still accepted with a warning in
        // validationResult; a directory is set so the connector can actually run.
        JsonNode deprecated = storeConfiguration(uid, JSON.createObjectNode().put("directoryId", directory("Groovy rules directory")).put("groovyCode", """
                class Old extends GroovyConnectorCode {
                    SyncSingleUserResult syncSingleUser(String identifier, Map additionalData, Map attributesToOverride) {
                        SyncSingleUserResult.createFailure('old style ' + identifier)
                    }
                }"""));
        assertTrue(deprecated.get("valid").asBoolean(), deprecated::toString);
        assertTrue(deprecated.get("validationResult").toString().contains("should override syncSingleUser(SyncSingleUserWrapper)"), deprecated::toString);
        // The single sync reaches the old-style method, whose failure message carries the
        // identifier back.
        assertTrue(syncSingle(uid, "someone").toString().contains("old style someone"));
        // Old defines no sync method, so a full sync fails.
        JsonNode noSync = syncAndWait(uid, false);
        assertEquals("FAILED", noSync.get("syncStatusResult").asText(), noSync::toString);
    }
}
