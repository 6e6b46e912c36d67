/*
 * Declares the audit callbacks for connector changes and for sync runs. A connector update
 * receives the old and new configuration text, creation receives the connector, and removal
 * receives its unique ID. Each sync callback (started, canceled, ended) receives the run's status
 * and a ConnectorService for looking up the connector.
 */
package de.priritor.usersync.auditlog;

import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.spi.Connector;

import javax.annotation.Nonnull;

public interface UserSyncAuditLogService {
    void connectorUpdated(String connectorId, String oldConfiguration, String newConfiguration);

    void connectorCreated(Connector<?> connector);

    void connectorRemoved(@Nonnull String uniqueId);

    void syncStarted(@Nonnull final SyncStatus syncStatus, @Nonnull final ConnectorService connectorService);

    void syncCanceled(@Nonnull final SyncStatus syncStatus, @Nonnull final ConnectorService connectorService);

    void syncEnded(@Nonnull final SyncStatus syncStatus, @Nonnull final ConnectorService connectorService);
}
