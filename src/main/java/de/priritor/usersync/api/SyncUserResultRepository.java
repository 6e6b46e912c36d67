package de.priritor.usersync.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stores the result of each user of a sync run and reads them back, filtered and paged.
 */
public interface SyncUserResultRepository {

    void storeSyncUserResult(@Nonnull SyncUserResult syncUserResult, int syncStatusId);

    /**
     * @return the number of results stored for the sync status
     */
    int countUserSyncResults(int syncStatusId);

    /**
     * Reads one page of results, in the order they were stored.
     *
     * @param syncStatusId    the sync status the results belong to
     * @param operations      only results of these operations; all if null or empty
     * @param searchLowerCase only results whose data contain this text (lower case); all if null or empty
     * @param offset          the number of matching results to skip
     * @param limit           the maximum number of results to return
     * @return the page and the number of all matching results
     */
    @Nonnull
    CollectionAndTotal<SyncUserResult> fetchResults(int syncStatusId, @Nullable List<AtlasUserResult.Operation> operations,
                                                    @Nullable String searchLowerCase, int offset, int limit);

    /**
     * Reads results, in the order they were stored.
     *
     * @param syncStatusId the sync status the results belong to
     * @param operations   only results of these operations
     * @param start        the number of matching results to skip
     * @param count        the maximum number of results to return; all if negative
     * @return the results and the number of all matching results
     */
    @Nonnull
    CollectionAndTotal<SyncUserResult> fetchResults(int syncStatusId, @Nonnull List<AtlasUserResult.Operation> operations, int start, int count);
}
