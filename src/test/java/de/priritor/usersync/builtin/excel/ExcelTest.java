/*
 * Integration tests over HTTP for the Excel import connector and the Excel/CSV export connector.
 * Workbooks come from the ExcelImports helpers and are uploaded as base64 before a sync imports
 * them into a directory. Import tests check the users and attributes that arrive. Export tests
 * import ROWS first, sync an exporter on the same directory and download the result file of that
 * sync status by its id.
 */
package de.priritor.usersync.builtin.excel;

import static de.priritor.usersync.builtin.excel.ExcelImports.EXCEL_IMPORTER;
import static de.priritor.usersync.builtin.excel.ExcelImports.importUsers;
import static de.priritor.usersync.builtin.excel.ExcelImports.upload;
import static de.priritor.usersync.builtin.excel.ExcelImports.workbook;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.usersync.UserSyncTestBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Excel import and Excel / CSV export over HTTP on the Jira stand-in.
 */
class ExcelTest extends UserSyncTestBase {

    /**
     * The exporter's class name serves as the type passed to create.
     */
    private static final String EXCEL_EXPORTER = ExcelExporterConnector.class.getName();

    /** An empty header cell gives the header before it another column: alice has two groups. */
    private static final String[][] ROWS = {
            {"ATTR_NAME", "ATTR_FULLNAME", "ATTR_EMAIL", "ATTR_GROUPS", "", "department"},
            {"alice", "Alice Able", "alice@excel.example", "staff", "excel-users", "Sales"},
            {"bob", "Bob Baker", "bob@excel.example", "staff", "", ""}};

    @BeforeAll
    static void licensed() {
        // Imports and exports are refused without a licence; one test switches it off briefly.
        license(true);
    }

    @Test
    void uploadsAWorkbookAndImportsItsUsers() throws Exception {
        long directory = directory("Import directory");
        String uid = create(EXCEL_IMPORTER);
        // Without an uploaded file the importer's configuration is invalid, even with a directory
        // set.
        assertFalse(storeConfiguration(uid, JSON.createObjectNode().put("directoryId", directory)).get("valid").asBoolean(), "no file yet");
        // The returned path is a file on the same filesystem, so the test can check that it
        // exists.
        String path = upload(uid, workbook(ROWS));
        assertTrue(new File(path).isFile());

        JsonNode status = syncAndWait(valid(uid, JSON.createObjectNode().put("directoryId", directory)), false);
        assertEquals("SUCCESS", status.get("syncStatusResult").asText(), status::toString);
        assertEquals(2, status.get("addedCount").asInt());
        Map<String, AtlasUser> users = users(directory);
        assertEquals(Set.of("alice", "bob"), users.keySet());
        AtlasUser alice = users.get("alice");
        assertEquals("Alice Able", alice.get("ATTR_FULLNAME").orElseThrow());
        assertEquals("alice@excel.example", alice.get("ATTR_EMAIL").orElseThrow());
        // The empty header after ATTR_GROUPS carries alice's "excel-users" into ATTR_GROUPS. bob's
        // empty cell adds no group.
        assertEquals(Set.of("staff", "excel-users"), alice.getAttributeValues("ATTR_GROUPS"));
        assertEquals("Sales", alice.get("department").orElseThrow());
        assertEquals(Set.of("staff"), users.get("bob").getAttributeValues("ATTR_GROUPS"));

        // The upload is removed once imported, so storing the configuration again is invalid until
        // a new file arrives.
        assertFalse(new File(path).exists(), "the file is removed after the import");
        assertFalse(storeConfiguration(uid, JSON.createObjectNode()).get("valid").asBoolean(), "a new import needs a new file");
    }

    @Test
    void readsUnnamedFirstAndRepeatedHeaders() throws Exception {
        long directory = directory("Import headers directory");
        // A nameless first column still leaves the named columns in place, so erin's full name is
        // read correctly.
        JsonNode unnamed = importUsers(directory, new String[] {"", "ATTR_NAME", "ATTR_FULLNAME", "ATTR_EMAIL"},
                new String[] {"1", "erin", "Erin Early", "erin@excel.example"});
        assertEquals("SUCCESS", unnamed.get("syncStatusResult").asText(), unnamed::toString);
        // A repeated ATTR_GROUPS header collects both values, just as an empty header does.
        JsonNode repeated = importUsers(directory, new String[] {"ATTR_NAME", "ATTR_GROUPS", "ATTR_GROUPS", "ATTR_FULLNAME", "ATTR_EMAIL"},
                new String[] {"finn", "staff", "excel-users", "Finn Fox", "finn@excel.example"});
        assertEquals("SUCCESS", repeated.get("syncStatusResult").asText(), repeated::toString);
        Map<String, AtlasUser> users = users(directory);
        assertEquals("Erin Early", users.get("erin").get("ATTR_FULLNAME").orElseThrow());
        assertEquals(Set.of("staff", "excel-users"), users.get("finn").getAttributeValues("ATTR_GROUPS"));
        assertEquals("Finn Fox", users.get("finn").get("ATTR_FULLNAME").orElseThrow());
    }

