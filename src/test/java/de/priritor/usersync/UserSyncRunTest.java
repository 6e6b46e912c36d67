/*
 * Runs syncs through the REST API against the shared host, each test creating its own directory
 * and connector through testConnector or connector. The licence is switched on before every test
 * and switched off inside some tests to check the failure paths. Progress is observed by polling
 * the sync status id that the sync POST returns, through awaitStatus and syncAndWait from the base
 * class.
 */
package de.priritor.usersync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.usersync.external.api.model.ExternalSyncSingleUserResult;
import de.priritor.usersync.external.api.service.ExternalUserSyncService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * User Sync runs over HTTP on the Jira stand-in, with the test connector (and the JIT connector) as the source of
 * users: full syncs, cron, cancel, single users, history and results.
 */
class UserSyncRunTest extends UserSyncTestBase {

    /**
     * Some tests switch the licence off; turning it back on here keeps that state from leaking
     * into the next test.
     */
    @BeforeEach
    void licensed() {
        license(true);
    }

    private static String testConnector(String name, int count) throws Exception {
        ObjectNode changes = JSON.createObjectNode().put("name", name).put("directoryId", directory(name + " directory"))
                .put("count", count).put("emailDomain", name.toLowerCase() + ".example");
        return connector(TEST_CONNECTOR, changes).get("uniqueId").asText();
    }

    /**
     * The directory's copy of the user from the preview endpoint; empty while the user has not
     * been written.
     */
    private static JsonNode existing(String uid, String user) throws Exception {
        return json("GET", "/usersync/connector/" + uid + "/loaduser?id=" + user, null).get("existing");
    }

