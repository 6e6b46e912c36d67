/*
 * Stores sync runs in Active Objects. create writes a status row and its attributes row in one
 * transaction and returns a SyncStatusAoProxy for the new id, and later reads go through such
 * proxies. NEW, RUNNING and CANCELLING count as active, and the per-connector and age cleanups
 * skip active rows. markSyncsAsDeadIfNeeded closes runs left behind by a restart or by a departed
 * node, and isRunning calls it before it counts. Deleting a run removes its messages, attributes
 * and user results before the status row.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link SyncStatusRepository} over Active Objects: each run is an {@link AoSyncStatus} row with its
 * {@link AoSyncStatusAttributes}, messages and user results, read and written through {@link SyncStatusAoProxy}.
 * <p>
 * The cleanups take an age in seconds: {@code cleanup(3600 * 24 * 7)} deletes the runs older than a week.
 */
@Named("syncStatusRepository")
public class SyncStatusRepositoryAoImpl implements SyncStatusRepository {

    private static final Logger logger = LoggerFactory.getLogger(SyncStatusRepositoryAoImpl.class);

    /**
     * NEW is active here but not in WHERE_RUNNING. A queued run is therefore returned by
     * getRunningOrNew and spared by cleanup, yet isRunning and the dead-run check ignore it.
     */
    private static final String WHERE_ACTIVE = "STATUS IN ('NEW', 'RUNNING', 'CANCELLING')";
    private static final String WHERE_RUNNING = "STATUS IN ('RUNNING', 'CANCELLING')";
    /**
     * Rows without a connector unique id are those of legacy connectors.
     */
    private static final String WHERE_LEGACY = "CONN_UID IS NULL";

    private final ActiveObjects ao;
    private final SyncUserResultRepositoryAoImpl syncUserResultRepository;
    private final ClusterNodeInformation clusterNodeInformation;
    /**
     * The time this repository was built. markSyncsAsDeadIfNeeded treats a running row of this
     * node that was last modified before it as left over from an earlier start.
     */
    private final long startedAt = System.currentTimeMillis();

    @Inject
    public SyncStatusRepositoryAoImpl(@ComponentImport ActiveObjects ao,
                                      SyncUserResultRepositoryAoImpl syncUserResultRepository,
                                      ClusterNodeInformation clusterNodeInformation) {
        this.ao = ao;
        this.syncUserResultRepository = syncUserResultRepository;
        this.clusterNodeInformation = clusterNodeInformation;
    }

    @Nonnull
    @Override
    public SyncStatusAoProxy create(@Nonnull String connectorUid, boolean isSimulate, boolean isScheduled) {
        // Runs created this way belong to the current cluster node, which markSyncsAsDeadIfNeeded
        // compares against later.
        return create(connectorUid, isSimulate, isScheduled, clusterNodeInformation.getNodeId());
    }

    @Nonnull
    @Override
    public SyncStatusAoProxy create(@Nonnull String connectorUid, boolean isSimulate, boolean isScheduled, @Nonnull String clusterNode) {
        final long now = System.currentTimeMillis();
        // Both rows are created in one transaction, so no run exists without its attributes. All
        // counters start at 0, the result at PENDING and the status at NEW.
        final int id = ao.executeInTransaction(() -> {
            final AoSyncStatus status = ao.create(AoSyncStatus.class,
                    new DBParam("CONN_UID", connectorUid),
                    new DBParam("STATUS", Task.Status.NEW.name()),
                    new DBParam("RESULT", SyncStatus.Result.PENDING.name()),
                    new DBParam("STATUS_MSG", ""),
                    new DBParam("CLUSTER_NODE", clusterNode),
                    new DBParam("CREATED_TIME", now),
                    new DBParam("LAST_MODIFIED_TIME", now),
                    new DBParam("ADDED", 0),
                    new DBParam("UPDATED", 0),
                    new DBParam("DELETED", 0),
                    new DBParam("NOT_MODIFIED", 0),
                    new DBParam("FAILED", 0),
                    new DBParam("FILTERED", 0));
            ao.create(AoSyncStatusAttributes.class,
                    new DBParam("SYNC_STATUS_ID", status.getID()),
                    new DBParam("SIMULATE", isSimulate),
                    new DBParam("SCHEDULED", isScheduled));
            return status.getID();
        });
        logger.debug("Created sync status {} for connector {}", id, connectorUid);
        // The proxy is built from the id alone, not from the entity read inside the transaction.
        return proxy(id);
    }

    @Nonnull
    @Override
    public Optional<SyncStatusAoProxy> get(int id) {
        final AoSyncStatus status = ao.executeInTransaction(() -> ao.get(AoSyncStatus.class, id));
        // The fetched row only serves as an existence check: an unknown id gives an empty
        // Optional, and a known one gives a new proxy for the id.
        return status == null ? Optional.empty() : Optional.of(proxy(id));
    }

