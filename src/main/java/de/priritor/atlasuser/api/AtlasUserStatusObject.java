package de.priritor.atlasuser.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;

/** Collects the results of a run over many users and counts them by operation; cancelling it stops the run. */
public interface AtlasUserStatusObject extends CancelHandle {

    void add(AtlasUserResult atlasUserResult);

    /** Counts a user that was filtered out before any operation. */
    void addFiltered();

    int getAddedCount();

    int getUpdatedCount();

    int getDeletedCount();

    int getNotModifiedCount();

    int getFailedCount();

    int getFilteredCount();

    /** The number of results stored. */
    int getResultCount();
}
