/*
 * Drives SCIM provisioning end to end over real HTTP against one Host that serves the whole class
 * on a free port. Each test makes its own connector with a directory of its own through the admin
 * REST API, then calls that connector's SCIM base URL with bearer-token requests. Helpers build
 * the JSON bodies, send them, and check status codes and SCIM error bodies. The host and its
 * license are shared by all tests; the @BeforeEach hook relicenses before every test. Connector
 * settings change through configure, which merges into the stored configuration, so later steps in
 * a test see every setting made earlier in it.
 */
package de.priritor.usersync.builtin.scim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.usersync.impl.AoSyncStatus;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandinPluginLicenseManager;

/**
 * SCIM 2.0 inbound provisioning, over HTTP on the Jira stand-in as an identity provider's provisioning client
 * calls it: a SCIM connector made through the User Sync REST API, then its SCIM base URL.
 */
class ScimTest {

    /**
     * One mapper parses every answer and serialises every admin body.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Root of the admin REST API; the SCIM endpoints sit below it too, as scimBase shows.
     */
    private static final String REST = "/rest/samlsso-admin/1.0";
    /**
     * connector() sets this token on every connector, and scim() sends it as a bearer token.
     */
    private static final String TOKEN = "scim-test-token";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * assertScimError expects this URN as the first entry of an error's schemas.
     */
    private static final String SCIM_ERROR = "urn:ietf:params:scim:api:messages:2.0:Error";

    private static Host host;

    /** An answer: status and body. */
    private record Answer(int status, String body) {
        /**
         * Only call this on answers that carry a JSON body.
         */
        JsonNode json() throws IOException {
            return JSON.readTree(body);
        }
    }

