package de.priritor.usersync.api;

import de.priritor.usersync.impl.AoSyncStatus;
import de.priritor.usersync.impl.SyncStatusAoProxy;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Repository for synchronization status objects.
 *
 */
public interface SyncStatusRepository {

    @Nonnull
    SyncStatusAoProxy create(@Nonnull String connectorUid, boolean isSimulate, boolean isScheduled);

    @Nonnull
    SyncStatusAoProxy create(@Nonnull String connectorUid, boolean isSimulate, boolean isScheduled, @Nonnull String clusterNode);

    /**
     * Get a sync status object for the given id.
     * Fetches the object from DB, if neccessary.
     *
     * @param id
     * @return an Optional containing the requested SyncStatusAoProxy or an empty optional
     */
    @Nonnull
    Optional<SyncStatusAoProxy> get(int id);

    /**
     * May return null, so callers must check the result before using it.
     */
    @Nullable
    SyncStatusAoProxy getLast(@Nonnull String connectorUid);

    @Nonnull
    List<SyncStatusAoProxy> getAll();

    @Nonnull
    List<SyncStatus> getRunningOrNew();

    /**
     * offset and limit page through the runs of one connector; countForConnector gives the total
     * to page over.
     */
    @Nonnull
    List<SyncStatusAoProxy> getAllForConnector(String connectorUid, int offset, int limit);

    /**
     * Pairs with getAllForConnector to compute the number of pages.
     */
    int countForConnector(@Nonnull String connectorUid);

    /**
     * Determines whether a connector is running on ANY node.
     *
     * @param connectorUid
     * @return true, if there is a synchronization job running for the given connector on ANY node.
     */
    boolean isRunning(@Nonnull String connectorUid);

    boolean delete(int id);

    /**
     * keepCount is the number of entries for the connector that the cleanup is meant to retain.
     */
    int cleanup( @Nonnull String connectorUid, int keepCount );

    /**
     * The age is given in seconds, not milliseconds.
     */
    int cleanup(long ageInSeconds);

    int cleanupLegacy(long ageInSeconds);

    int cleanupForDeletedConnectors();

    @Nonnull
    List<AoSyncStatus> getSyncStatusOfDeletedConnectors();
	
	int countSyncUserResults();

    int countLegacySyncStatus();

    /**
     * Marks sync runs as dead, if they are still marked as running but are stale.
     */
    void markSyncsAsDeadIfNeeded();

    int generateDummyEntriesForStatusRepoAndOtherTables(@Nonnull String connectorUid, int year);
}
