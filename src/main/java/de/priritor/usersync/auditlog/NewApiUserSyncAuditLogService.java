/*
 * Turns user sync connector and sync run notifications into events for the host's AuditService.
 * Creating or removing a connector writes one event with the connector's unique ID as the affected
 * object. An update first diffs the old and new configuration text and writes an event only if the
 * diff yields changed values, with secret fields masked. Sync start, end and cancel all go through
 * createSyncEvent, which loads the connector through the given ConnectorService. All events share
 * one category and one object type.
 */
package de.priritor.usersync.auditlog;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditAttribute;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.AuditType;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.audit.entity.CoverageArea;
import com.atlassian.audit.entity.CoverageLevel;

import de.priritor.commons.util.DiffUtil;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewApiUserSyncAuditLogService implements UserSyncAuditLogService {
    private static final Logger logger = LoggerFactory.getLogger(NewApiUserSyncAuditLogService.class);
    private final AuditService auditService;

    /**
     * This list is empty, so no configuration path is skipped when diff changes are turned into
     * changed values.
     */
    private final Collection<String> pathsToIgnore = Collections.emptyList();
    /**
     * Values at these paths are masked in the audit changed values and, through redact, in warning
     * logs. redact drops the leading slash so it can match the bare key name.
     */
    private final Collection<String> pathToRedact = Arrays.asList("/clientSecret", "/apiToken");

    private static final String UID_TEXT = "Connector Unique ID";
    private static final String NAME_TEXT = "Connector Name";
    private static final String SYNC_STATUS_ID_TEXT = "Sync Status ID";

    private static final String CATEGORY = "User Sync";
    private static final String TYPE = "Connector";

    public NewApiUserSyncAuditLogService(final AuditService auditService) {
        this.auditService = auditService;
    }

    @Override
    public void connectorUpdated(final String connectorId, final String oldConfiguration, final String newConfiguration) {
        List<DiffUtil.Change> changes;
        try {
            changes = DiffUtil.diff(oldConfiguration, newConfiguration);
        } catch (final Exception e) {
            // Log both configurations, redacted, to help analyse the failed diff
            if (logger.isWarnEnabled()) {
                logger.warn("Failed to calculate diff: {}", redact(e.getMessage()));
                logger.warn("Old: {}", JSONUtil.asJson(redact(oldConfiguration)));
                logger.warn("New: {}", JSONUtil.asJson(redact(newConfiguration)));
            }
            // When the diff fails, an update event is still written, with one synthetic change
            // whose path is empty and whose text carries the redacted error message.
            changes = Collections.singletonList(new DiffUtil.Change("", "Calculating diff failed: " + redact(e.getMessage()), null));
        }

        // Applies the ignore and redact paths. An empty result, for example from identical old and
        // new configurations, means no event is written.
        final List<ChangedValue> changedValues = AuditLogUtil.toChangedValues(changes, pathsToIgnore, pathToRedact);
        if (changedValues.isEmpty()) {
            logger.debug("Connector {} is not changed", connectorId);
            return;
        }

        // CATEGORY and the action text are passed as i18n keys. The affected object is the
        // connector ID with the type Connector.
        final AuditType auditType = AuditType.fromI18nKeys(CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY, "Connector updated").build();
        final AuditResource affectedObject = AuditResource.builder(connectorId, TYPE).build();
        final AuditEvent event = AuditEvent.builder(auditType).affectedObject(affectedObject).changedValues(changedValues).build();

        auditService.audit(event);
    }

    /**
     * @return the text (a configuration, or a parser's message quoting one) with the values of the paths to redact
     * shown as {@value AuditLogUtil#REDACTED}
     */
    private String redact(final String configuration) {
        String ret = configuration;
        for (final String path : pathToRedact) {
            // The pattern matches the quoted key, then optional whitespace, a colon, optional
            // whitespace and a JSON string literal, skipping escaped characters inside it. It
            // keeps the key part through $1 and replaces only the literal with the quoted
            // AuditLogUtil.REDACTED. For example, "apiToken": "a\"b" keeps "apiToken": and loses
            // the whole value. Only string values are matched, and the key is found at any nesting
            // depth. A null input stays null through every path.
            ret = ret == null ? null : ret.replaceAll("(\"" + path.substring(1) + "\"\\s*:\\s*)\"(?:[^\"\\\\]|\\\\.)*\"", "$1\"" + AuditLogUtil.REDACTED + "\"");
        }
        return ret;
    }

    @Override
    public void connectorCreated(@Nonnull final Connector<?> connector) {
        final AuditType auditType = AuditType.fromI18nKeys(CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY, "Connector created").build();
        // The affected object here is the connector's unique ID, while sync events use the
        // connector's name.
        final AuditResource affectedObject = AuditResource.builder(connector.getUniqueId(), TYPE).build();
        final AuditEvent event = AuditEvent.builder(auditType).affectedObject(affectedObject).build();

        auditService.audit(event);
    }

    @Override
    public void connectorRemoved(@Nonnull final String uniqueId) {
        final AuditType auditType = AuditType.fromI18nKeys(CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY, "Connector removed").build();
        final AuditResource affectedObject = AuditResource.builder(uniqueId, TYPE).build();
        final AuditEvent event = AuditEvent.builder(auditType).affectedObject(affectedObject).build();

        auditService.audit(event);
    }

    private void createSyncEvent(@Nonnull final String title, @Nonnull final SyncStatus syncStatus, @Nonnull final ConnectorService connectorService) {
        final Connector<?> connector;
        try {
            // If the connector cannot be loaded for any of these three reasons, only a warning is
            // logged and no event is written for this sync.
            connector = connectorService.getConnectorByUniqueId(syncStatus.getConnectorUID()).getConnector();
        } catch (ConnectorNotFoundException | ConnectorFactoryNotAvailableException | ConfigurationFailedException e) {
            logger.warn("Failed to load connector", e);
            return;
        }

        // For example, a scheduled run that ends gives the action text "Scheduled Sync Ended". Any
        // run not marked as scheduled counts as manual.
        final String prefix = syncStatus.isScheduled() ? "Scheduled " : "Manual ";
        final String fullTitle = prefix + title;

        // The connector's name, unique ID and sync status ID are attached as extra attributes, so
        // each event can be tied to one run.
        final AuditResource affectedObject = AuditResource.builder(connector.getName(), TYPE).build();
        final AuditAttribute nameAttr = AuditAttribute.fromI18nKeys(NAME_TEXT, connector.getName()).build();
        final AuditAttribute uidAttr = AuditAttribute.fromI18nKeys(UID_TEXT, connector.getUniqueId()).build();
        final AuditAttribute syncStatusIdAttr = AuditAttribute.fromI18nKeys(SYNC_STATUS_ID_TEXT, String.valueOf(syncStatus.getId())).build();

        final AuditType auditType = AuditType.fromI18nKeys(CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY, fullTitle)
                                             .build();

        final AuditEvent event = AuditEvent.builder(auditType)
                                           .affectedObject(affectedObject)
                                           .extraAttribute(nameAttr)
                                           .extraAttribute(uidAttr)
                                           .extraAttribute(syncStatusIdAttr)
                                           .build();

        auditService.audit(event);
    }

    @Override
    public void syncStarted(@Nonnull final SyncStatus syncStatus, @Nonnull final ConnectorService connectorService) {
        // The three sync callbacks differ only in the title they pass to createSyncEvent.
        createSyncEvent("Sync Started", syncStatus, connectorService);
    }

    @Override
    public void syncEnded(@Nonnull final SyncStatus syncStatus, @Nonnull final ConnectorService connectorService) {
        createSyncEvent("Sync Ended", syncStatus, connectorService);
    }

    @Override
    public void syncCanceled(@Nonnull final SyncStatus syncStatus, @Nonnull final ConnectorService connectorService) {
        createSyncEvent("Sync Canceled", syncStatus, connectorService);
    }
}
