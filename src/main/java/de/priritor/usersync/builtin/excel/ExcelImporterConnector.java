/*
 * Imports users from the first sheet of an uploaded Excel workbook, whose path is kept in
 * connector storage under FILENAME_STORAGE_VALUE. doSync opens the workbook and turns the first
 * row into a header map with readHeaderMap. It then turns each later row into an attribute map
 * with readUserAttributes and hands that map to the sync function. Both helpers read cells through
 * the shared formatter and the formulaEvaluator field, which doSync sets from the open workbook,
 * so they can only run inside that try block. Once a path is found, the file is deleted, its
 * storage entry removed and the connector reloaded into the cache, whether or not reading
 * succeeded.
 */
package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.AbstractConnector;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelImporterConnector extends AbstractConnector<ExcelImporterConnectorConfiguration> {

    private final static Logger logger = LoggerFactory.getLogger(ExcelImporterConnector.class);
    /**
     * Storage key under which the upload resource records the workbook path; the factory's
     * validation reads the same key.
     */
    public static final String FILENAME_STORAGE_VALUE = "excelFile";

    @JsonIgnore
    private final DataFormatter formatter = new DataFormatter();
    /**
     * Both fields are left out of Jackson serialization. The evaluator is replaced on each doSync
     * and belongs to the workbook opened there; passing it to the formatter makes formula cells
     * yield their computed value rather than the formula text.
     */
    @JsonIgnore
    private FormulaEvaluator formulaEvaluator;

    public ExcelImporterConnector(ExcelImporterConnectorConfiguration configuration,
                                  ConnectorService connectorService,
                                  AtlasUserAdapter atlasUserAdapter,
                                  boolean newConnector,
                                  long lastUpdated) throws ConfigurationFailedException {
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/empty.json");
    }

    @Override
    public void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {

        // A missing path means nothing was uploaded since the last sync cleared it; the run fails
        // and returns before the delete, removal and reload steps below.
        String filename = getConnectorStorageValue(FILENAME_STORAGE_VALUE).orElse(null);
        if (filename == null) {
            syncStatusFacade.fail("Could not read file", logger);
            return;
        }

        File file = new File(filename);

        // Try-with-resources closes the workbook before the file is deleted below.
        try (Workbook wb = WorkbookFactory.create(file)) {
            formulaEvaluator = wb.getCreationHelper().createFormulaEvaluator();
            Sheet sheet = wb.getSheetAt(0);

            Iterator<Row> rowIt = sheet.rowIterator();

            // The first row is always taken as the header; on an empty sheet next() throws
            // NoSuchElementException, which the catch below reports as a failed sync.
            LinkedHashMap<String, Integer> headerMap = readHeaderMap(rowIt.next());

            if (logger.isDebugEnabled()) {
                logger.debug("=== HEADER MAP ===");

                for (Map.Entry<String, Integer> entry : headerMap.entrySet()) {
                    logger.debug("{} : {}", entry.getKey(), entry.getValue());
                }
                logger.debug("==================");
            }

            // Every later row becomes one user record; a row with no non-empty cells under named
            // headers still yields an empty map that is passed on.
            while (rowIt.hasNext()) {
                final Row currentRow = rowIt.next();
                final Map<String, List<String>> userAttributes = readUserAttributes(currentRow, headerMap);

                syncFunction.accept((MapStructuredData) StructuredData.create(userAttributes));

                // Cancellation is checked only between rows, after the current row has been handed
                // over.
                syncStatusFacade.checkCancel();
            }

        } catch (Exception e) {
            // Execution continues after a failure, so the cleanup steps below still run for a file
            // that could not be read.
            syncStatusFacade.fail(e.getMessage(), e, logger);
        }

        try {
            Files.delete(file.toPath());
            syncStatusFacade.add("Deleted " + filename, null, SyncStatusFacade.LogLevel.DEBUG, logger);
        } catch (IOException e) {
            syncStatusFacade.add("Deleting XLSX-file " + filename + " failed.", e, SyncStatusFacade.LogLevel.WARN, logger);
        }

        // With the key cleared, the next sync fails at the null check until a new file is
        // uploaded.
        removeConnectorStorageValue(FILENAME_STORAGE_VALUE);

        try {
            connectorService.reloadConnectorIntoCache(this.getUniqueId());
        } catch (ConnectorNotFoundException | ConnectorFactoryNotAvailableException | ConfigurationFailedException e) {
            syncStatusFacade.add("Reloading connector failed!", e, SyncStatusFacade.LogLevel.ERROR, logger);
        }
    }

    // Maps each header name to the number of additional (empty-headed or repeated) columns following it; null to the unnamed ones before the first
    private LinkedHashMap<String, Integer> readHeaderMap(Row row) {
        LinkedHashMap<String, Integer> headerMap = new LinkedHashMap<>();
        // Stays null until the first non-empty header, so leading unnamed columns are counted
        // under the null key, which LinkedHashMap accepts; the -1 default makes the first such
        // column count 0.
        String lastKey = null;
        for (int i = 0; i <= row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i);
            if (cell != null) {
                String evaluatedValue = formatter.formatCellValue(cell, formulaEvaluator);
                // Only non-empty text not seen before opens a new span with count 0. An empty cell
                // or a repeated name extends the span of the last new header, so a duplicate joins
                // its left neighbour, not its first occurrence. Example: cells mail, empty, phone,
                // mail give mail→1 and phone→1.
                if (evaluatedValue != null && !evaluatedValue.isEmpty() && !headerMap.containsKey(evaluatedValue)) {
                    lastKey = evaluatedValue;
                    headerMap.put(lastKey, 0);
                } else {
                    int oldCount = headerMap.getOrDefault(lastKey, -1);
                    int newCount = oldCount + 1;
                    headerMap.put(lastKey, newCount);
                }
            } else {
                // A missing cell extends the current span just like an empty one, keeping later
                // spans aligned with column indexes.
                logger.debug("Cell {} is null", i);
                int oldCount = headerMap.getOrDefault(lastKey, -1);
                int newCount = oldCount + 1;
                headerMap.put(lastKey, newCount);
            }
        }

        return headerMap;
    }

    // Collects the non-empty values of all columns belonging to each header
    private Map<String, List<String>> readUserAttributes(Row row, LinkedHashMap<String, Integer> headerMap) {

        int index = 0;
        Map<String, List<String>> attributeMap = new HashMap<>();

        // Spans are laid out back to back in insertion order, which is why the header map must be
        // a LinkedHashMap; a null-key span, if any, comes first.
        for (Map.Entry<String, Integer> entry : headerMap.entrySet()) {
            String key = entry.getKey();
            int count = entry.getValue();
            List<String> values = new ArrayList<>();

            // Each header covers count+1 columns starting at index. Example: with mail→1 and
            // phone→1, cells a@x, empty, 123, 456 give mail=[a@x] and phone=[123, 456].
            for (int i = index; i <= index + count; i++) {
                Cell cell = row.getCell(i);
                if (cell != null) {
                    String value = formatter.formatCellValue(cell, formulaEvaluator);

                    if (value != null && !value.isEmpty()) {
                        values.add(value);
                    }
                }
                // Columns under the null key are read but never stored, and a header without any
                // non-empty value gets no entry; repeated puts store the same list.
                if (!values.isEmpty() && key != null) {
                    attributeMap.put(key, values);
                }
            }
            index = index + count + 1;
        }
        return attributeMap;
    }

    @Nonnull
    @Override
    protected FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) {
        // Always fails, in line with isCanSyncSingleUser returning false; users only arrive
        // through doSync.
        return FindUserResult.failed("findUser is not implemented");
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return "Import users from Excel";
    }

    @Nonnull
    @Override
    public List<String> getConnectorAttributes() {
        return Collections.emptyList();
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return false;
    }

    @Override
    public boolean isAllowCustomAttributeMapping() {
        return false;
    }

    @Override
    public boolean isAllowSelectingFindByAttribute() {
        return false;
    }

    @Override
    public boolean isSelectableGroupAttribute() {
        return false;
    }

    /**
     * Directory selection is the only capability flag here that returns true.
     */
    @Override
    public boolean isSelectableDirectory() {
        return true;
    }

    @Override
    public boolean isAllowGroupConfiguration() {
        return false;
    }

    @Override
    public boolean isCanSyncSingleUser() {
        return false;
    }

    @Override
    public boolean isApplyTransformations() {
        return false;
    }

    @Override
    public boolean isCleanupConfigurable() {
        return false;
    }

    @Override
    public boolean isCanBeScheduled() {
        return false;
    }

    @Nonnull
    @Override
    public Class<ExcelImporterConnectorConfiguration> getConfigurationClass() {
        return ExcelImporterConnectorConfiguration.class;
    }

    @Override
    public boolean isCanHaveRequiredGroups() {
        return false;
    }

    @Override
    public boolean isHasProvisioningSettings() {
        return false;
    }
}
