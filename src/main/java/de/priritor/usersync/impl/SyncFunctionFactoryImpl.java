/*
 * Builds the SyncFunction of each sync run by joining that run's connector and status with the
 * AtlasUserAdapter and LinchpinEventSender, which are injected once and shared by every function
 * this factory creates.
 */
package de.priritor.usersync.impl;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.LinchpinEventSender;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncFunctionFactory;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.spi.Connector;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Creates the {@link SyncFunctionImpl} of a sync run.
 */
@Named("syncFunctionFactory")
public class SyncFunctionFactoryImpl implements SyncFunctionFactory {

    /**
     * Both collaborators are set only by the injected constructor and are passed on to each
     * SyncFunctionImpl.
     */
    private final AtlasUserAdapter atlasUserAdapter;
    private final LinchpinEventSender linchpinEventSender;

    @Inject
    public SyncFunctionFactoryImpl(AtlasUserAdapter atlasUserAdapter, LinchpinEventSender linchpinEventSender) {
        this.atlasUserAdapter = atlasUserAdapter;
        this.linchpinEventSender = linchpinEventSender;
    }

    @Nonnull
    @Override
    public SyncFunction create(@Nonnull Connector<?> connector, @Nonnull SyncStatus syncStatus) {
        // A new instance on every call with nothing cached, so two calls for the same connector
        // give two separate functions.
        return new SyncFunctionImpl(connector, atlasUserAdapter, syncStatus, linchpinEventSender);
    }
}