    @Nullable
    @Override
    public SyncStatusAoProxy getLast(@Nonnull String connectorUid) {
        final AoSyncStatus[] last = find(Query.select().where("CONN_UID = ?", connectorUid).order("ID DESC").limit(1));
        // The highest id is taken as the newest run; null when the connector has no runs.
        return last.length == 0 ? null : proxy(last[0].getID());
    }

    @Nonnull
    @Override
    public List<SyncStatusAoProxy> getAll() {
        return proxies(find(Query.select().order("ID DESC")));
    }

    @Nonnull
    @Override
    public List<SyncStatus> getRunningOrNew() {
        // Oldest first, unlike the other lists, and copied into an ArrayList so the proxies can be
        // returned as a List of SyncStatus.
        return new ArrayList<>(proxies(find(Query.select().where(WHERE_ACTIVE).order("ID ASC"))));
    }

    @Nonnull
    @Override
    public List<SyncStatusAoProxy> getAllForConnector(String connectorUid, int offset, int limit) {
        // Newest first, with the offset applied after ordering: offset 20 with limit 10 returns
        // the 21st to 30th newest runs.
        return proxies(find(Query.select().where("CONN_UID = ?", connectorUid).order("ID DESC").limit(limit).offset(offset)));
    }

    @Override
    public int countForConnector(@Nonnull String connectorUid) {
        return count(Query.select().where("CONN_UID = ?", connectorUid));
    }

    @Override
    public boolean isRunning(@Nonnull String connectorUid) {
        // Dead runs are closed first, so a run left RUNNING by a restart or by a departed node
        // does not make this return true.
        markSyncsAsDeadIfNeeded();
        return count(Query.select().where("CONN_UID = ? AND " + WHERE_RUNNING, connectorUid)) > 0;
    }

    @Override
    public boolean delete(int id) {
        return ao.executeInTransaction(() -> {
            // A missing id returns false without deleting anything; the lookup and the delete
            // share one transaction.
            final AoSyncStatus status = ao.get(AoSyncStatus.class, id);
            if (status == null) {
                return false;
            }
            deleteRun(status);
            return true;
        });
    }

    @Override
    public int cleanup(@Nonnull String connectorUid, int keepCount) {
        final AoSyncStatus[] statuses = find(Query.select().where("CONN_UID = ? AND NOT " + WHERE_ACTIVE, connectorUid).order("ID DESC"));
        // Keeps the keepCount newest finished runs and deletes the rest. With 10 finished runs,
        // keepCount 3 deletes the 7 oldest, a negative keepCount is clamped to 0 and deletes all
        // 10, and keepCount 20 is clamped to 10 and deletes none. Active runs are never counted or
        // touched.
        return deleteRuns(Arrays.asList(statuses).subList(Math.min(Math.max(keepCount, 0), statuses.length), statuses.length));
    }

    /**
     * Deletes the finished runs older than the age.
     *
     * @param ageInSeconds the age in seconds
     * @return how many runs were deleted
     */
    @Override
    public int cleanup(long ageInSeconds) {
        // CREATED_TIME holds milliseconds, so the age is first turned into a millisecond cutoff.
        return deleteRuns(Arrays.asList(find(Query.select().where("CREATED_TIME < ? AND NOT " + WHERE_ACTIVE, cutoff(ageInSeconds)))));
    }

    /**
     * Deletes the runs of legacy connectors (before the unique ids) older than the age.
     *
     * @param ageInSeconds the age in seconds
     * @return how many runs were deleted
     */
    @Override
    public int cleanupLegacy(long ageInSeconds) {
        // Unlike cleanup, this does not exclude active runs: every legacy row older than the
        // cutoff is deleted, whatever its status.
        return deleteRuns(Arrays.asList(find(Query.select().where(WHERE_LEGACY + " AND CREATED_TIME < ?", cutoff(ageInSeconds)))));
    }

    @Override
    public int cleanupForDeletedConnectors() {
        // Deletes every run whose connector unique id no longer exists, whatever its status.
        return deleteRuns(getSyncStatusOfDeletedConnectors());
    }

    @Nonnull
    @Override
    public List<AoSyncStatus> getSyncStatusOfDeletedConnectors() {
        return ao.executeInTransaction(() -> {
            // The unique ids of all stored connectors are collected once, so each status row is
            // tested by a set lookup.
            final Set<String> connectorUids = Arrays.stream(ao.find(AoConnectorConfiguration.class))
                    .map(AoConnectorConfiguration::getUniqueId)
                    .collect(Collectors.toSet());
            // Legacy rows with a null CONN_UID are left out here; cleanupLegacy deals with them.
            return Arrays.stream(ao.find(AoSyncStatus.class, Query.select().where("CONN_UID IS NOT NULL")))
                    .filter(status -> !connectorUids.contains(status.getConnUID()))
                    .collect(Collectors.toList());
        });
    }

    @Override
    public int countSyncUserResults() {
        return syncUserResultRepository.countAll();
    }

    @Override
    public int countLegacySyncStatus() {
        return count(Query.select().where(WHERE_LEGACY));
    }

