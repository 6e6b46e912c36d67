/*
 * Chooses once, when the bean is built, where every user sync audit call goes, and then forwards
 * each call to that choice unchanged. If AuditLogUtil reports that the host supports the audit log
 * API and an AuditService can be looked up, events go to NewApiUserSyncAuditLogService. Otherwise
 * they go to NoOpUserSyncAuditLogService and are dropped. The choice never changes for the
 * lifetime of the bean.
 */
package de.priritor.usersync.auditlog;

import com.atlassian.audit.api.AuditService;
import com.atlassian.sal.api.component.ComponentLocator;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.spi.Connector;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DelegatingUserSyncAuditLogService implements UserSyncAuditLogService {

    private static final Logger logger = LoggerFactory.getLogger(DelegatingUserSyncAuditLogService.class);

    /**
     * Every constructor branch assigns this exactly once, so it is never null after construction.
     */
    private final UserSyncAuditLogService delegate;

    @Inject
    public DelegatingUserSyncAuditLogService(final AtlasCompatApiFactory atlasCompatApiFactory) {
        if (AuditLogUtil.supportsAuditLogApi(atlasCompatApiFactory)) {
            // The service is looked up from the host's component registry, not injected. A null
            // result means the API check passed but the service is unavailable, so an error is
            // logged before falling back to the no-op delegate.
            final AuditService auditService = ComponentLocator.getComponent(AuditService.class);
            if (auditService == null) {
                logger.error("Failed to load AuditService.class, falling back to NoOp-Implementation!");
                delegate = new NoOpUserSyncAuditLogService();
            } else {
                delegate = new NewApiUserSyncAuditLogService(auditService);
            }

        } else {
            delegate = new NoOpUserSyncAuditLogService();
        }
    }

    @Override
    public void connectorUpdated(final String connectorId, final String oldConfiguration, final String newConfiguration) {
        // This method and the five below only forward to the delegate fixed in the constructor;
        // they add no checks of their own.
        delegate.connectorUpdated(connectorId, oldConfiguration, newConfiguration);
    }

    @Override
    public void connectorCreated(final Connector<?> connector) {
        delegate.connectorCreated(connector);
    }

    @Override
    public void connectorRemoved(@Nonnull final String uniqueId) {
        delegate.connectorRemoved(uniqueId);
    }

    @Override
    public void syncStarted(@Nonnull final SyncStatus syncStatus, @Nonnull final ConnectorService connectorService) {
        delegate.syncStarted(syncStatus, connectorService);
    }

    @Override
    public void syncEnded(@Nonnull final SyncStatus syncStatus, @Nonnull final ConnectorService connectorService) {
        delegate.syncEnded(syncStatus, connectorService);
    }

    @Override
    public void syncCanceled(@Nonnull final SyncStatus syncStatus, @Nonnull final ConnectorService connectorService) {
        delegate.syncCanceled(syncStatus, connectorService);
    }
}
