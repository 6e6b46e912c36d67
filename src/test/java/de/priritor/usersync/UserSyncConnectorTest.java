/*
 * Drives the user sync REST endpoints through the helpers of UserSyncTestBase and checks the JSON
 * answers. The tests cover the list of connector types, each type's frontend page, validation and
 * state, and the lifecycle of a connector. They also cover the audit log of a change whose diff
 * fails, directory management, notifications left by migrating an old configuration, the support
 * dump, the transformation tester with the required groups preview, and generated test data.
 * Listings are checked with contains rather than exact lists, so connectors and directories made
 * by other tests do not disturb them.
 */
package de.priritor.usersync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.usersync.auditlog.UserSyncAuditLogService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * User Sync around connectors over HTTP on the Jira stand-in: types, CRUD, directories, notifications,
 * support dump, transformation tester and the test connector's test data.
 */
class UserSyncConnectorTest extends UserSyncTestBase {

    /**
     * Collects one field as text from every element of a JSON array. Each element must have that
     * field, because JsonNode.get returns null for a missing one and asText would then throw.
     */
    private static List<String> texts(JsonNode array, String field) {
        List<String> texts = new ArrayList<>();
        array.forEach(element -> texts.add(element.get(field).asText()));
        return texts;
    }

    @Test
    void listsTheConnectorTypesToAdminsOnly() throws Exception {
        JsonNode factories = json("GET", "/usersync/factories", null);
        // containsAll tolerates other registered types, and the message supplier prints the
        // factories only on failure.
        assertTrue(texts(factories, "connectorClassName").containsAll(List.of(TEST_CONNECTOR, JIT_CONNECTOR)), factories::toString);
        assertTrue(texts(factories, "name").contains("Test Connector"));
        // The same listing fetched through call with false as its fourth argument must not answer
        // 200.
        assertNotEquals(200, call("GET", REST + "/usersync/factories", null, false, null).status());
    }

    @Test
    void servesEditPagesValidationDescriptionsAndTheFrontendState() throws Exception {
        // each type's edit page: the common fields with the type's own, every include resolved
        for (String type : texts(json("GET", "/usersync/factories", null), "connectorClassName")) {
            // Each type's page must load with status 200, name its own class and contain no Failed
            // to load text.
            String page = rest("GET", "/usersync/frontend/page/" + type, null, 200).body();
            assertEquals(type, JSON.readTree(page).get("connectorClass").asText());
            assertFalse(page.contains("Failed to load"), page);
        }
        // Type-specific fields appear next to the common ones, such as emailDomain for the test
        // connector.
        assertTrue(json("GET", "/usersync/frontend/page/" + TEST_CONNECTOR, null).get("fields").toString().contains("\"emailDomain\""));
        assertTrue(rest("GET", "/usersync/frontend/page/" + JIT_CONNECTOR, null, 200).body().contains("Just-in-Time"));
        // An unknown class name gives 404 rather than an empty page.
        rest("GET", "/usersync/frontend/page/unknown.Connector", null, 404);

        // An unsaved connector with an empty emailDomain is sent for validation.
        ObjectNode connector = JSON.createObjectNode().put("uniqueId", "new").put("type", TEST_CONNECTOR);
        connector.putObject("configuration").put("emailDomain", "");
        JsonNode result = json("PUT", "/usersync/frontend/validate/usersync/us.currentConnector", connector);
        // Errors come back nested by property, so the emailDomain error sits under children, then
        // configuration.
        assertTrue(result.get("children").get("configuration").toString().contains("emailDomain"), result::toString);
        // Under another scope name the same body is expected to give 204 with no report.
        rest("PUT", "/usersync/frontend/validate/other/us.currentConnector", connector, 204);

        assertTrue(json("GET", "/usersync/frontend/connectordescriptions", null).get(TEST_CONNECTOR).has("singleSyncTitle"));
        // The frontend state is grouped under the us key, and the available factories are options
        // whose value is the class name.
        JsonNode state = json("GET", "/usersync/frontend/state", null).get("us");
        assertTrue(texts(state.get("allAvailableFactories"), "value").contains(TEST_CONNECTOR), state::toString);
    }