    @Test
    void syncsSimulatedAndRealByCronAndCancels() throws Exception {
        String uid = testConnector("Run", 3);
        // With no licence the sync is still started but ends FAILED with a licence message.
        license(false);
        JsonNode unlicensed = syncAndWait(uid, false);
        assertEquals("FAILED", unlicensed.get("syncStatusResult").asText());
        assertTrue(unlicensed.get("messages").toString().contains("licence"), unlicensed::toString);
        license(true);

        // A simulation reports the 3 additions but writes nothing, as the empty existing user
        // shows.
        JsonNode simulated = syncAndWait(uid, true);
        assertEquals("SUCCESS", simulated.get("syncStatusResult").asText(), simulated::toString);
        assertEquals(3, simulated.get("addedCount").asInt());
        assertTrue(existing(uid, "testuser1").isEmpty(), "a simulation writes no user");
        JsonNode real = syncAndWait(uid, false);
        assertEquals("SUCCESS", real.get("syncStatusResult").asText(), real::toString);
        assertEquals(3, real.get("addedCount").asInt());
        assertTrue(existing(uid, "testuser1").toString().contains("testuser1@run.example"));
        // A third run over unchanged data reports all 3 users as not modified.
        assertEquals(3, syncAndWait(uid, false).get("notModifiedCount").asInt());

        // 50 users at 200 ms each make a run of about 10 s, long enough to catch it RUNNING and
        // cancel it.
        configure(uid, JSON.createObjectNode().put("count", 50).put("minimalTimePerUser", 200));
        int id = json("POST", "/usersync/connector/" + uid + "/sync", null).get("id").asInt();
        awaitStatus(id, status -> status.get("status").asText().equals("RUNNING"));
        json("POST", "/usersync/syncstatus/" + id + "/cancel", null);
        JsonNode cancelled = awaitStatus(id, status -> status.get("status").asText().equals("CANCELLED"));
        // Fewer than 47 of the 50 users added shows the cancel stopped the run early.
        assertTrue(cancelled.get("addedCount").asInt() < 47, cancelled::toString);

        String cron = testConnector("Cron", 1);
        // This Quartz expression fires every second, so a scheduled sync should appear within the
        // 10 s polling window.
        configure(cron, JSON.createObjectNode().put("scheduled", true).put("cronExpression", "* * * * * ?"));
        JsonNode scheduled = null;
        // Polls every 200 ms for up to 10 s; each pass keeps a status flagged as scheduled, and
        // the loop ends once one is found.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end && scheduled == null; Thread.sleep(200)) {
            for (JsonNode status : json("GET", "/usersync/connector/" + cron + "/syncstatus", null).get("results")) {
                scheduled = status.get("scheduled").asBoolean() ? status : scheduled;
            }
        }
        assertTrue(scheduled != null, "the cron schedule started no sync");
        // Switching the schedule off keeps further runs from piling up on the shared host after
        // the test.
        configure(cron, JSON.createObjectNode().put("scheduled", false));
    }

    @Test
    void syncsOneUserAndPreviewsAUser() throws Exception {
        String uid = testConnector("Single", 3);
        JsonNode preview = json("GET", "/usersync/connector/" + uid + "/loaduser?id=testuser2", null);
        // con holds the connector's attributes as value lists, so USERID's first entry is the user
        // name.
        assertEquals("testuser2", preview.get("con").get("USERID").get(0).asText());
        assertTrue(preview.get("existing").isEmpty());
        // An unknown id must give 404, not an empty preview.
        rest("GET", "/usersync/connector/" + uid + "/loaduser?id=nobody", null, 404);

        JsonNode single = json("POST", "/usersync/connector/" + uid + "/syncsingle", JSON.createObjectNode().put("identifier", "testuser2"));
        assertEquals("FOUND", single.get("status").asText(), single::toString);
        // The first single sync writes the user, which the endpoint reports as MODIFIED.
        assertEquals("MODIFIED", single.get("resultingUserStatus").asText());
        assertTrue(existing(uid, "testuser2").toString().contains("testuser2@single.example"));
        assertEquals("NOT_FOUND", json("POST", "/usersync/connector/" + uid + "/syncsingle",
                JSON.createObjectNode().put("identifier", "nobody")).get("status").asText());

        // The same single-user sync through the Java service; it also checks the licence, giving
        // FAILED once it is off.
        ExternalUserSyncService external = host.getContext().getBean(ExternalUserSyncService.class);
        assertEquals(ExternalSyncSingleUserResult.Status.FOUND, external.syncSingleUser("testuser3", uid).getStatus());
        license(false);
        assertEquals(ExternalSyncSingleUserResult.Status.FAILED, external.syncSingleUser("testuser1", uid).getStatus());
    }

    @Test
    void showsHistoryAndResultsAndCleansUp() throws Exception {
        String uid = testConnector("History", 2);
        int id = syncAndWait(uid, false).get("id").asInt();
        JsonNode history = json("GET", "/usersync/connector/" + uid + "/syncstatus", null);
        assertEquals(1, history.get("total").asInt(), history::toString);
        assertEquals(id, history.get("results").get(0).get("id").asInt());
        assertTrue(json("GET", "/usersync/syncstatus", null).toString().contains("\"id\":" + id));

        // TESTUSER2 in upper case still matches testuser2, and only the ADDED operation is kept,
        // leaving 1 entry.
        JsonNode page = json("GET", "/usersync/syncstatus/" + id + "/resultlist?operations=ADDED&search=TESTUSER2", null);
        assertEquals(1, page.get("total").asInt(), page::toString);
        assertEquals("ADDED", page.get("content").get(0).get("operation").asText());
        // count=-1 returns all results; the 2 users give 2 entries.
        JsonNode results = json("GET", "/usersync/syncstatus/" + id + "/results?count=-1", null);
        assertEquals(2, results.get("syncUserResults").size(), results::toString);
        assertEquals(uid, results.get("connectorSupportInformation").get("uniqueId").asText());
        Answer file = rest("GET", "/usersync/syncstatus/" + id + "/resultfile", null, 200);
        assertTrue(file.body().contains("testuser2@history.example"));

        // DELETE answers 204, after which the status is gone and GET gives 404.
        rest("DELETE", "/usersync/syncstatus/" + id, null, 204);
        rest("GET", "/usersync/syncstatus/" + id, null, 404);
        syncAndWait(uid, false);
        // Cleanup with 0 removes at least the fresh run's status, leaving this connector's history
        // empty; the legacy cleanup then reports 0.
        assertTrue(json("DELETE", "/usersync/syncstatus/cleanup/0", null).get("count").asInt() >= 1);
        assertEquals(0, json("GET", "/usersync/connector/" + uid + "/syncstatus", null).get("total").asInt());
        assertEquals(0, json("DELETE", "/usersync/syncstatus/cleanuplegacy/0", null).get("count").asInt());
    }

    @Test
    void syncsAJitUserFromTheLoginAttributes() throws Exception {
        String uid = connector(JIT_CONNECTOR, JSON.createObjectNode().put("directoryId", directory("JIT directory")))
                .get("uniqueId").asText();
        ObjectNode login = JSON.createObjectNode().put("identifier", "jit.user");
        // Login attributes arrive as value lists, keyed like the data a login hands over.
        login.set("additionalData", JSON.readTree("{\"username\": [\"jit.user\"], \"email\": [\"jit@jit.example\"],"
                + " \"fullName\": [\"Jit User\"], \"GROUPS\": [\"jit-group\"]}"));
        JsonNode created = json("POST", "/usersync/connector/" + uid + "/syncsingle", login);
        assertEquals("FOUND", created.get("status").asText(), created::toString);
        assertEquals("ADDED", created.get("atlasUserResult").get("operation").asText());
        // The same login again changes nothing, so the user is NOT_MODIFIED.
        JsonNode again = json("POST", "/usersync/connector/" + uid + "/syncsingle", login);
        assertEquals("NOT_MODIFIED", again.get("resultingUserStatus").asText(), again::toString);

        // A full sync of the JIT connector fails; it only handles single users.
        JsonNode sync = syncAndWait(uid, false);
        assertEquals("FAILED", sync.get("syncStatusResult").asText());
        assertTrue(sync.get("messages").toString().contains("does not support synchronization"), sync::toString);
    }
}
