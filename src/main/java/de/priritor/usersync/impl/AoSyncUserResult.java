package de.priritor.usersync.impl;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * The result of one user in a sync run, as JSON, with its operation and a lower-case text to search it by.
 */
public interface AoSyncUserResult extends Entity {

    /** The id of the {@link AoSyncStatus} of the run. */
    int getSyncStatusId();

    void setSyncStatusId(int syncStatusId);

    /** An {@link de.priritor.atlasuser.api.user.AtlasUserResult.Operation} name. */
    String getOperation();

    void setOperation(String operation);

    /** The attribute values and the message of the result in lower case. */
    @StringLength(StringLength.UNLIMITED)
    String getSearchText();

    void setSearchText(String searchText);

    /** The {@link de.priritor.usersync.api.SyncUserResult} as JSON. */
    @StringLength(StringLength.UNLIMITED)
    String getResultJson();

    void setResultJson(String resultJson);
}
