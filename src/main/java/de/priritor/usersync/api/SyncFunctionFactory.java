package de.priritor.usersync.api;

import de.priritor.usersync.spi.Connector;

import javax.annotation.Nonnull;

/**
 * Creates the {@link SyncFunction} of a sync run.
 */
public interface SyncFunctionFactory {

    @Nonnull
    SyncFunction create(@Nonnull Connector<?> connector, @Nonnull SyncStatus syncStatus);
}