    @Test
    void createsListsReadsUpdatesPatchesAndDeletesAConnector() throws Exception {
        long directory = directory("Lifecycle directory");
        JsonNode created = json("POST", "/usersync/connector", JSON.createObjectNode().put("connectorClassName", TEST_CONNECTOR));
        String uid = created.get("uniqueId").asText();
        // A new connector starts with the factory's default name and with the new flag set.
        assertEquals("new Testconnector", created.get("configuration").get("name").asText());
        assertTrue(created.get("new").asBoolean());

        // Attaching the directory is part of configuring, and the read below must return the same
        // directory id.
        JsonNode configured = configure(uid, JSON.createObjectNode().put("name", "Lifecycle").put("directoryId", directory));
        assertEquals("Lifecycle", configured.get("configuration").get("name").asText());
        assertTrue(texts(json("GET", "/usersync/connector", null), "uniqueId").contains(uid));
        JsonNode page = json("GET", "/usersync/connector/list?page=0&limit=100", null);
        // The paged list only has to count this connector, since other tests add their own.
        assertTrue(page.get("total").asInt() >= 1, page::toString);
        assertEquals(directory, json("GET", "/usersync/connector/" + uid, null).get("configuration").get("directoryId").asLong());

        // A PATCH with an invalid value is refused with 400 and a validation body whose valid flag
        // is false.
        JsonNode invalid = rest("PATCH", "/usersync/connector/" + uid, "{\"emailDomain\": \"\"}", 400).json();
        assertFalse(invalid.get("valid").asBoolean(), invalid::toString);
        // The valid PATCH returns the updated configuration with both new values.
        JsonNode patched = json("PATCH", "/usersync/connector/" + uid, "{\"name\": \"Lifecycle patched\", \"count\": 2}");
        assertEquals("Lifecycle patched", patched.get("configuration").get("name").asText());
        assertEquals(2, patched.get("configuration").get("count").asInt());

        // Deleting answers 204 and a second delete 404. The connector's directory stays, but gets
        // (connector removed) appended to its name.
        rest("DELETE", "/usersync/connector/" + uid, null, 204);
        assertFalse(texts(json("GET", "/usersync/connector", null), "uniqueId").contains(uid));
        rest("DELETE", "/usersync/connector/" + uid, null, 404);
        assertTrue(json("GET", "/directory/" + directory, null).get("name").asText().endsWith("(connector removed)"));
    }

