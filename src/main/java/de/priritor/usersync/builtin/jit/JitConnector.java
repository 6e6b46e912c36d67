/*
 * Connector that takes user data from its caller instead of querying a source: a user lookup
 * returns whatever additional data it was handed as a found result. Its capability flags report
 * that it cannot sync, generate sync results, be scheduled, copy users, configure cleanup or have
 * required groups. It allows custom attributes, and both directory flags return true. Any sync
 * that is started is reported as failed. The attribute mapping template path is fixed and passed
 * to the base constructor.
 */
package de.priritor.usersync.builtin.jit;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.AbstractConnector;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JitConnector extends AbstractConnector<JitConnectorConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(JitConnector.class);

    /**
     * Protected, so instances come from code in this package such as the factory; the base
     * constructor may throw ConfigurationFailedException.
     */
    protected JitConnector(@Nonnull final ConnectorService connectorService,
        @Nonnull final JitConnectorConfiguration configuration, @Nonnull AtlasUserAdapter atlasUserAdapter,
        boolean newConnector,
        long lastUpdated) throws ConfigurationFailedException {
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated,
            "/data/usersyncAttributeMappingTemplates/JitConnector.json");
    }

    @Nonnull
    @Override
    protected FindUserResult findUser(@Nonnull final String identifier, MapStructuredData additionalData) {
        // No lookup happens and identifier is not used; the result wraps additionalData exactly as
        // passed in.
        return FindUserResult.found(additionalData);
    }

    @Nonnull
    @Override
    public Class<JitConnectorConfiguration> getConfigurationClass() {
        return JitConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return "Just-in-Time";
    }

    @Nonnull
    @Override
    public List<String> getConnectorAttributes() {
        // No predefined connector attributes are offered; custom ones are permitted by
        // isAllowCustomConnectorAttributes below.
        return Collections.emptyList();
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }

    @Override
    public boolean isCleanupConfigurable() {
        return false;
    }

    @Override
    public boolean isCanCopyUsers() {
        return false; // We cannot copy existing user from this directory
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
    public boolean isCanHaveRequiredGroups() {
        return false;
    }

    @Override
    public boolean isCanSync() {
        return false;
    }

    @Override
    public boolean isCanGenerateSyncResult() {
        return false;
    }

    @Override
    public boolean isCanBeScheduled() {
        return false;
    }

    /**
     * Reports through the status facade rather than throwing, so a sync started despite isCanSync
     * returning false ends as a failed status with the message logged via this class's logger.
     */
    @Override
    protected void doSync(@Nonnull final SyncFunction syncFunction,
        @Nonnull final SyncStatusFacade syncStatusFacade) {
        syncStatusFacade.fail("Sync is not supported in this connector", logger);
    }
}
