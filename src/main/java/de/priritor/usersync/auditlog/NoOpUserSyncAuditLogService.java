/*
 * Implements every audit callback as an empty method, so audit calls are accepted and discarded.
 * DelegatingUserSyncAuditLogService uses this class when the audit log API is unsupported or its
 * AuditService cannot be loaded, so callers never need to check which implementation is active.
 */
package de.priritor.usersync.auditlog;

import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.spi.Connector;

import javax.annotation.Nonnull;

public class NoOpUserSyncAuditLogService implements UserSyncAuditLogService {

    /**
     * Arguments are never read, so null values cause no error in any method here.
     */
    @Override
    public void connectorUpdated(final String connectorId, final String oldConfiguration, final String newConfiguration) {
        // method intentionally empty
    }

    @Override
    public void connectorCreated(final Connector<?> connector) {
        // method intentionally empty
    }

    @Override
    public void connectorRemoved(@Nonnull final String uniqueId) {
        // method intentionally empty
    }

    @Override
    public void syncStarted(@Nonnull final SyncStatus syncStatus, @Nonnull final ConnectorService connectorService) {
        // method intentionally empty
    }

    @Override
    public void syncCanceled(@Nonnull final SyncStatus syncStatus, @Nonnull final ConnectorService connectorService) {
        // method intentionally empty
    }

    @Override
    public void syncEnded(@Nonnull final SyncStatus syncStatus, @Nonnull final ConnectorService connectorService) {
        // method intentionally empty
    }
}
