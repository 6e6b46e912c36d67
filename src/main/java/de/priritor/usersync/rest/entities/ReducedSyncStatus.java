/*
 * Flattens a SyncStatus into a value object for history lists: each field is read from the status
 * once in the constructor, and the getters only return those copies. The entity therefore does not
 * follow later changes of the run it was built from. Messages and results of the run are not
 * copied, and Jackson serializes what is kept through the getters.
 */
package de.priritor.usersync.rest.entities;

import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.SyncStatus;

import javax.annotation.Nonnull;

/**
 * A sync run for the history lists: state and counters, without messages and results (read once on creation).
 */
public class ReducedSyncStatus {
    private final int id;
    private final String connectorUID;
    /**
     * Two states are kept side by side: status is the task's state, syncStatusResult the sync's
     * result; each is copied on its own.
     */
    private final Task.Status status;
    private final SyncStatus.Result syncStatusResult;
    /**
     * Timestamps stay the strings SyncStatus gives; nothing here parses or reformats them.
     */
    private final String created;
    private final String lastModified;
    private final long duration;
    /**
     * The five counters are copied as they are; nothing here sums them or checks them against each
     * other, so any total is left to the client.
     */
    private final int addedCount;
    private final int updatedCount;
    private final int deletedCount;
    private final int notModifiedCount;
    private final int failedCount;
    private final int filteredCount;
    private final boolean simulate;
    private final boolean scheduled;
    /**
     * Copied without a null check, like the other reference fields.
     */
    private final String clusterNode;

    public ReducedSyncStatus(@Nonnull SyncStatus syncStatus) {
        this.id = syncStatus.getId();
        this.connectorUID = syncStatus.getConnectorUID();
        this.status = syncStatus.getStatus();
        this.syncStatusResult = syncStatus.getSyncStatusResult();
        this.created = syncStatus.getCreated();
        this.lastModified = syncStatus.getLastModified();
        this.duration = syncStatus.getDuration();
        this.addedCount = syncStatus.getAddedCount();
        this.updatedCount = syncStatus.getUpdatedCount();
        this.deletedCount = syncStatus.getDeletedCount();
        this.notModifiedCount = syncStatus.getNotModifiedCount();
        this.failedCount = syncStatus.getFailedCount();
        this.filteredCount = syncStatus.getFilteredCount();
        this.simulate = syncStatus.isSimulate();
        this.scheduled = syncStatus.isScheduled();
        this.clusterNode = syncStatus.getClusterNode();
    }

    public int getId() {
        return id;
    }

    public String getConnectorUID() {
        return connectorUID;
    }

    public Task.Status getStatus() {
        return status;
    }

    public SyncStatus.Result getSyncStatusResult() {
        return syncStatusResult;
    }

    public String getCreated() {
        return created;
    }

    public String getLastModified() {
        return lastModified;
    }

    public long getDuration() {
        return duration;
    }

    public int getAddedCount() {
        return addedCount;
    }

    public int getUpdatedCount() {
        return updatedCount;
    }

    public int getDeletedCount() {
        return deletedCount;
    }

    public int getNotModifiedCount() {
        return notModifiedCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public int getFilteredCount() {
        return filteredCount;
    }

    public boolean isSimulate() {
        return simulate;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public String getClusterNode() {
        return clusterNode;
    }
}