    @BeforeAll
    static void startHost() throws Exception {
        // Port 0 lets the host pick a free port; getBaseUrl then carries the port it chose.
        host = Host.start("jira", 0);
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    @BeforeEach
    void licensed() {
        // Needed because answersMetadataWithoutAuthentication ends unlicensed; without this hook a
        // test run after it would get 403 from every SCIM call.
        license(true);
    }

    @Test
    void answersMetadataWithoutAuthentication() throws Exception {
        String uid = connector("Meta");
        String base = scimBase(uid);
        // The connector's authorizationCodeUrl holds the absolute SCIM base URL, that is, the host
        // base URL followed by scimBase(uid).
        JsonNode connector = admin("GET", "/usersync/connector/" + uid, null, 200);
        assertEquals(host.getBaseUrl() + base, connector.get("authorizationCodeUrl").asText());
        assertTrue(connector.get("attributeMappingTemplates").get("CROWD").has("SCIM_EXTERNAL_ID"), connector::toString);
        // The connector's configuration page must offer the allowedIPs field that
        // checksLicenceAuthenticationAndIpRanges sets.
        assertTrue(host.getContext().getBean(ScimConnectorFactory.class).createConfigurationPage().contains("\"allowedIPs\""));
        // From here on there is no license and send gets no Authorization header, so the three
        // discovery endpoints below must answer without either.
        license(false);
        JsonNode types = ok(send("GET", base + "/ResourceTypes", null, null));
        assertEquals("/Users", types.get("Resources").get(0).get("endpoint").asText());
        JsonNode schemas = ok(send("GET", base + "/Schemas", null, null));
        assertEquals("urn:ietf:params:scim:schemas:core:2.0:User", schemas.get("Resources").get(0).get("id").asText());
        assertTrue(ok(send("GET", base + "/ServiceProviderConfig", null, null)).get("patch").get("supported").asBoolean());
        // The discovery endpoints are read-only: a POST gives 405 rather than a SCIM error.
        assertEquals(405, send("POST", base + "/Schemas", "{}", null).status());
    }

    @Test
    void provisionsUsers() throws Exception {
        String uid = connector("Users");
        String base = scimBase(uid);
        Answer created = scim("POST", base + "/Users", user("alice", "Alice Smith"));
        assertEquals(201, created.status(), created.body());
        String id = created.json().get("id").asText();
        assertEquals("ext-alice", created.json().get("externalId").asText());
        // meta.location is absolute: the host base URL, the SCIM base, /Users/ and the generated
        // id.
        assertEquals(host.getBaseUrl() + base + "/Users/" + id, created.json().get("meta").get("location").asText());
        // A second user with the same userName is refused with 409 uniqueness, even though its
        // displayName differs.
        assertScimError(scim("POST", base + "/Users", user("alice", "Other")), 409, "uniqueness");
        assertEquals(201, scim("POST", base + "/Users", user("bob", "Bob Jones")).status());
        assertEquals(201, scim("POST", base + "/Users", user("carol", "Carol King")).status());

        JsonNode read = ok(scim("GET", base + "/Users/" + id, null));
        assertEquals("alice@example.org", read.get("emails").get(0).get("value").asText());
        assertScimError(scim("GET", base + "/Users/nobody", null), 404, null);
        // Three users, because the connector's own directory holds only what this test created.
        JsonNode all = ok(scim("GET", base + "/Users", null));
        assertEquals(3, all.get("totalResults").asInt());
        assertEquals(3, all.get("Resources").size());
        // startIndex counts from 1, so startIndex=2&count=1 returns one resource, the second of
        // alice, bob and carol, while totalResults still counts all three matches.
        JsonNode page = ok(scim("GET", base + "/Users?startIndex=2&count=1", null));
        assertEquals(List.of(3, 2, 1), List.of(page.get("totalResults").asInt(), page.get("startIndex").asInt(), page.get("Resources").size()));
        assertEquals("bob", page.get("Resources").get(0).get("userName").asText());
        assertEquals(id, userId(base, "userName eq \"alice\""));
        assertEquals("bob", ok(scim("GET", base + "/Users/" + userId(base, "externalId eq \"ext-bob\""), null)).get("userName").asText());
        // A filter that matches nothing answers 200 with zero results, not 404.
        assertEquals(0, ok(scim("GET", base + "/Users?filter=" + encode("userName eq \"nobody\""), null)).get("totalResults").asInt());
        // Filtering on title is refused with invalidFilter, as is the incomplete expression on the
        // next line.
        assertScimError(scim("GET", base + "/Users?filter=" + encode("title eq \"x\""), null), 400, "invalidFilter");
        assertScimError(scim("GET", base + "/Users?filter=" + encode("userName eq"), null), 400, "invalidFilter");

        Answer replaced = scim("PUT", base + "/Users/" + id, user("alice", "Alice Miller"));
        assertEquals(200, replaced.status(), replaced.body());
        assertEquals("Alice Miller", replaced.json().get("displayName").asText());
        // a PATCH keeps what it does not name; a PUT removes what it no longer sends
        Answer disabled = scim("PATCH", base + "/Users/" + id, patch(op("Replace", null, "{\"active\": false}")));
        assertEquals("Alice Miller", disabled.json().get("displayName").asText(), disabled.body());
        assertFalse(disabled.json().get("active").asBoolean());
        assertEquals(id, userId(base, "externalId eq \"ext-alice\""));
        // The same body as before with its externalId pair cut out, so the answer must no longer
        // carry an externalId.
        Answer withoutExternalId = scim("PUT", base + "/Users/" + id, user("alice", "Alice Miller").replace("\"externalId\": \"ext-alice\", ", ""));
        assertFalse(ok(withoutExternalId).hasNonNull("externalId"), withoutExternalId.body());

        // The groups must exist before the PATCH below can add the user to them.
        ok(scim("POST", base + "/Groups", group("staff")));
        ok(scim("POST", base + "/Groups", group("admins")));
        // Three operations in one PATCH: a displayName replace and two additions to groups, all
        // applied to the one user.
        Answer patched = scim("PATCH", base + "/Users/" + id, patch(op("replace", null, "{\"displayName\": \"Alice Patched\"}"),
                op("add", "groups", refs("staff")), op("add", "groups", refs("admins"))));
        assertEquals(200, patched.status(), patched.body());
        assertEquals("Alice Patched", patched.json().get("displayName").asText());
        // values() sorts, so membership order in the answer does not matter.
        assertEquals(List.of("admins", "staff"), values(ok(scim("GET", base + "/Users/" + id, null)).get("groups")));
        // A remove with a value drops only the named group and keeps staff.
        Answer removed = scim("PATCH", base + "/Users/" + id, patch(op("Remove", "groups", refs("admins"))));
        assertEquals(200, removed.status(), removed.body());
        assertEquals(List.of("staff"), values(ok(scim("GET", base + "/Users/" + id, null)).get("groups")));
        // A replace on groups leaves exactly the groups given, and the string "False" is taken as
        // boolean false for active.
        Answer replacedGroups = scim("PATCH", base + "/Users/" + id, patch(op("replace", "groups", refs("admins")),
                op("Replace", "active", "\"False\"")));
        assertEquals(List.of("admins"), values(replacedGroups.json().get("groups")));
        assertFalse(replacedGroups.json().get("active").asBoolean(), replacedGroups.body());
        Answer clearedGroups = scim("PATCH", base + "/Users/" + id, patch(op("replace", "groups", "[]")));
        // path() rather than get(): if the cleared user has no groups attribute, the missing node
        // iterates nothing and values() gives an empty list.
        assertEquals(List.of(), values(ok(clearedGroups).path("groups")), clearedGroups.body());
        // An empty Operations list is refused with invalidValue, and so is the unknown op "move"
        // on the next line.
        assertScimError(scim("PATCH", base + "/Users/" + id, "{\"Operations\": []}"), 400, "invalidValue");
        assertScimError(scim("PATCH", base + "/Users/" + id, patch(op("move", "x", "1"))), 400, "invalidValue");

        String carol = userId(base, "userName eq \"carol\"");
        // With the default cleanup, DELETE answers 204 but only disables the user, who stays
        // readable with active false.
        assertEquals(204, scim("DELETE", base + "/Users/" + carol, null).status());
        assertFalse(ok(scim("GET", base + "/Users/" + carol, null)).get("active").asBoolean(), "the default cleanup disables");
        assertEquals(304, scim("DELETE", base + "/Users/" + carol, null).status(), "a disabled user is not cleaned up again");
        // With cleanupBehaviour NONE, DELETE leaves the user as it is and answers 304.
        configure(uid, JSON.createObjectNode().put("cleanupBehaviour", "NONE"));
        String bob = userId(base, "userName eq \"bob\"");
        assertEquals(304, scim("DELETE", base + "/Users/" + bob, null).status());
        // With DELETE as the behaviour, the user is really removed, so reading or deleting it
        // again gives 404.
        configure(uid, JSON.createObjectNode().put("cleanupBehaviour", "DELETE"));
        assertEquals(204, scim("DELETE", base + "/Users/" + bob, null).status());
        assertScimError(scim("GET", base + "/Users/" + bob, null), 404, null);
        assertScimError(scim("DELETE", base + "/Users/" + bob, null), 404, null);
        // The .search endpoint is answered with 501.
        assertEquals(501, scim("POST", base + "/Users/.search", "{}").status());
    }

    @Test
    void provisionsGroups() throws Exception {
        String base = scimBase(connector("Groups"));
        // The generated user ids are needed as member values below.
        String dave = scim("POST", base + "/Users", user("dave", "Dave")).json().get("id").asText();
        String erin = scim("POST", base + "/Users", user("erin", "Erin")).json().get("id").asText();

        Answer created = scim("POST", base + "/Groups", group("devs", dave));
        assertEquals(201, created.status(), created.body());
        // A group's id is its displayName, which is why it can be read at /Groups/devs.
        assertEquals("devs", created.json().get("id").asText());
        assertEquals(List.of(dave), values(created.json().get("members")));
        assertEquals("User", created.json().get("members").get(0).get("type").asText());
        // A second group named devs is refused with 409 uniqueness, whatever its members.
        assertScimError(scim("POST", base + "/Groups", group("devs", erin)), 409, "uniqueness");
        ok(scim("POST", base + "/Groups", group("ops")));

        assertEquals("devs", ok(scim("GET", base + "/Groups/devs", null)).get("displayName").asText());
        assertScimError(scim("GET", base + "/Groups/none", null), 404, null);
        // Only devs and ops live in this test's directory.
        assertEquals(2, ok(scim("GET", base + "/Groups", null)).get("totalResults").asInt());
        JsonNode filtered = ok(scim("GET", base + "/Groups?filter=" + encode("displayName eq \"ops\""), null));
        assertEquals(1, filtered.get("totalResults").asInt());
        assertEquals("ops", filtered.get("Resources").get(0).get("id").asText());
        assertEquals(0, ok(scim("GET", base + "/Groups?filter=" + encode("displayName eq \"x\""), null)).get("totalResults").asInt());
        // Groups can be filtered by displayName, but not by externalId.
        assertScimError(scim("GET", base + "/Groups?filter=" + encode("externalId eq \"x\""), null), 400, "invalidFilter");

        // PUT replaces the member set, so dave is dropped and only erin remains.
        Answer replaced = scim("PUT", base + "/Groups/devs", group("devs", erin));
        assertEquals(200, replaced.status(), replaced.body());
        assertEquals(List.of(erin), values(replaced.json().get("members")));
        // Because the name is the id, a PUT that renames the group is refused with 400 mutability.
        assertScimError(scim("PUT", base + "/Groups/devs", group("renamed", erin)), 400, "mutability");

        // A group can itself be a member: ops is added next to dave, and sorted() builds the
        // expected list since the user ids are generated.
        Answer added = scim("PATCH", base + "/Groups/devs", patch(op("add", "members", refs(dave, "ops"))));
        assertEquals(200, added.status(), added.body());
        assertEquals(sorted(dave, erin, "ops"), values(added.json().get("members")));
        Answer removed = scim("PATCH", base + "/Groups/devs", patch(op("remove", "members", refs(erin))));
        assertEquals(sorted(dave, "ops"), values(removed.json().get("members")));
        // The displayName replace in the same PATCH is passed over without an error: the answer is
        // 200 and the name stays devs.
        Answer set = scim("PATCH", base + "/Groups/devs", patch(op("replace", "members", refs(erin)),
                op("replace", "displayName", "\"ignored\"")));
        assertEquals(List.of(erin), values(set.json().get("members")));
        assertEquals("devs", set.json().get("displayName").asText());
        // Adding a member no user or group is known by gives 404.
        assertScimError(scim("PATCH", base + "/Groups/devs", patch(op("add", "members", refs("ghost")))), 404, null);

        assertEquals(204, scim("DELETE", base + "/Groups/devs", null).status());
        assertScimError(scim("GET", base + "/Groups/devs", null), 404, null);
        assertEquals(501, scim("POST", base + "/Groups/.search", "{}").status());
    }

    @Test
    void checksLicenceAuthenticationAndIpRanges() throws Exception {
        String uid = connector("Auth");
        String base = scimBase(uid);
        assertEquals(200, scim("GET", base + "/Users", null).status());
        // No Authorization header, or a wrong token on the next line, gives 401.
        assertScimError(send("GET", base + "/Users", null, null), 401, null);
        assertScimError(send("GET", base + "/Users", null, "Bearer wrong"), 401, null);
        // A connector uid that does not exist gives 400 invalidValue, not 404.
        assertScimError(send("GET", REST + "/usersync/connector/unknown/scim/v2/Users", null, "Bearer " + TOKEN), 400, "invalidValue");
        license(false);
        // Without a license even the correct token gets 403.
        assertScimError(scim("GET", base + "/Users", null), 403, null);
        license(true);

        // With BASIC the admin's credentials pass, while a wrong password and the bearer token
        // both get 403, not 401.
        configure(uid, JSON.createObjectNode().put("authMethod", "BASIC"));
        assertEquals(200, send("GET", base + "/Users", null, basic("admin:admin")).status());
        assertScimError(send("GET", base + "/Users", null, basic("admin:wrong")), 403, null);
        assertScimError(scim("GET", base + "/Users", null), 403, null);
        // The rest of the test works with the token again.
        configure(uid, JSON.createObjectNode().put("authMethod", "TOKEN"));

        configure(uid, JSON.createObjectNode().set("allowedIPs", JSON.createArrayNode().add("10.0.0.0/8")));
        assertScimError(scim("GET", base + "/Users", null), 403, null);
        assertScimError(send("GET", base + "/Users", null, "Bearer " + TOKEN, "X-Forwarded-For", "10.1.2.3"), 403, null);
        configure(uid, JSON.createObjectNode().put("reverseProxySupportEnabled", true)
                .set("trustedReverseProxyIpAddresses", JSON.createArrayNode().add("127.0.0.1").add("::1")));
        assertEquals(200, send("GET", base + "/Users", null, "Bearer " + TOKEN, "X-Forwarded-For", "10.1.2.3").status());
        assertScimError(send("GET", base + "/Users", null, "Bearer " + TOKEN, "X-Forwarded-For", "192.168.1.1"), 403, null);
        // Proxy support is off again, and both IPv4 and IPv6 loopback ranges are allowed, so the
        // direct client passes whichever family localhost uses.
        configure(uid, JSON.createObjectNode().put("reverseProxySupportEnabled", false)
                .set("allowedIPs", JSON.createArrayNode().add("127.0.0.0/8").add("::1/128")));
        assertEquals(200, scim("GET", base + "/Users", null).status());
    }

    @Test
    void keepsSyncStatusRecords() throws Exception {
        String uid = connector("Status");
        String base = scimBase(uid);
        // a refused request neither starts nor marks a record
        assertScimError(send("POST", base + "/Users", user("frank", "Frank"), "Bearer wrong"), 401, null);
        assertEquals(0, admin("GET", "/usersync/connector/" + uid + "/syncstatus", null, 200).get("results").size());
        // The user and the group are written into one record, which stays LISTENING and reports an
        // addedCount of 1.
        assertEquals(201, scim("POST", base + "/Users", user("frank", "Frank")).status());
        assertEquals(201, scim("POST", base + "/Groups", group("qa")).status());
        JsonNode records = admin("GET", "/usersync/connector/" + uid + "/syncstatus", null, 200);
        assertEquals(1, records.get("results").size(), records::toString);
        JsonNode record = records.get("results").get(0);
        assertEquals("LISTENING", record.get("status").asText());
        assertEquals("SUCCESS", record.get("syncStatusResult").asText());
        assertEquals(1, record.get("addedCount").asInt(), record::toString);

        // A failing request marks the open record PARTIALLY_FAILED instead of starting a new one.
        assertEquals(409, scim("POST", base + "/Users", user("frank", "Frank")).status());
        JsonNode failed = admin("GET", "/usersync/syncstatus/" + record.get("id").asInt(), null, 200);
        assertEquals("PARTIALLY_FAILED", failed.get("syncStatusResult").asText());

        configure(uid, JSON.createObjectNode().put("maxSyncResultAge", 1));
        // a record older than maxSyncResultAge is closed and a new one started
        AoSyncStatus stored = host.getContext().getBean(ActiveObjects.class).get(AoSyncStatus.class, record.get("id").asInt());
        stored.setCreatedTime(System.currentTimeMillis() - 120_000);
        // Without save() the change stays in memory and the next request would still see the
        // original time.
        stored.save();
        // The next request closes the stale record as DONE and starts a second one.
        assertEquals(201, scim("POST", base + "/Groups", group("qa2")).status());
        JsonNode after = admin("GET", "/usersync/connector/" + uid + "/syncstatus", null, 200);
        assertEquals(2, after.get("results").size(), after::toString);
        assertEquals("DONE", admin("GET", "/usersync/syncstatus/" + record.get("id").asInt(), null, 200).get("status").asText());
    }

    /** A SCIM connector with the test's token, provisioning into a directory of its own; its unique id. */
    private static String connector(String name) throws Exception {
        // The directory has to exist first, since its id goes into the connector's configuration;
        // the connector itself is made with nothing but its class name and answers 201 with its
        // uniqueId.
        long directory = admin("POST", "/directory", JSON.createObjectNode().put("name", name + " directory").put("description", name), 200)
                .get("id").asLong();
        String uid = admin("POST", "/usersync/connector",
                JSON.createObjectNode().put("connectorClassName", ScimConnector.class.getName()), 201).get("uniqueId").asText();
        configure(uid, JSON.createObjectNode().put("name", name).put("directoryId", directory).put("token", TOKEN));
        return uid;
    }

    private static void configure(String uid, ObjectNode changes) throws Exception {
        // Reads, merges and writes back: setAll overwrites only the keys in changes, so
        // {"authMethod":"BASIC"} keeps the token, directoryId and name.
        ObjectNode configuration = (ObjectNode) admin("GET", "/usersync/connector/" + uid, null, 200).get("configuration");
        configuration.setAll(changes);
        JsonNode stored = admin("PUT", "/usersync/connector/" + uid,
                JSON.createObjectNode().put("configurationJson", JSON.writeValueAsString(configuration)), 200);
        // Fails right here if a change leaves the configuration invalid, with the validation
        // result as the message.
        assertTrue(stored.get("valid").asBoolean(), () -> "invalid: " + stored.get("validationResult"));
    }

    private static String scimBase(String uid) {
        // A path relative to the host base URL, ending in /scim/v2, which send also uses to choose
        // the content type.
        return REST + "/usersync/connector/" + uid + "/scim/v2";
    }

    /** A User Sync REST call as admin, which must answer the expected status. */
    private static JsonNode admin(String method, String path, Object body, int expected) throws Exception {
        // The body is serialised from a JSON node and sent with the admin's basic credentials; the
        // answer is always parsed, so the expected status must come with a JSON body.
        Answer answer = send(method, REST + path, body == null ? null : JSON.writeValueAsString(body), basic("admin:admin"));
        assertEquals(expected, answer.status(), () -> method + " " + path + ": " + answer.body());
        return answer.json();
    }

    private static Answer scim(String method, String path, String body) throws Exception {
        return send(method, path, body, "Bearer " + TOKEN);
    }

    private static Answer send(String method, String path, String body, String authorization, String... headers)
            throws IOException, InterruptedException {
        // A null body sends no content, as the GET and DELETE calls need.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            // SCIM endpoints get application/scim+json, admin calls application/json.
            request.header("Content-Type", path.contains("/scim/v2") ? "application/scim+json" : "application/json");
        }
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        // Builder.headers is only called when pairs are given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // No status check here: callers get any answer, error or not, and check it themselves.
        return new Answer(response.statusCode(), response.body());
    }

