/*
 * Declares the user sync operations offered on top of ExternalUserSyncService: a full sync for one
 * connector, a sync of a single user by identifier, listing connectors, mapping legacy ids to
 * connector UIDs, initialization and analytics data. Both kinds of sync take a simulate flag. The
 * sync methods declare the connector, connector factory and configuration exceptions that callers
 * must handle; only the full sync overloads also declare SyncAlreadyRunningException.
 */
package de.priritor.usersync.api;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.usersync.api.exception.SyncAlreadyRunningException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.external.api.service.ExternalUserSyncService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface UserSyncService extends ExternalUserSyncService {

    /**
     * The runOnThisNode flag is the only difference from the two-argument overload below; both
     * return a SyncStatus.
     */
    SyncStatus sync(@Nonnull String connectorUID, boolean simulate, boolean runOnThisNode)
            throws ConnectorNotFoundException, ConnectorNotAvailableException, SyncAlreadyRunningException, ConnectorFactoryNotAvailableException,
            ConfigurationFailedException;

    SyncStatus sync(@Nonnull String connectorUID, boolean simulate) throws ConnectorNotFoundException, ConnectorNotAvailableException,
            SyncAlreadyRunningException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Takes an existing sync status id instead of a simulate flag and returns nothing, so progress
     * has to be read through that id.
     */
    void sync(@Nonnull String connectorUID, int syncStatusId) throws ConnectorNotFoundException, ConnectorNotAvailableException,
            SyncAlreadyRunningException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    SyncSingleUserResult syncSingleUser(@Nonnull String identifier, @Nullable MapStructuredData additionalData,
                                        @Nullable Map<String, Set<String>> attributesToOverride,
                                        @Nonnull String connectorUID, boolean simulate)
            throws ConnectorNotFoundException, ConnectorNotAvailableException, ConfigurationFailedException, ConnectorFactoryNotAvailableException;

    /**
     * Same inputs as the overload above plus a nullable overridingPrimaryAttribute.
     */
    SyncSingleUserResult syncSingleUser(@Nonnull String identifier, @Nullable MapStructuredData additionalData,
                                        @Nullable Map<String, Set<String>> attributesToOverride, @Nullable String overridingPrimaryAttribute,
                                        @Nonnull String connectorUID, boolean simulate)
            throws ConnectorNotFoundException, ConnectorNotAvailableException, ConfigurationFailedException, ConnectorFactoryNotAvailableException;

    List<LabelValue<String, String>> getAvailableConnectorNamesAndUniqueIds();

    /**
     * May return null, so callers must check the result before using it as a connector UID.
     */
    @Nullable
    String getConnectorUIDforLegacyId(int id);

    boolean isUserSyncInitialized();

    void initUserSync();

    Map<String, Object> getAnalyticsData(int consentLevel);
}
