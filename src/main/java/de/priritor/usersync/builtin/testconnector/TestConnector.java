/*
 * Test connector that serves users from configured JSON or from generated fake users, instead of
 * reading from a real directory. The constructor loads the user list once, and both the full sync
 * and single-user lookups read from it. When the users were generated, doSync first writes them to
 * the shared home so the run can be inspected. Each user is then filtered by required groups,
 * handed to the sync function and padded to a minimal processing time. findUser searches the same
 * list with a Groovy find expression and raises a runtime exception for a reserved identifier.
 */
package de.priritor.usersync.builtin.testconnector;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.ListStructuredData;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.data.StructuredDataException;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.api.SharedHomeProvider;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.AbstractConnector;

import groovy.lang.Script;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect
public class TestConnector extends AbstractConnector<TestConnectorConfiguration> {

    private static final Logger logger = LoggerFactory.getLogger(TestConnector.class);

    public static final String TESTCONNECTOR_ATTRIBUTE_ID = "Unique_ID";

    private final SharedHomeProvider sharedHomeProvider;
    /**
     * Passing this identifier to findUser makes it throw, which exercises the error handling for
     * single-user sync.
     */
    public static final String TRIGGER_RUNTIME_EXCEPTION = "RIP";
    public static final String RUNTIME_EXCEPTION_MESSAGE = "So Long, and Thanks for All the Fish";

    /**
     * Loaded once in the constructor and reused by every sync and lookup on this connector
     * instance.
     */
    private ListStructuredData testUsers;
    /**
     * True only when the users were generated, which is the case where doSync exports them to a
     * file.
     */
    private boolean createdNewTestUsers = false;

    /**
     * Compiled once and shared by all instances, since every user is checked for GROUPS.
     */
    private static final Script GROUPS_EXPRESSION = StructuredData.prepareFind("GROUPS");

