package de.priritor.usersync.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.spi.Connector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tells other plug-ins (Linchpin) about finished syncs and updated users, for connectors that map Confluence
 * content properties.
 */
public interface LinchpinEventSender {

    /**
     * Publishes an event after a sync of the connector ended.
     */
    void sendSyncHappenedEvent(@Nonnull SyncStatus syncStatus, @Nonnull Connector<?> connector);

    /**
     * Publishes an event after a single user was synced by the connector.
     */
    void sendUserUpdatedEvent(@Nullable AtlasUserResult atlasUserResult, @Nonnull Connector<?> connector);
}
