package de.priritor.usersync.builtin.excel;

import static de.priritor.usersync.UserSyncTestBase.JSON;
import static de.priritor.usersync.UserSyncTestBase.create;
import static de.priritor.usersync.UserSyncTestBase.json;
import static de.priritor.usersync.UserSyncTestBase.syncAndWait;
import static de.priritor.usersync.UserSyncTestBase.valid;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * What the job tests that put users into a directory by an Excel import share: workbooks, their upload to the
 * Excel import connector and the import.
 */
public final class ExcelImports {

    static final String EXCEL_IMPORTER = ExcelImporterConnector.class.getName();

    private ExcelImports() {
    }

    /** An .xlsx workbook: the first row holds the headers, each further row a user. */
    static byte[] workbook(String[]... rows) throws Exception {
        // Workbook and stream are closed even when writing fails.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String[] cells : rows) {
                // The first row creates the sheet "Users" at row 0, and each later row goes below
                // the sheet's last row. With no rows, a workbook without any sheet is written.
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
    static String upload(String uid, byte[] workbook) throws Exception {
        // The workbook travels base64-encoded in JSON; the answer names the stored file.
        return json("POST", "/uploadExcel/" + uid, JSON.createObjectNode().put("base64", Base64.getEncoder().encodeToString(workbook)))
                .get("filepath").asText();
    }

    /** Imports the rows' users into the directory with a new Excel import connector; the import's status. */
    public static JsonNode importUsers(long directoryId, String[]... rows) throws Exception {
        String uid = create(EXCEL_IMPORTER);
        upload(uid, workbook(rows));
        // Stores the directory and runs a real import, not a simulation.
        return syncAndWait(valid(uid, JSON.createObjectNode().put("directoryId", directoryId)), false);
    }
}