    TestConnector(ConnectorService connectorService,
                      AtlasUserAdapter atlasUserAdapter,
                      TestConnectorConfiguration configuration,
                      SharedHomeProvider sharedHomeProvider,
                      boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated,
                "/data/usersyncAttributeMappingTemplates/TestConnector.json");
        this.sharedHomeProvider = sharedHomeProvider;
        loadTestData();
    }


    private void loadTestData() {
        CancelHandle ch = CancelHandle.create();
        // Blank configured text, or the literal text "null", counts as no test data and leads to
        // generation.
        if ((configuration.getTestData() != null) && (!configuration.getTestData().isEmpty()) && (!configuration.getTestData().trim().equals("null"))) {
            StructuredData users = StructuredData.parseJson(configuration.getTestData());
            if (users.isList()) {
                testUsers = users.asList();
            } else {
                // A single JSON object is wrapped into a one-element list, so the rest of the code
                // can always iterate a list.
                testUsers = StructuredData.create(Collections.singletonList(users)).asList();
            }
            createdNewTestUsers = false;
        } else {
            testUsers = TestUserCreator.createFakeUsers(configuration.getCount(), configuration.getGroupCount(), configuration.getEmailDomain(), ch);
            createdNewTestUsers = true;
            logger.info("Created new testdata");

        }
    }

    @Override
    public void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        if (createdNewTestUsers) { // only add file if users were created
            try {
                // The sync status id in the file name gives each sync run its own file.
                File outfile = new File(sharedHomeProvider.getSharedHome(), "testusers" + syncStatusFacade.getId() + ".json");
                ObjectMapper om = new ObjectMapper();
                om.writerWithDefaultPrettyPrinter().writeValue(outfile, testUsers);
                syncStatusFacade.add("Wrote testusers to " + outfile.getAbsolutePath(), SyncStatusFacade.LogLevel.INFO, logger);
                syncStatusFacade.setResultFilePath(outfile.getAbsolutePath());
            } catch (IOException e) {
                // A failed export is logged as an error, but the sync still goes on with the users
                // in memory.
                syncStatusFacade.add("Writing users to the home-directory failed", e, SyncStatusFacade.LogLevel.ERROR, logger);
            }
        }

        int processedUsers=0;
        for (StructuredData userAttributes : testUsers) {
            syncStatusFacade.checkCancel();
            Instant start = Instant.now();
            List<String> groups = Collections.emptyList();
            StructuredData groupData = userAttributes.findOrEmpty(GROUPS_EXPRESSION);
            // A missing or non-list GROUPS value leaves the user with no groups.
            if (groupData.isList()) {
                groups = userAttributes.findOrEmpty(GROUPS_EXPRESSION).asStringList();
            }
            // An empty required-group list lets every user through; otherwise the user's groups
            // must match.
            if (configuration.getRequiredConnectorGroups().isEmpty() ||
                    (matchesRequiredConnectorGroups(configuration.getRequiredConnectorGroups(), groups))) {
                syncFunction.accept(Objects.requireNonNull(userAttributes.asMap()));
            }
            Instant end = Instant.now();
            long duration = Duration.between(start, end).toMillis();
            // Pads each user to the configured minimum time; for example, a minimum of 50 ms and a
            // user that took 20 ms gives a 30 ms sleep.
            if (duration < configuration.getMinimalTimePerUser()) {
                try {
                    Thread.sleep(configuration.getMinimalTimePerUser() - duration);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before checking for cancellation, so the
                    // interrupt is not lost.
                    Thread.currentThread().interrupt();
                    syncStatusFacade.checkCancel();
                }
            }
            // The counter is checked before it is incremented, so memory is logged after the first
            // user and then after every hundredth.
            if (processedUsers % 100 == 0) {
                trackMemoryUsage(syncStatusFacade, "after processing "+processedUsers+" users");
            }
            processedUsers++;
        }
    }

    @Override
    @Nonnull
    protected FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) {
        if (Objects.equals(identifier, TRIGGER_RUNTIME_EXCEPTION)) {
            throw new StructuredDataException(RUNTIME_EXCEPTION_MESSAGE);
        }
        String quotedIdentifier = escapeForGroovyString(identifier);
        // Matches users whose first USERID or Unique_ID value equals the escaped identifier.
        Script findExpression = StructuredData.prepareFind("findAll{ it?.USERID?.first() == \"" + quotedIdentifier + "\" || it?.Unique_ID?.first() == \"" + quotedIdentifier + "\" }");
        StructuredData foundData = testUsers.findOrEmpty(findExpression);
        if (!foundData.isList()) {
            return FindUserResult.notFound();
        }
        ListStructuredData found = foundData.asList();
        if (found.isEmpty()) {
            return FindUserResult.notFound();
        } else if (found.size() > 1) {
            return FindUserResult.notUnique();
        }
        MapStructuredData foundUser = found.get(0).asMap();
        StructuredData actualGroupData = foundUser.get("GROUPS");
        List<String> actualGroups = actualGroupData == null ? Collections.emptyList() : actualGroupData.asStringList();
        // Unless the configuration ignores them for single-user sync, a user outside the required
        // groups is returned as pre-filtered rather than found.
        if (!configuration.isIgnoreRequiredConnectorGroupsOnSingleUserSync() && (!matchesRequiredConnectorGroups(configuration.getRequiredConnectorGroups(), actualGroups))) {
            return FindUserResult.preFiltered(foundUser);
        }
        return FindUserResult.found(foundUser);
    }

    // escapes a value so it stays a literal inside a double-quoted Groovy string
    private static String escapeForGroovyString(String value) {
        // Backslashes are escaped first, so the backslashes added for quotes and dollars are not
        // doubled; for example, a"b becomes a\"b, and $x becomes \$x, which stops Groovy
        // interpolation.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$");
    }

    @Override
    @Nonnull
    public String getTypeDisplayName() {
        return "Testconnector";
    }

    @Override
    @Nonnull
    public List<String> getConnectorAttributes() {
        return Arrays.asList(
                TESTCONNECTOR_ATTRIBUTE_ID,
                "USERID",
                "FULLNAME",
                "EMAIL",
                "ATTRIB1",
                "ATTRIB2",
                "ATTRIB3",
                "GROUPS"
        );
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }

    @Override
    public boolean isCanSyncSingleUser() {
        return true;
    }

    @Override
    @Nonnull
    public Class<TestConnectorConfiguration> getConfigurationClass() {
        return TestConnectorConfiguration.class;
    }

    @Override
    public boolean isCanOverrideDefaultConnectTimeoutForOkHttp() {
        return true;
    }

    @Override
    public boolean isSelectableDirectory() {
        return true;
    }

    @Override
    public ValidationResult checkIdentifierForSingleUserSync(IdentifierForSingleUserSync identifier, @Nonnull ValidationResult result) {
        String identifierString = identifier.getIdentifier();
        // Trimming first means an identifier made only of whitespace is also rejected.
        if (identifierString.trim().isEmpty()) {
            result.addError("Enter a non-empty value");
        }
        return result;
    }
}