    private static JsonNode ok(Answer answer) throws IOException {
        // Accepts 200 and 201 alike, so the same helper serves reads and creations.
        assertTrue(answer.status() == 200 || answer.status() == 201, () -> answer.status() + ": " + answer.body());
        return answer.json();
    }

    /**
     * Checks the full SCIM error shape: the status, the error URN first in schemas, the status
     * repeated as a string, and a detail.
     */
    private static void assertScimError(Answer answer, int status, String scimType) throws IOException {
        assertEquals(status, answer.status(), answer.body());
        JsonNode error = answer.json();
        assertEquals(SCIM_ERROR, error.get("schemas").get(0).asText(), answer.body());
        assertEquals(String.valueOf(status), error.get("status").asText());
        assertTrue(error.hasNonNull("detail"), answer.body());
        if (scimType != null) {
            // path() yields an empty string when scimType is absent, so a missing type fails with
            // the body in the message instead of throwing.
            assertEquals(scimType, error.path("scimType").asText(), answer.body());
        }
    }

    private static String basic(String credentials) {
        // Credentials come as "user:password", encoded as UTF-8 bytes in Base64.
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(String value) {
        // Spaces become '+' and quotes %22, so userName eq "alice" is sent as
        // userName+eq+%22alice%22.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String user(String userName, String displayName) {
        // %1$s appears three times, so the name also gives the externalId ext-<name> and the email
        // <name>@example.org that the tests expect.
        return String.format("{\"schemas\": [\"urn:ietf:params:scim:schemas:core:2.0:User\"], \"userName\": \"%1$s\", "
                + "\"externalId\": \"ext-%1$s\", \"displayName\": \"%2$s\", \"active\": true, "
                + "\"emails\": [{\"value\": \"%1$s@example.org\", \"type\": \"work\", \"primary\": true}]}", userName, displayName);
    }

    private static String group(String name, String... members) {
        // With no members, refs gives [], so the group is created with an empty members array.
        return String.format("{\"schemas\": [\"urn:ietf:params:scim:schemas:core:2.0:Group\"], \"displayName\": \"%1$s\", "
                + "\"externalId\": \"ext-%1$s\", \"members\": %2$s}", name, refs(members));
    }

    /** [{"value": ...}, ...] */
    private static String refs(String... values) {
        // Values are inserted unescaped, so they must not contain quotes; with no values the
        // prefix and suffix still give [].
        return Arrays.stream(values).map(value -> "{\"value\": \"" + value + "\"}").collect(Collectors.joining(", ", "[", "]"));
    }

    private static String op(String op, String path, String value) {
        // The path is left out when null, and the value is inserted as raw JSON, so a string must
        // come quoted, as in "\"False\"".
        return "{\"op\": \"" + op + "\"" + (path == null ? "" : ", \"path\": \"" + path + "\"") + ", \"value\": " + value + "}";
    }

    private static String patch(String... operations) {
        // Wraps the operations in a PatchOp message with its schema.
        return "{\"schemas\": [\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"], \"Operations\": [" + String.join(", ", operations) + "]}";
    }

