/*
 * Stands in for a stored connector whose type cannot be used, with an
 * UnavailableConnectorConfiguration that holds little more than its unique id. Every capability
 * flag is false. Each operation that would need the real connector reports a failure instead: a
 * sync fails through the status facade, and a user lookup returns a failed FindUserResult.
 */
package de.priritor.usersync.impl;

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
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands for a stored connector whose factory is not registered (e.g. its plug-in is disabled), so that it is still
 * listed and can be deleted. It can neither sync nor be edited.
 */
public class UnavailableConnector extends AbstractConnector<UnavailableConnectorConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(UnavailableConnector.class);

    public UnavailableConnector(@Nonnull ConnectorService connectorService, @Nonnull AtlasUserAdapter atlasUserAdapter,
                                @Nonnull UnavailableConnectorConfiguration configuration) throws ConfigurationFailedException {
        // Declared to throw ConfigurationFailedException, which only the parent constructor can
        // raise here.
        super(connectorService, atlasUserAdapter, configuration, false, 0, null);
    }

    @Override
    protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        // If a sync is started anyway, the run is failed through the facade and nothing else is
        // done.
        syncStatusFacade.fail("The connector is not available", logger);
    }

    @Nonnull
    @Override
    protected FindUserResult findUser(@Nonnull String identifier, @Nullable MapStructuredData additionalData) {
        // A single-user lookup fails with the same reason instead of throwing.
        return FindUserResult.failed("The connector is not available");
    }

    @Nonnull
    @Override
    public Class<UnavailableConnectorConfiguration> getConfigurationClass() {
        return UnavailableConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return "Unavailable";
    }

    @Nonnull
    @Override
    public List<String> getConnectorAttributes() {
        // There are no connector attributes, and with isAllowCustomConnectorAttributes false there
        // are no custom ones either.
        return Collections.emptyList();
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return false;
    }

    @Override
    public boolean isCanSync() {
        // isCanSync, isCanSyncSingleUser and isCanBeScheduled are all false, so doSync and
        // findUser are reached only by a caller that ignores these flags.
        return false;
    }

    @Override
    public boolean isCanSyncSingleUser() {
        return false;
    }

    @Override
    public boolean isCanBeScheduled() {
        return false;
    }

    @Override
    public boolean isEditable() {
        // The connector is not editable and reports itself as invalid.
        return false;
    }

    @Override
    public boolean isValid() {
        return false;
    }
}
