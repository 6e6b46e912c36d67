package de.priritor.usersync.impl;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

/**
 * The flags of a sync run that do not change after its start; its key is the id of the {@link AoSyncStatus}.
 */
public interface AoSyncStatusAttributes extends RawEntity<Integer> {

    @NotNull
    @PrimaryKey("SYNC_STATUS_ID")
    int getSyncStatusId();

    boolean isSimulate();

    void setSimulate(boolean simulate);

    boolean isScheduled();

    void setScheduled(boolean scheduled);
}