    @Test
    void uploadAndImportRules() throws Exception {
        String uid = create(EXCEL_IMPORTER);
        // An empty upload gives 400 and an unknown connector gives 404. A third variant, sent
        // through `call` with its flag false, is answered with 403.
        rest("POST", "/uploadExcel/" + uid, JSON.createObjectNode().put("base64", ""), 400);
        rest("POST", "/uploadExcel/no-such-connector", JSON.createObjectNode().put("base64", "AAAA"), 404);
        assertEquals(403, call("POST", REST + "/uploadExcel/" + uid, JSON.createObjectNode().put("base64", "AAAA"), false, null).status());

        // Any bytes are accepted at upload time; a workbook that cannot be read fails only at
        // import.
        upload(uid, "not a workbook".getBytes(StandardCharsets.UTF_8));
        valid(uid, JSON.createObjectNode().put("directoryId", directory("Import rules directory")));
        // The licence is restored before the assertion, so a failure here does not leave the later
        // tests unlicensed.
        license(false);
        JsonNode unlicensed = syncAndWait(uid, false);
        license(true);
        assertEquals("FAILED", unlicensed.get("syncStatusResult").asText(), unlicensed::toString);
        // Once licensed, the import still fails, because the file is not a workbook.
        assertEquals("FAILED", syncAndWait(uid, false).get("syncStatusResult").asText(), "not a workbook");
    }

    @Test
    void exportsADirectoryToExcelAndCsv() throws Exception {
        long directory = directory("Export directory");
        importUsers(directory, ROWS);
        String uid = valid(create(EXCEL_EXPORTER), JSON.createObjectNode().put("directoryId", directory));

        JsonNode xlsx = syncAndWait(uid, false);
        assertEquals("SUCCESS", xlsx.get("syncStatusResult").asText(), xlsx::toString);
        // Exporting changes no user, so both users count as not modified.
        assertEquals(2, xlsx.get("notModifiedCount").asInt(), xlsx::toString);
        // The exported file is fetched through the id of the sync status.
        byte[] file = rest("GET", "/usersync/syncstatus/" + xlsx.get("id").asInt() + "/resultfile", null, 200).bytes();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(file))) {
            Sheet sheet = workbook.getSheetAt(0);
            // The sheet is named after the directory id.
            assertEquals("Dir " + directory, sheet.getSheetName());
            List<String> headers = new ArrayList<>();
            sheet.getRow(0).forEach(cell -> headers.add(cell.getStringCellValue()));
            // Only the first six headers are checked. ATTR_GROUPS spans columns 4 and 5, its
            // sheet's only merged region. The group cells are compared as a set because their
            // order is not fixed.
            assertEquals(List.of("ATTR_NAME", "ATTR_FULLNAME", "ATTR_EMAIL", "ATTR_ACTIVE", "ATTR_GROUPS", "ATTR_USER_KEY"), headers.subList(0, 6));
            assertEquals(1, sheet.getNumMergedRegions(), "the groups' header spans their two columns");
            assertEquals("alice", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(Set.of("staff", "excel-users"), Set.of(sheet.getRow(1).getCell(4).getStringCellValue(), sheet.getRow(1).getCell(5).getStringCellValue()));
        }

        // The same exporter switches to CSV.
        storeConfiguration(uid, JSON.createObjectNode().put("exportAsCsv", true));
        JsonNode csv = syncAndWait(uid, false);
        assertEquals("SUCCESS", csv.get("syncStatusResult").asText(), csv::toString);
        String[] lines = new String(rest("GET", "/usersync/syncstatus/" + csv.get("id").asInt() + "/resultfile", null, 200).bytes(),
                StandardCharsets.UTF_8).split("\r\n");
        // The CSV has a header and two user lines, separated by CRLF.
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("ATTR_NAME,ATTR_FULLNAME,ATTR_EMAIL,ATTR_ACTIVE,ATTR_GROUPS,ATTR_USER_KEY"), lines[0]);
        // Two groups are joined into one quoted field because they contain a comma, in either
        // order. The user key begins with "alice".
        assertTrue(lines[1].matches("alice,Alice Able,alice@excel\\.example,true,\"(staff,excel-users|excel-users,staff)\",alice.*"), lines[1]);

        // An empty directory produces the message "No users found" and no result file, so the
        // download returns 404.
        String empty = valid(create(EXCEL_EXPORTER), JSON.createObjectNode().put("directoryId", directory("Export empty directory")));
        JsonNode none = syncAndWait(empty, false);
        assertTrue(none.get("messages").toString().contains("No users found"), none::toString);
        rest("GET", "/usersync/syncstatus/" + none.get("id").asInt() + "/resultfile", null, 404);
    }
}
