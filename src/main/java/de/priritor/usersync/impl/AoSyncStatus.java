package de.priritor.usersync.impl;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * The stored state of one sync run: status, result, counters and the connector it belongs to. Its messages are
 * {@link AoSyncStatusMessage}s, its simulate and scheduled flags {@link AoSyncStatusAttributes}.
 */
public interface AoSyncStatus extends Entity {

    /** The unique id of the connector. */
    String getConnUID();

    void setConnUID(String connUID);

    /** The int id of a legacy connector; set only on runs from before the unique ids. */
    int getConnectorId();

    void setConnectorId(int connectorId);

    /** A {@link de.priritor.commons.task.api.Task.Status} name. */
    String getStatus();

    void setStatus(String status);

    /** A {@link de.priritor.usersync.api.SyncStatus.Result} name. */
    String getResult();

    void setResult(String result);

    @StringLength(StringLength.UNLIMITED)
    String getStatusMsg();

    void setStatusMsg(String statusMsg);

    String getClusterNode();

    void setClusterNode(String clusterNode);

    long getCreatedTime();

    void setCreatedTime(long createdTime);

    long getLastModifiedTime();

    void setLastModifiedTime(long lastModifiedTime);

    int getAdded();

    void setAdded(int added);

    int getUpdated();

    void setUpdated(int updated);

    int getDeleted();

    void setDeleted(int deleted);

    int getNotModified();

    void setNotModified(int notModified);

    int getFailed();

    void setFailed(int failed);

    int getFiltered();

    void setFiltered(int filtered);

    @StringLength(StringLength.UNLIMITED)
    String getResultFilePath();

    void setResultFilePath(String resultFilePath);
}
