package de.priritor.usersync.external.api.service;

import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.external.api.model.ExternalSyncSingleUserResult;

import javax.annotation.Nonnull;

/**
 * User Sync as other plug-ins call it (exported as an OSGi service).
 */
public interface ExternalUserSyncService {

    /**
     * Syncs one user with a connector, for real (no simulation).
     *
     * @param identifier   the identifier of the user in the connector's external system
     * @param connectorUID the unique id of the connector
     * @return the outcome
     */
    @Nonnull
    ExternalSyncSingleUserResult syncSingleUser(@Nonnull String identifier, @Nonnull String connectorUID)
            throws ConnectorNotAvailableException, ConnectorFactoryNotAvailableException, ConfigurationFailedException, ConnectorNotFoundException;
}
