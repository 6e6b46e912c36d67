package de.priritor.usersync.impl;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * One message of a sync run, in the order added (column AO_SYNC_STATUS_ID points at the run).
 */
public interface AoSyncStatusMessage extends Entity {

    @StringLength(StringLength.UNLIMITED)
    String getMessage();

    void setMessage(String message);

    AoSyncStatus getAoSyncStatus();

    void setAoSyncStatus(AoSyncStatus aoSyncStatus);
}
