package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.AbstractConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect
public class ExcelExporterConnector extends AbstractConnector<ExcelExporterConnectorConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(ExcelExporterConnector.class);
    private final File sharedHome;

    /**
     * Instantiates a new connector.
     *
     * @param configuration     the configuration
     * @param connectorService  the connector service
     * @param atlasUserAdapter  the atlas user adapter
     * @param newConnector      {@code true} if the connector was just created
     * @param lastUpdated       the timestamp of the last update
     * @param sharedHome        the shared home of this connector
     * @throws ConfigurationFailedException if the configuration is malformed in some way
     */
    public ExcelExporterConnector(ExcelExporterConnectorConfiguration configuration, ConnectorService connectorService, AtlasUserAdapter atlasUserAdapter, boolean newConnector, long lastUpdated, File sharedHome) throws ConfigurationFailedException {
        // Uses the empty attribute mapping template, which matches isAllowCustomAttributeMapping
        // returning false.
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/empty.json");
        this.sharedHome = sharedHome;
    }

    /**
     * Left empty because sync is overridden and does all the work.
     */
    @Override
    protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        // empty on purpose
    }

    @Override
    public void sync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatus syncStatus) {
        syncStatus.setStatus(Task.Status.RUNNING);
        syncStatus.setSyncStatusResult(SyncStatus.Result.PENDING);
        AtlasUserAdapter atlasUserAdapter = syncFunction.getAtlasUserAdapter();
        SearchFilter searchFilter = SearchFilter.builder()
                .directoryId(configuration.getDirectoryId())
                .build();
        SyncStatusFacade syncStatusFacade = syncStatus.facade();
        syncStatus.setStatusMessage("Loading users...");
        UserSearchResult searchResult;
        try {
            // Sorting by name fixes the row order of the exported file.
            searchResult = atlasUserAdapter.search(searchFilter, SortBy.name(), syncStatus);
        } catch (Exception e) {
            // Any search failure ends the task as failed before a file is created.
            syncStatusFacade.fail("Reading users from directory failed", e, logger);
            return;
        }

        // An empty directory ends the task as failed, and no file is written.
        if (searchResult.size() == 0) {
            syncStatusFacade.fail("No users found, directory is empty", logger);
            return;
        }

        if (searchResult.isCancelled()) {
            syncStatus.addMessage("Cancelled while fetching users");
            syncStatus.setStatusMessage("");
            syncStatus.setStatus(Task.Status.CANCELLED);
            return;
        }
        List<AtlasUser> userList = new LinkedList<>();
        // The value counts are gathered in this same pass, so the column layout covers the highest
        // value count of every attribute over all exported users.
        Map<String, Integer> valueCountMap = new HashMap<>();
        syncStatus.setStatusMessage("Iterating users...");
        for (Optional<AtlasUser> currentUser : searchResult) {
            // Checked once per user, so a cancel request takes effect between users.
            syncStatusFacade.checkCancel();

            if (currentUser.isPresent()) {
                userList.add(currentUser.get());
                updateValueCountMap(currentUser.get(), valueCountMap);
            } else {
                // A skipped user adds no row and does not widen the layout; the export continues
                // with the remaining users.
                syncStatus.addMessage("A user was skipped during Excel export. Please restart the export to create a complete dataset. Please contact our support if this is a permanent issue.");
            }
        }

        syncStatusFacade.checkCancel();
        if (configuration.isExportAsCsv()) {
            createCsv(syncStatusFacade, userList, valueCountMap);
        } else {
            createXlsx(syncStatusFacade, userList, valueCountMap);
        }

    }

    /**
     * Creates a csv file and native {@link SyncStatus} results for each change.
     *
     * @param syncStatusFacade the facade for the sync status
     * @param userList         the list of all atlas users from the selected directory
     * @param valueCountMap    the map of all possible attributes for all atlas users
     */
    private void createCsv(@Nonnull SyncStatusFacade syncStatusFacade, @Nonnull List<AtlasUser> userList, @Nonnull Map<String, Integer> valueCountMap) {
        SyncStatus syncStatus = Objects.requireNonNull(syncStatusFacade.getSyncStatus());
        syncStatus.setStatusMessage("Generating CSV...");
        LinkedHashMap<String, Integer> indexMap = createIndexMap(valueCountMap);
        // The file name joins the connector's unique id and the sync status id, so each run writes
        // its own file in the shared home.
        File file = new File(sharedHome, "userexport_" + getUniqueId() + "_" + syncStatus.getId() + ".csv");

        try (FileWriter fileWriter = new FileWriter(file)) {

            List<String> keys = new ArrayList<>();
            indexMap.forEach((key, value) -> keys.add(key));
            String[] headerArray = new String[keys.size()];
            keys.toArray(headerArray);
            // The header follows indexMap order, so the fixed attributes lead. Unlike the xlsx
            // layout, each attribute gets exactly one column here, whatever its value count.
            CSVFormat csvFormat = CSVFormat.EXCEL.builder().setHeader(headerArray).build();
            CSVPrinter csvPrinter = new CSVPrinter(fileWriter, csvFormat);

            // Process each user
            for (AtlasUser currentUser : userList) {
                List<String> valueList = new ArrayList<>();
                syncStatusFacade.checkCancel();

                // Go through every column in a row
                for (String key : keys) {
                    Set<String> valueSet = currentUser.getAttributeValues(key);
                    // An attribute without values is passed as null, which the EXCEL format prints
                    // as an empty field.
                    if (valueSet.isEmpty()) {
                        valueList.add(null);
                    } else if (valueSet.size() == 1) {
                        valueList.add(valueSet.iterator().next());
                    } else {
                        // Several values share one field, joined by commas, in the order the set
                        // iterates. CSVPrinter quotes a field that contains the delimiter, so the
                        // row keeps its column count.
                        valueList.add(String.join(",", valueSet));
                    }
                }
                csvPrinter.printRecord(valueList);
                // NOT_MODIFIED because we're only exporting the data
                // And why user result and sync result and not logger?
                // - the logger only logs the entry and is neither linked to the task or the user
                // - this way we can see exactly what was done during sync
                syncStatus.add(AtlasUserResult.builder(currentUser.getReference())
                        .initialUser(currentUser)
                        .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                        .build());
            }
            syncStatus.setResultFilePath(file.getAbsolutePath());
            syncStatus.setStatusMessage("");
            syncStatus.setSyncStatusResult(SyncStatus.Result.SUCCESS);
            syncStatus.setStatus(Task.Status.DONE);
        } catch (IOException e) {
            // Only IOException is turned into a failed status here.
            syncStatusFacade.fail(e, logger);
        }
    }

    /**
     * Creates an xlsx workbook file and native {@link SyncStatus} results for each change.
     *
     * @param syncStatusFacade the facade for the sync status
     * @param userList         the list of all atlas users from the selected directory
     * @param valueCountMap    the map of all possible attributes for all atlas users
     */
    private void createXlsx(@Nonnull SyncStatusFacade syncStatusFacade, @Nonnull List<AtlasUser> userList, @Nonnull Map<String, Integer> valueCountMap) {
        SyncStatus syncStatus = Objects.requireNonNull(syncStatusFacade.getSyncStatus());
        // Map each attribute to one or multiple columns.
        // Multiple columns are only used when a multi-value attribute has been found.
        // ########## Example for a column, including spreadsheet letter index ##########
        // Line index |   A  |   B  |   |   C  |
        // -----------|------|------|---|------|
        //          0 |    attribute |   | attr |
        //          1 |      value   |   | value|
        LinkedHashMap<String, Integer> indexMap = createIndexMap(valueCountMap);

        syncStatus.setStatusMessage("Generating XLSX...");

        // SXSSFWorkbook moves older rows out of memory as new ones are added, so rows here are
        // created once, top to bottom, and are not revisited.
        try (Workbook workbook = new SXSSFWorkbook()) {
            // createSafeSheetName replaces characters that Excel forbids in sheet names and cuts
            // the name to 31 characters.
            String sheetName = WorkbookUtil.createSafeSheetName("Dir " + configuration.getDirectoryId());
            // where we store our results
            Sheet sheet = workbook.createSheet(sheetName);

            // for formatting purposes
            // WE don't set any column widths because the user is free to extend/shorten them later
            int headerRowIndex = 0;
            Row headerRow = sheet.createRow(headerRowIndex);
            // make the headers bold and rotated
            Font headerFont = workbook.createFont();
            headerFont.setBold(true);
            CellStyle headerStyle = workbook.createCellStyle();
            headerStyle.setFont(headerFont);
            headerStyle.setRotation((short) 60);

            // Prepare the header row
            for (Map.Entry<String, Integer> entry : indexMap.entrySet()) {
                syncStatusFacade.checkCancel();

                String key = entry.getKey();
                int index = entry.getValue();
                // the fixed leading attributes may be missing from the count map; they take one column then
                int cellCount = valueCountMap.getOrDefault(entry.getKey(), 1);
                Cell cell;
                // the map doesn't respect cell merging so we have to do it here by hand
                cell = headerRow.createCell(index);
                cell.setCellValue(key);
                cell.setCellStyle(headerStyle);
                // An attribute two columns wide at index 1 merges header cells 1 to 2 (B1:C1). A
                // single-column header is not merged, because a merged region must span at least
                // two cells.
                if (cellCount > 1) {
                    sheet.addMergedRegion(new CellRangeAddress(
                            headerRowIndex, //first row (0-based)
                            headerRowIndex, //last row  (0-based)
                            index, //first column (0-based)
                            index + cellCount - 1  //last column  (0-based)
                    ));
                }
            }

            // Process each user
            int rowIndex = headerRowIndex + 1;
            for (AtlasUser currentUser : userList) {
                Row row = sheet.createRow(rowIndex);

                // Go through every column in a row
                for (Map.Entry<String, Integer> indexMapEntry : indexMap.entrySet()) {
                    syncStatusFacade.checkCancel();
                    // Key may be available once with a value or more times with multiple values
                    Set<String> values = currentUser.getAttributeValues(indexMapEntry.getKey());

                    // Go through all values of a single attribute, one column each
                    int valueIndex = 0;
                    for (String value : values) {
                        // Values fill consecutive columns from the attribute's first column. The
                        // reserved width is the highest value count over this same user list, so
                        // values never reach the next attribute's column. A user with fewer values
                        // leaves the trailing cells empty.
                        int colIndex = indexMapEntry.getValue() + valueIndex;
                        Cell cell = row.createCell(colIndex);
                        cell.setCellValue(value);
                        valueIndex++;
                    }
                }
                rowIndex++;
                // NOT_MODIFIED because we're only exporting the data
                // And why user result and sync result and not logger?
                // - the logger only logs the entry and is neither linked to the task or the user
                // - this way we can see exactly what was done during sync
                syncStatus.add(AtlasUserResult.builder(currentUser.getReference())
                        .initialUser(currentUser)
                        .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                        .build());
            }

            File file = new File(sharedHome, "userexport_" + getUniqueId() + "_" + syncStatus.getId() + ".xlsx");
            syncStatus.setStatusMessage("Writing workbook to " + file.getAbsolutePath());
            //noinspection CheckedExceptionNotHandled
            try (FileOutputStream os = new FileOutputStream(file)) {
                workbook.write(os);
            }
            // The result path is set only after the workbook has been fully written. A failed
            // write leaves it unset and ends in fail below.
            syncStatus.setResultFilePath(file.getAbsolutePath());
            syncStatus.setStatusMessage("");
            syncStatus.setSyncStatusResult(SyncStatus.Result.SUCCESS);
            syncStatus.setStatus(Task.Status.DONE);

        } catch (Exception e) {
            // This also catches the IOException from writing the file, and any runtime exception
            // from cell or merge handling.
            syncStatusFacade.fail(e, logger);
        }
    }

    /**
     * Updates the value count map. The map may already contain certain attributes from other users. The map has every possible value.
     * This method makes sure that every possible attribute for every user is in the map alongside the highest value count.
     * The map is then used for completion.
     *
     * @param currentUser   the currently processed user
     * @param valueCountMap the map with all the {@code attribute, value count} pairs to be updated
     */
    public static void updateValueCountMap(AtlasUser currentUser, @Nonnull Map<String, Integer> valueCountMap) {

        for (String key : currentUser.getAttributeKeys()) {
            Integer countInMap = valueCountMap.get(key);
            int countInUser = currentUser.getAttributeValues(key).size();

            // Only the highest count across users is kept. If one user has two email values and
            // another has one, the count stays 2. A key whose value set is empty is still
            // recorded, with 0.
            if (countInMap == null || countInUser > countInMap) {
                valueCountMap.put(key, countInUser);
            }
        }
    }

    /**
     * Creates a linked hash map for the indexes.
     * Each attribute is mapped to the index of its first column; an attribute with several values takes as many
     * columns as its highest value count, for example:
     * <ul>
     * <li>{@code User_Name} (1 value) &rarr; Index 0</li>
     * <li>{@code To_Replace} (2 values) &rarr; Index 1</li>
     * <li>{@code Other} (1 value) &rarr; Index 3</li>
     * </ul>
     *
     * @param valueCountMap the map with the maximum count per attribute across all users
     * @return the calculated map
     */
    public static LinkedHashMap<String, Integer> createIndexMap(Map<String, Integer> valueCountMap) {
        LinkedHashMap<String, Integer> indexMap = new LinkedHashMap<>();
        // A copy is edited so the caller's counts stay complete. createXlsx reads the same map
        // afterwards for header merge widths, and the fixed attributes removed here would
        // otherwise fall back to one column there.
        Map<String, Integer> mutableValueCountMap = new HashMap<>(valueCountMap); // remove still remaining keys later

        // The first index and value come first because they're most important
        int nextIndex = 0;

        // These are very important for consistency as they are frequently used in scripts and in imports.
        // At the same time, we don't want useless attributes in the xlsx file.
        // So we put them here and if they eventually appear, they are put at the correct position and removed from the
        // attribute map because otherwise we'd have the duplicates in the map at the end.
        nextIndex = insertOneIfNotPresentAndReturnNextIndex("ATTR_NAME", mutableValueCountMap, indexMap, nextIndex);
        nextIndex = insertOneIfNotPresentAndReturnNextIndex("ATTR_FULLNAME", mutableValueCountMap, indexMap, nextIndex);
        nextIndex = insertOneIfNotPresentAndReturnNextIndex("ATTR_EMAIL", mutableValueCountMap, indexMap, nextIndex);
        nextIndex = insertOneIfNotPresentAndReturnNextIndex("ATTR_ACTIVE", mutableValueCountMap, indexMap, nextIndex);
        nextIndex = insertOneIfNotPresentAndReturnNextIndex("ATTR_GROUPS", mutableValueCountMap, indexMap, nextIndex);
        nextIndex = insertOneIfNotPresentAndReturnNextIndex("ATTR_USER_KEY", mutableValueCountMap, indexMap, nextIndex);

        // Now put each non-removed key
        for (Map.Entry<String, Integer> entry : mutableValueCountMap.entrySet()) {
            indexMap.put(entry.getKey(), nextIndex);
            nextIndex = nextIndex + entry.getValue();
        }
        return indexMap;
    }

    private static int insertOneIfNotPresentAndReturnNextIndex(String attributeName, Map<String, Integer> valueCountMap, LinkedHashMap<String, Integer> indexMap, int currentIndex) {
        // The attribute always starts at the current index
        indexMap.put(attributeName, currentIndex);

        // The attribute is put into indexMap before the check and removed from valueCountMap
        // afterwards, so the loop in createIndexMap never places it a second time.
        int nextIndexToReturn;
        // A count of zero or an absent key still reserves one column, so the header always has a
        // place for this attribute.
        if (valueCountMap.containsKey(attributeName) && valueCountMap.get(attributeName) > 0) {
            int valueCount = valueCountMap.get(attributeName);
            nextIndexToReturn = currentIndex + valueCount;
            logger.debug("Attribute {} is there with value {}, index is now {} ", attributeName, valueCount, currentIndex);
        } else {
            // If it's not there, a single column is reserved at the current index
            nextIndexToReturn = currentIndex + 1;
        }
        // we don't want it in the map any more
        valueCountMap.remove(attributeName);
        return nextIndexToReturn;
    }

    @Override
    @Nonnull
    protected FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) {
        // This exporter only reads users, so a single-user lookup always fails. This matches
        // isCanSyncSingleUser returning false.
        return FindUserResult.failed("findUser is not implemented");
    }

    @Override
    @Nonnull
    public Class<ExcelExporterConnectorConfiguration> getConfigurationClass() {
        return ExcelExporterConnectorConfiguration.class;
    }

    @Override
    @Nonnull
    public String getTypeDisplayName() {
        return "Export users from Excel";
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

    @Override
    public boolean isSelectableDirectory() {
        return true;
    }

    @Override
    public boolean isIncludeAllDirectories() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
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
    public boolean isCleanupConfigurable() {
        return false;
    }

    @Override
    public boolean isCanBeScheduled() {
        return true;
    }

    @Override
    public boolean isCanHaveRequiredGroups() {
        return false;
    }

    @Override
    public boolean isHasProvisioningSettings() {
        return false;
    }

    @Override
    public boolean isAllowCreatingNewDirectory() {
        return false;
    }
}