    @Test
    void logsTheConfigurationsOfAFailedDiffWithoutSecrets() {
        // System.err is captured, because the audit log is expected to write the failure there.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // The old configuration text lacks its closing brace, so the diff cannot be computed.
            // The log must then name the changed key without any of the secret values.
            host.getContext().getBean(UserSyncAuditLogService.class).connectorUpdated("audited", "{\"clientSecret\": \"old-secret\"",
                    "{\"clientSecret\": \"new-secret\", \"apiToken\": \"new-token\"}");
        } finally {
            // Restored in finally, so a failing call does not leave later tests writing into the
            // buffer.
            System.setErr(err);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("Failed to calculate diff") && text.contains("clientSecret"), text);
        assertFalse(text.contains("old-secret") || text.contains("new-secret") || text.contains("new-token"), text);
    }

    @Test
    void managesDirectories() throws Exception {
        // A new directory must appear in all three directory listings and be flagged atlasUser.
        long id = directory("Managed directory");
        assertTrue(texts(json("GET", "/directory", null), "name").contains("Managed directory"));
        assertTrue(texts(json("GET", "/directory/atlasuser", null), "name").contains("Managed directory"));
        assertTrue(texts(json("GET", "/directory/writable", null), "name").contains("Managed directory"));
        assertTrue(json("GET", "/directory/" + id, null).get("atlasUser").asBoolean());

        JsonNode updated = json("PUT", "/directory/" + id, JSON.createObjectNode().put("name", "Managed updated").put("description", "new"));
        assertEquals("Managed updated", updated.get("name").asText());
        // A copy takes the source directory's name with #1 appended.
        JsonNode copy = json("POST", "/directory/createNewDirectoryBasedOnOther/" + id, null);
        assertEquals("Managed updated#1", json("GET", "/directory/" + copy.get("directoryId").asLong(), null).get("name").asText());
        // Renaming answers with the directory list, whose entries carry the name as label.
        JsonNode renamed = json("POST", "/directory/rename/" + id, JSON.createObjectNode().put("newName", "Managed renamed"));
        assertTrue(texts(renamed.get("directories"), "label").contains("Managed renamed"), renamed::toString);

        // Deleting the copy answers 204, after which it can no longer be read.
        rest("DELETE", "/directory/" + copy.get("directoryId").asLong(), null, 204);
        rest("GET", "/directory/" + copy.get("directoryId").asLong(), null, 404);
    }

    @Test
    void showsAndAcknowledgesNotifications() throws Exception {
        long directory = directory("Notifications directory");
        // a configuration of version 1 with required groups is migrated, which leaves a notification
        ObjectNode legacy = JSON.createObjectNode().put("directoryId", directory).put("version", 1);
        legacy.set("requiredGroups", JSON.createArrayNode().add("testgroup1"));
        legacy.set("userAttributeMapping", JSON.readTree("[{\"connectorFieldExpression\": \"Unique_ID\", \"userAttribute\": \"Unique_ID\"},"
                + " {\"connectorFieldExpression\": \"USERID\", \"userAttribute\": \"ATTR_NAME\"}]"));
        String uid = connector(TEST_CONNECTOR, legacy).get("uniqueId").asText();
        // Notifications of a connector use the context id CON followed by its unique id.
        String context = "CON" + uid;
        JsonNode all = json("GET", "/usersync/notifications/", null);
        assertTrue(texts(all.get("results"), "contextId").contains(context), all::toString);
        JsonNode ofConnector = json("GET", "/usersync/notifications/" + context, null).get("results");
        // The migration leaves exactly one notification, at INFO level, telling of the moved
        // required groups. The connector read also carries it.
        assertEquals(1, ofConnector.size());
        String messageId = ofConnector.get(0).get("messageId").asText();
        JsonNode notification = json("GET", "/usersync/notifications/" + context + "/" + messageId, null);
        assertEquals("INFO", notification.get("level").asText());
        assertTrue(notification.get("message").asText().contains("Moved Required Groups"));
        assertEquals(1, json("GET", "/usersync/connector/" + uid, null).get("notifications").size());

        // Acknowledging is a DELETE, and the message can then no longer be fetched.
        rest("DELETE", "/usersync/notifications/" + context + "/" + messageId, null, 204);
        rest("GET", "/usersync/notifications/" + context + "/" + messageId, null, 404);
    }

    @Test
    void dumpsTheSupportInformation() throws Exception {
        String uid = connector(TEST_CONNECTOR, JSON.createObjectNode().put("directoryId", directory("Support directory")))
                .get("uniqueId").asText();
        // With an id, the dump holds that one connector, sanitized by default, and confirms its
        // factory is present.
        JsonNode one = json("GET", "/usersync/support?id=" + uid, null);
        assertEquals(TEST_CONNECTOR, one.get("className").asText());
        assertTrue(one.get("sanitized").asBoolean());
        assertTrue(one.get("connectorFactoryAvailable").asBoolean());
        assertEquals(uid, one.get("configuration").get("uniqueId").asText());
        // With sanitize=false and no id, the dump is a list over all connectors.
        assertTrue(texts(json("GET", "/usersync/support?sanitize=false", null), "uniqueId").contains(uid));
        rest("GET", "/usersync/support?id=unknown", null, 404);
    }

    @Test
    void testsTransformationsAndPreviewsRequiredGroups() throws Exception {
        JsonNode result = JSON.readTree(call("POST", REST + "/usersync/testtransformations",
                "{\"transformations\": [{\"regex\": \"(.*)@example\\\\.com\", \"replacement\": \"$1\"}], \"testValue\": \"jane@example.com\"}",
                false, null).body());
        assertTrue(result.toString().contains("\"jane\""), result::toString);

        String uid = connector(TEST_CONNECTOR, JSON.createObjectNode().put("directoryId", directory("Required groups directory")))
                .get("uniqueId").asText();
        // The preview body lists required group patterns, and the answer must be a JSON array.
        JsonNode groups = json("POST", "/usersync/" + uid + "/previewrequiredgroups",
                JSON.createObjectNode().set("requiredConnectorGroups", JSON.createArrayNode().add("testgroup.*")));
        assertTrue(groups.isArray() && groups.isEmpty(), groups::toString); // the test connector fetches no groups
        // With Groovy turned on for required groups, the code is compiled on PATCH. An unfinished
        // method header gives 400, while a complete method returning a boolean is accepted.
        String groovy = "{\"useRequiredConnectorGroupsGroovy\": true, \"requiredConnectorGroupsGroovy\": ";
        rest("PATCH", "/usersync/connector/" + uid, groovy + "\"boolean isRequiredGroup(\"}", 400);
        json("PATCH", "/usersync/connector/" + uid, groovy + "\"boolean isRequiredGroup(StructuredData g) { g.name != null }\"}");
        // An unknown connector id gives 404.
        rest("POST", "/usersync/unknown/previewrequiredgroups", "{}", 404);
    }

    @Test
    void createsTestData() throws Exception {
        // Asks for three users and groupCount 2. The first user is expected to have exactly one
        // group and the email testuser1 at the given domain.
        JsonNode users = json("POST", "/testdata", JSON.createObjectNode().put("count", 3).put("groupCount", 2).put("emailDomain", "testdata.example"));
        assertEquals(3, users.size());
        assertEquals("testuser1@testdata.example", users.get(0).get("EMAIL").get(0).asText());
        assertEquals(1, users.get(0).get("GROUPS").size());
        // Through call with false as its fourth argument the request must not answer 200.
        assertNotEquals(200, call("POST", REST + "/testdata", "{}", false, null).status());
    }
}
