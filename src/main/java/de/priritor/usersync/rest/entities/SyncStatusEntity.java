/*
 * Wraps a SyncStatus for JSON output and adds optional per-user results, a result message and
 * connector support information that the status itself does not hold. Almost every getter
 * delegates to the wrapped status on each call, while the three added values are set only through
 * the constructors. The one-argument constructor leaves them null, the three-argument one fills
 * the results and the message, and the four-argument one chains to it and adds the support
 * information. A computed _self link points back to this status by its id.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.ConnectorSupportInformation;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncUserResult;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonAutoDetect
@JsonPropertyOrder({"status", "statusMessage", "result", "addedCount", "resultCount", "notModifiedCount", "failedCount", "updatedCount", "deletedCount", "filteredCount", "messages", "clusterNode", "connectorUID", "lastModified", "created", "duration", "id", "resultMessage", "resultFilePath", "syncUserResults", "connectorSupportInformation"})
public class SyncStatusEntity {
    private final SyncStatus syncStatus;
    // Stays null unless a constructor that takes the results is used.
    private Collection<SyncUserResult> syncUserResults = null;
    @Nullable
    private String resultMessage = null;
    @Nullable
    private ConnectorSupportInformation connectorSupportInformation = null;

    public SyncStatusEntity(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public SyncStatusEntity(@Nonnull SyncStatus syncStatus, @Nonnull final Collection<SyncUserResult> syncUserResults, @Nullable final String resultMessage) {
        this.syncStatus = syncStatus;
        this.syncUserResults = syncUserResults;
        this.resultMessage = resultMessage;
    }

    public SyncStatusEntity(@Nonnull SyncStatus syncStatus, @Nonnull final Collection<SyncUserResult> syncUserResults, @Nullable final String resultMessage, @Nullable final ConnectorSupportInformation supportInformation) {
        // Delegates so the three shared fields are set in one place before the support information
        // is added.
        this(syncStatus, syncUserResults, resultMessage);
        this.connectorSupportInformation = supportInformation;
    }

    @Nonnull
    public Task.Status getStatus() {
        return this.syncStatus.getStatus();
    }

    // Serialized under the getter's bean name, syncStatusResult.
    public SyncStatus.Result getSyncStatusResult() {
        return this.syncStatus.getSyncStatusResult();
    }

    public List<String> getMessages() {
        return this.syncStatus.getMessages();
    }

    public String getConnectorUID() {
        return this.syncStatus.getConnectorUID();
    }

    public int getId() {
        return this.syncStatus.getId();
    }

    public String getClusterNode() {
        return this.syncStatus.getClusterNode();
    }

    public int getAddedCount() {
        return this.syncStatus.getAddedCount();
    }

    public int getUpdatedCount() {
        return this.syncStatus.getUpdatedCount();
    }

    public int getDeletedCount() {
        return this.syncStatus.getDeletedCount();
    }

    public int getFilteredCount() {
        return this.syncStatus.getFilteredCount();
    }

    public int getNotModifiedCount() {
        return this.syncStatus.getNotModifiedCount();
    }

    public int getFailedCount() {
        return this.syncStatus.getFailedCount();
    }

    public String getCreated() {
        return this.syncStatus.getCreated();
    }

    public String getLastModified() {
        return this.syncStatus.getLastModified();
    }

    public long getDuration() {
        return this.syncStatus.getDuration();
    }

    public int getResultCount() {
        return this.syncStatus.getResultCount();
    }

    // Null when built with the one-argument constructor; otherwise the collection given, not a
    // copy.
    public Collection<SyncUserResult> getSyncUserResults() {
        return this.syncUserResults;
    }

    @Nullable
    public String getResultMessage() {
        return this.resultMessage;
    }

    public String getResultFilePath() {
        return this.syncStatus.getResultFilePath();
    }

    // Serialized under the getter's bean name, syncStatusMessage.
    public String getSyncStatusMessage() {
        return this.syncStatus.getStatusMessage();
    }

    public boolean isSimulate() {
        return this.syncStatus.isSimulate();
    }

    public boolean isScheduled() {
        return this.syncStatus.isScheduled();
    }

    @Nullable
    public ConnectorSupportInformation getConnectorSupportInformation() {
        return this.connectorSupportInformation;
    }

    // Built from the status id, so id 42 gives /syncstatus/42, and written under the key _self
    // instead of the bean name selfLink.
    @JsonProperty("_self")
    public String getSelfLink() {
        return "/syncstatus/" + this.getId();
    }
}
