/*
 * Presents one connector to the REST layer as a view that can be written as JSON. Jackson finds
 * its properties through the public getters and through the two package-private getters marked
 * with @JsonProperty. Most getters delegate to the wrapped Connector on every call, so they
 * reflect its current state. The validation result, sync status, host attributes, directory
 * selection and notifications are fixed at construction and returned as given. The next scheduled
 * sync is the one value computed here, from the connector's configuration and the cron validator.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.cronexpressionrest.CronExpressionValidator;
import de.priritor.retransform.frontend.TargetTypeMap;
import de.priritor.usersync.api.Notification;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Auto-detection exposes public getters and is-methods as JSON properties, and unknown properties
 * are ignored when JSON is read into this type.
 */
@JsonAutoDetect
@JsonIgnoreProperties(
        ignoreUnknown = true
)
public class ConnectorEntity {
    /**
     * Source of nearly all capability flags and identity data; being final, it is never swapped
     * after construction.
     */
    private final Connector<?> connector;
    /**
     * May be null; getSyncStatus passes it through unchanged.
     */
    private final SyncStatus syncStatus;
    /**
     * May be null; getHostApplicationAttributes substitutes an empty map for it.
     */
    private final Map<String, String> hostApplicationAttributes;
    private final DirectorySelection directorySelection;
    /**
     * Used only by getNextScheduledSync, to turn the configured cron expression into a timestamp.
     */
    private final CronExpressionValidator cronExpressionValidator;
    private final ValidationResult validationResult;
    private final List<Notification> notifications;

    public ConnectorEntity(
            final @Nonnull Connector<?> connector,
            final @Nonnull ValidationResult validationResult,
            final @Nullable Map<String, String> hostApplicationAttributes,
            final @Nullable SyncStatus syncStatus,
            final @Nonnull DirectorySelection directorySelection,
            final @Nonnull List<Notification> notifications,
            final CronExpressionValidator cronExpressionValidator) {
        this.connector = connector;
        this.validationResult = validationResult;
        this.syncStatus = syncStatus;
        this.hostApplicationAttributes = hostApplicationAttributes;
        this.directorySelection = directorySelection;
        this.notifications = notifications;
        this.cronExpressionValidator = cronExpressionValidator;
    }

    public String getUniqueId() {
        return this.connector.getUniqueId();
    }

    public ConnectorConfiguration getConfiguration() {
        return this.connector.getConfiguration();
    }

    /**
     * Uses the connector's runtime class, so two connectors of the same implementation report the
     * same type; the canonical name is null for anonymous or local classes.
     */
    public String getType() {
        return this.connector.getClass().getCanonicalName();
    }

    public String getTypeDisplayName() {
        return this.connector.getTypeDisplayName();
    }

    @JsonProperty
    List<String> getConnectorAttributes() {
        return this.connector.getConnectorAttributes();
    }

    public boolean isAllowCustomConnectorAttributes() {
        return this.connector.isAllowCustomConnectorAttributes();
    }

    public boolean isAllowCustomAttributeMapping() {
        return this.connector.isAllowCustomAttributeMapping();
    }

    public boolean isAllowSelectingFindByAttribute() {
        return this.connector.isAllowSelectingFindByAttribute();
    }

    public boolean isEditable() {
        return this.connector.isEditable();
    }

    public boolean isSelectableGroupAttribute() {
        return this.connector.isSelectableGroupAttribute();
    }

    public boolean isCleanupConfigurable() {
        return this.connector.isCleanupConfigurable();
    }

    public boolean isCanCopyUsers() {
        return this.connector.isCanCopyUsers();
    }

    public TargetTypeMap getAttributeMappingTemplates() {
        return this.connector.getAttributeMappingTemplates();
    }

    @JsonProperty
    Map<String, String> getHostApplicationAttributes() {
        if (this.hostApplicationAttributes != null) {
            return this.hostApplicationAttributes;
        }
        return Collections.emptyMap();
    }

    public long getLastUpdated() {
        return this.connector.getLastUpdated();
    }

    public String getLastUpdatedUTC() {
        return DateFormat.getDateTimeInstance().format(new Date(this.connector.getLastUpdated()));
    }

    /**
     * Reported as the JSON property valid and taken from the validation result given at
     * construction, so it is not recomputed when the connector changes.
     */
    public boolean isValid() {
        return this.validationResult.isValid();
    }

    public ValidationResult getValidationResult() {
        return this.validationResult;
    }

    public @Nullable SyncStatus getSyncStatus() {
        return this.syncStatus;
    }

    public boolean isCanBeScheduled() {
        return this.connector.isCanBeScheduled();
    }

    /**
     * Reads the configuration on each call. An unscheduled connector yields -1; otherwise the
     * validator's result for the configured cron expression is returned as is.
     */
    public long getNextScheduledSync() {
        ConnectorConfiguration config = this.connector.getConfiguration();
        if (!config.isScheduled()) {
            return -1;
        }
        return this.cronExpressionValidator.getNextScheduledSyncAsLong(config.getCronExpression());
    }

    public boolean isCanSync() {
        return this.connector.isCanSync();
    }

    /**
     * Comes from the connector's configuration rather than the connector itself, unlike the
     * capability flag isCanSync.
     */
    public boolean isSyncEnabled() {
        return this.connector.getConfiguration().isSyncEnabled();
    }

    public boolean isCanSyncSingleUser() {
        return this.connector.isCanSyncSingleUser();
    }

    public boolean isSelectableDirectory() {
        return this.connector.isSelectableDirectory();
    }

    public boolean isAllowCreatingNewDirectory() {
        return this.connector.isAllowCreatingNewDirectory();
    }

    public boolean isAllowGroupConfiguration() {
        return this.connector.isAllowGroupConfiguration();
    }

    public DirectorySelection getDirectorySelection() {
        return this.directorySelection;
    }

    public boolean isAuthorizationRequired() {
        return this.connector.isAuthorizationRequired();
    }

    @Nullable
    public String getAuthorizationCodeUrl() {
        return this.connector.getAuthorizationCodeUrl();
    }

    /**
     * Exposed as canHaveRequiredGroupsGroovyExpression although it reads the connector's
     * isCanUseRequiredConnectorGroupsGroovy, so the JSON name is set by this getter and not by the
     * connector.
     */
    public boolean isCanHaveRequiredGroupsGroovyExpression() {
        return this.connector.isCanUseRequiredConnectorGroupsGroovy();
    }

    public boolean isNew() {
        return this.connector.isNew();
    }

    public boolean isCanOverrideDefaultConnectTimeoutForOkHttp() {
        return this.connector.isCanOverrideDefaultConnectTimeoutForOkHttp();
    }

    /**
     * Returns the list passed to the constructor, not a copy, so later changes by its owner show
     * up here.
     */
    public List<Notification> getNotifications() {
        return this.notifications;
    }

    public boolean isCanHaveRequiredGroups() {
        return this.connector.isCanHaveRequiredGroups();
    }

    public boolean isHasProvisioningSettings() {
        return this.connector.isHasProvisioningSettings();
    }

    /**
     * Same pattern: the JSON name canFetchRequiredGroups comes from this getter, while the value
     * comes from isCanFetchRequiredConnectorGroups.
     */
    public boolean isCanFetchRequiredGroups() {
        return this.connector.isCanFetchRequiredConnectorGroups();
    }

    public boolean isCanUseRequiredConnectorGroupsServerFilter() {
        return this.connector.isCanUseRequiredConnectorGroupsServerFilter();
    }

    public boolean isCanGenerateSyncResult() {
        return this.connector.isCanGenerateSyncResult();
    }
}
