package de.priritor.usersync.builtin.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.Host;
import standin.StandinPluginLicenseManager;

/**
 * What the job tests of the built-in connectors share: a stand-in Jira host per test class with a licence of the
 * test's own, REST calls as admin, connectors, syncs, and users put into a directory by an Excel import.
 */
public abstract class BuiltinConnectorJobTestBase {

    protected static final ObjectMapper JSON = new ObjectMapper();
    protected static final String EXCEL_IMPORTER = ExcelImporterConnector.class.getName();
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    protected static Host host;

    @BeforeAll
    static void startHost() throws Exception {
        host = Host.start("jira", 0);
        license(true);
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    /** A REST call, as admin if {@code admin}. */
    protected static HttpResponse<byte[]> call(String method, String path, Object body, boolean admin) throws Exception {
        String text = body == null || body instanceof String ? (String) body : JSON.writeValueAsString(body);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/samlsso-admin/1.0" + path))
                .method(method, text == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(text))
                .header("Content-Type", "application/json");
        if (admin) {
            request.header("Authorization", ADMIN);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** A REST call as admin that must answer the status; its body. */
    protected static byte[] rest(String method, String path, Object body, int expectedStatus) throws Exception {
        HttpResponse<byte[]> response = call(method, path, body, true);
        assertEquals(expectedStatus, response.statusCode(), () -> method + " " + path + ": " + new String(response.body(), StandardCharsets.UTF_8));
        return response.body();
    }

    protected static JsonNode json(String method, String path, Object body) throws Exception {
        return JSON.readTree(rest(method, path, body, method.equals("POST") && path.equals("/usersync/connector") ? 201 : 200));
    }

    /** Gives the stand-in UPM a valid licence of the test's own (or none). */
    protected static void license(boolean licensed) {
        PluginLicense license = (PluginLicense) Proxy.newProxyInstance(BuiltinConnectorJobTestBase.class.getClassLoader(), new Class<?>[] {PluginLicense.class},
                (proxy, method, args) -> method.getName().equals("isValid") ? Boolean.TRUE : Option.none());
        host.getContext().getBean(StandinPluginLicenseManager.class).setLicense(licensed ? license : null);
    }

    /** Creates a User Sync directory; its id. */
    protected static long directory(String name) throws Exception {
        return json("POST", "/directory", JSON.createObjectNode().put("name", name).put("description", "for " + name)).get("id").asLong();
    }

    /** Creates a connector of the class; its unique id. */
    protected static String create(String className) throws Exception {
        return json("POST", "/usersync/connector", JSON.createObjectNode().put("connectorClassName", className)).get("uniqueId").asText();
    }

    /** Stores the changes on top of the connector's configuration; the connector's JSON (with "valid" and "validationResult"). */
    protected static JsonNode configure(String uid, ObjectNode changes) throws Exception {
        ObjectNode configuration = (ObjectNode) json("GET", "/usersync/connector/" + uid, null).get("configuration");
        configuration.setAll(changes);
        return json("PUT", "/usersync/connector/" + uid, JSON.createObjectNode().put("configurationJson", JSON.writeValueAsString(configuration)));
    }

    /** Stores the changes, which must make the connector valid; its unique id. */
    protected static String valid(String uid, ObjectNode changes) throws Exception {
        JsonNode configured = configure(uid, changes);
        assertTrue(configured.get("valid").asBoolean(), () -> "invalid: " + configured.get("validationResult"));
        return uid;
    }

    /** Starts a sync and waits (at most 30 s) until it is done; its status. */
    protected static JsonNode syncAndWait(String uid, boolean simulate) throws Exception {
        int id = json("POST", "/usersync/connector/" + uid + "/sync?simulate=" + simulate, null).get("id").asInt();
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            JsonNode status = json("GET", "/usersync/syncstatus/" + id, null);
            if (status.get("status").asText().equals("DONE") && !status.get("syncStatusResult").asText().equals("PENDING")) {
                return status;
            }
        }
        return fail("The sync did not end");
    }

    /** An .xlsx workbook: the first row holds the headers, each further row a user. */
    protected static byte[] workbook(String[]... rows) throws Exception {
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String[] cells : rows) {
                Row row = workbook.getNumberOfSheets() == 0 ? workbook.createSheet("Users").createRow(0)
                        : workbook.getSheetAt(0).createRow(workbook.getSheetAt(0).getLastRowNum() + 1);
                for (int c = 0; c < cells.length; c++) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    /** Uploads the workbook to the Excel import connector; the path of the stored file. */
    protected static String upload(String uid, byte[] workbook) throws Exception {
        return json("POST", "/uploadExcel/" + uid, JSON.createObjectNode().put("base64", Base64.getEncoder().encodeToString(workbook)))
                .get("filepath").asText();
    }

    /** Imports the rows' users into the directory with a new Excel import connector; the import's status. */
    protected static JsonNode importUsers(long directoryId, String[]... rows) throws Exception {
        String uid = create(EXCEL_IMPORTER);
        upload(uid, workbook(rows));
        return syncAndWait(valid(uid, JSON.createObjectNode().put("directoryId", directoryId)), false);
    }

    /** The users of the directory by name, as the host has them. */
    protected static Map<String, AtlasUser> users(long directoryId) throws Exception {
        Map<String, AtlasUser> users = new TreeMap<>();
        host.getContext().getBean(AtlasUserAdapter.class).search(SearchFilter.builder().directoryId(directoryId).build(), SortBy.name(),
                CancelHandle.create()).forEach(user -> user.ifPresent(u -> users.put(u.getName(), u)));
        return users;
    }
}