    /**
     * Ends the runs that are still active but cannot run any more: those of this node that started before the
     * plug-in (re)started, and those of nodes that are no longer active.
     */
    @Override
    public void markSyncsAsDeadIfNeeded() {
        final String thisNode = clusterNodeInformation.getNodeId();
        final Set<String> activeNodes = new HashSet<>(clusterNodeInformation.getActiveNodeIds());
        // Only RUNNING and CANCELLING rows are checked, so NEW rows are never marked dead here.
        for (AoSyncStatus status : find(Query.select().where(WHERE_RUNNING))) {
            // A row of this node that was untouched since this repository was built cannot belong
            // to a sync of the current start. With startedAt at 10:00, a row of this node last
            // modified at 09:58 is dead, while one modified at 10:01 is not.
            final boolean deadHere = thisNode.equals(status.getClusterNode()) && status.getLastModifiedTime() < startedAt;
            // A row with a null node never counts as gone, and the set of active nodes is read
            // once for the whole loop.
            final boolean nodeGone = status.getClusterNode() != null && !activeNodes.contains(status.getClusterNode());
            if (deadHere || nodeGone) {
                logger.warn("Sync status {} of node {} is dead, marking it failed", status.getID(), status.getClusterNode());
                final SyncStatusAoProxy proxy = proxy(status.getID());
                // The message is set first, then FAILED, then DONE, so a reader of a DONE run
                // finds the reason.
                proxy.addMessage("The sync stopped unexpectedly (the app was restarted or its node left the cluster).");
                proxy.setSyncStatusResult(SyncStatus.Result.FAILED);
                proxy.setStatus(Task.Status.DONE);
            }
        }
    }

    /**
     * Creates finished runs, one per day of the year, each with one message, to fill the tables for tests.
     */
    @Override
    public int generateDummyEntriesForStatusRepoAndOtherTables(@Nonnull String connectorUid, int year) {
        int count = 0;
        // The loop runs while the date stays in the year, so it creates 365 entries, or 366 in a
        // leap year, and returns that count.
        for (LocalDate day = LocalDate.of(year, 1, 1); day.getYear() == year; day = day.plusDays(1)) {
            // UTC midnight of the day, in the epoch milliseconds that CREATED_TIME uses.
            final long time = day.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
            // Each entry goes through create, so it gets its own transaction and the current node;
            // create stamps the current time, which is overwritten afterwards.
            final SyncStatusAoProxy status = create(connectorUid, false, true);
            status.addMessage("Generated entry for " + day);
            status.setSyncStatusResult(SyncStatus.Result.SUCCESS);
            status.setStatus(Task.Status.DONE);
            // Written after the proxy calls, so the backdated times are the row's final values.
            ao.executeInTransaction(() -> {
                final AoSyncStatus row = ao.get(AoSyncStatus.class, status.getId());
                row.setCreatedTime(time);
                row.setLastModifiedTime(time);
                row.save();
                return null;
            });
            count++;
        }
        return count;
    }

    @Nonnull
    private SyncStatusAoProxy proxy(int id) {
        return new SyncStatusAoProxy(ao, syncUserResultRepository, id);
    }

    @Nonnull
    private List<SyncStatusAoProxy> proxies(@Nonnull AoSyncStatus[] statuses) {
        // Each row becomes a proxy by its id, and the order of the array is kept.
        return Arrays.stream(statuses).map(status -> proxy(status.getID())).collect(Collectors.toList());
    }

    @Nonnull
    private AoSyncStatus[] find(@Nonnull Query query) {
        return ao.executeInTransaction(() -> ao.find(AoSyncStatus.class, query));
    }

    private int count(@Nonnull Query query) {
        return ao.executeInTransaction(() -> ao.count(AoSyncStatus.class, query));
    }

    private static long cutoff(long ageInSeconds) {
        // An ageInSeconds of 3600 gives now minus 3600000 ms, so rows created more than an hour
        // ago match; 0 gives now, so every matching row created before the call qualifies.
        return System.currentTimeMillis() - ageInSeconds * 1000L;
    }

    private int deleteRuns(@Nonnull List<AoSyncStatus> statuses) {
        return ao.executeInTransaction(() -> {
            // All given runs are deleted in one transaction. The count is the list size, including
            // runs that had no child rows.
            statuses.forEach(this::deleteRun);
            return statuses.size();
        });
    }

    private void deleteRun(@Nonnull AoSyncStatus status) {
        final int id = status.getID();
        // Messages, attributes and user results are removed before the status row they point to.
        // The messages table names its link column AO_SYNC_STATUS_ID, while the attributes table
        // uses SYNC_STATUS_ID.
        ao.deleteWithSQL(AoSyncStatusMessage.class, "AO_SYNC_STATUS_ID = ?", id);
        ao.deleteWithSQL(AoSyncStatusAttributes.class, "SYNC_STATUS_ID = ?", id);
        syncUserResultRepository.deleteResults(id);
        ao.delete(status);
    }
}