    /** The id of the one user the filter finds. */
    private static String userId(String base, String filter) throws Exception {
        // Asserts exactly one match, so an ambiguous filter fails here rather than returning an
        // arbitrary user.
        JsonNode found = ok(scim("GET", base + "/Users?filter=" + encode(filter), null));
        assertEquals(1, found.get("totalResults").asInt(), found::toString);
        return found.get("Resources").get(0).get("id").asText();
    }

    private static List<String> sorted(String... values) {
        List<String> list = new ArrayList<>(List.of(values));
        // Natural order, the same one values() uses, so the two lists compare equal.
        list.sort(null);
        return list;
    }

    /** The sorted "value"s of a user's groups or a group's members. */
    private static List<String> values(JsonNode references) {
        List<String> values = new ArrayList<>();
        // Every reference must carry a value field.
        references.forEach(reference -> values.add(reference.get("value").asText()));
        values.sort(null);
        return values;
    }

    private static void license(boolean licensed) {
        // Only isValid and getSupportEntitlementNumber are answered; any other call throws, naming
        // the method, so a new use of the license shows up as a failure.
        PluginLicense license = (PluginLicense) Proxy.newProxyInstance(ScimTest.class.getClassLoader(), new Class<?>[] {PluginLicense.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "isValid" -> true;
                    case "getSupportEntitlementNumber" -> Option.none();
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        // Passing null takes the license away, which the SCIM endpoints then refuse with 403 while
        // the discovery endpoints still answer.
        host.getContext().getBean(StandinPluginLicenseManager.class).setLicense(licensed ? license : null);
    }
}
