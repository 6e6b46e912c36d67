/*
 * Runs the inactive-user cleanup as a sync. It checks that the connector is valid, builds a
 * cleanup function from the current configuration, and applies that function to every user of the
 * configured directory through the user adapter. The outcome is recorded on the SyncStatus passed
 * in. This class overrides sync itself, so the base doSync route only reports a failure. The
 * remaining overrides switch off single-user sync, copying, attribute and group mapping and the
 * other options. Directory selection is the only option left on.
 */
package de.priritor.usersync.builtin.disableInactive;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.AbstractConnector;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisableInactiveUsersConnector extends AbstractConnector<DisableInactiveConnectorConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(DisableInactiveUsersConnector.class);

    public DisableInactiveUsersConnector(@Nonnull ConnectorService connectorService, @Nonnull AtlasUserAdapter atlasUserAdapter, @Nonnull DisableInactiveConnectorConfiguration configuration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        // Loads an empty attribute-mapping template, since this connector maps no attributes.
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/empty.json");
    }

    @Override
    public void sync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatus syncStatus) {
        // Uses the adapter supplied by the sync function, not the one given to the constructor.
        AtlasUserAdapter atlasUserAdapter = syncFunction.getAtlasUserAdapter();
        // An invalid configuration ends the run here: the result is FAILED and the status DONE,
        // and no user is touched.
        if(!isValid()) {
            syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
            syncStatus.addMessage("Connector is not valid or unconfigured, cannot start sync");
            syncStatus.setStatus(Task.Status.DONE);
            return;
        }

        // The function is built for each run from the configuration values at that moment, so
        // changes to the configuration take effect on the next sync.
        final CleanupInactiveUsersFunction cleanupInactiveUsersFunction = new CleanupInactiveUsersFunction(configuration.isDisableByLastLoginEnabled(), configuration.getMaxDurationSinceLastLogin(), configuration.getGroupsToDisable(), atlasUserAdapter, syncStatus, configuration.isDisableUsersWithoutTimestamp(), configuration.getGroupWhitelist(), configuration.getCleanupBehaviour(), configuration.isRemoveAllGroupAssignmentsOnCleanup(), configuration.getGroupsOrRegexNotBeRemoved());
        syncStatus.setStatus(Task.Status.RUNNING);
        syncStatus.setSyncStatusResult(SyncStatus.Result.PENDING);
        try {
            logger.debug("Calling ApplyToAll");
            // Passes the status object so each user's outcome can be recorded. The simulate flag
            // also comes from the status.
            atlasUserAdapter.applyToAll(configuration.getDirectoryId(), cleanupInactiveUsersFunction, syncStatus, null, syncStatus.isSimulate());
            // The cleanup function may already have marked the run FAILED or PARTIALLY_FAILED
            // while it processed users. Only a run still marked PENDING or another result is
            // raised to SUCCESS, so those failures are not overwritten.
            if(syncStatus.getSyncStatusResult() != SyncStatus.Result.FAILED && syncStatus.getSyncStatusResult() != SyncStatus.Result.PARTIALLY_FAILED){
                syncStatus.setSyncStatusResult(SyncStatus.Result.SUCCESS);
            }
            syncStatus.setStatus(Task.Status.DONE);
        } catch (Exception e) {
            syncStatus.addMessage("Error while disabling users: " + e.getMessage());
            logger.error("CleanupConnector failed", e);
            syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
            syncStatus.setStatus(Task.Status.DONE);
        }
    }

    @Override
    protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        // sync is overridden above and never calls this, so reaching it is reported as a failure.
        syncStatusFacade.fail("doSync() is not implemented and should never be called.", logger);
    }

    @Override
    public boolean isCanSyncSingleUser() {
        // The cleanup runs over the whole directory in one pass, so syncing one user on its own is
        // not offered.
        return false;
    }

    @Override
    public boolean isCleanupConfigurable() {
        return false;
    }

    @Override
    public boolean isAllowCustomAttributeMapping() {
        return false;
    }

    @Override
    public boolean isSelectableDirectory() {
        // Of the capability flags here, this is the only one set to true, so the user can choose
        // which directory the cleanup applies to.
        return true;
    }

    @Override
    public boolean isAllowSelectingFindByAttribute() {
        return false;
    }

    @Override
    public boolean isAllowGroupConfiguration() {
        return false;
    }

    @Override
    public boolean isCanCopyUsers() {
        return false;
    }

    @Override
    @Nonnull
    protected FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) {
        // User lookup is not supported, and every call returns a failed result.
        return FindUserResult.failed("Not implemented");
    }

    @Nonnull
    @Override
    public Class<DisableInactiveConnectorConfiguration> getConfigurationClass() {
        return DisableInactiveConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return "Cleanup Inactive Users";
    }

    @Override
    @Nonnull
    public List<String> getConnectorAttributes() {
        return Collections.emptyList();
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return false;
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
