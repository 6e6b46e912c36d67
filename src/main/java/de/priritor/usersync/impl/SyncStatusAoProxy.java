/*
 * Presents one sync status row, identified by its id, as a SyncStatus whose getters and setters
 * read and write the Active Objects entity directly. Nearly every call reloads the AoSyncStatus
 * row by id inside a transaction, so values are not cached; the simulate and scheduled flags are
 * the exception, read once from the attributes entity in the constructor. Each setter and counter
 * update also stamps the last-modified time, which getDuration and getLastModified report.
 * Per-user results passed to add update the counters and the partial-failure result and are stored
 * through the SyncUserResultRepository under this id. A missing row surfaces as NotFoundException.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.SyncUserResultRepository;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect
/** A proxy implementation used by {@link SyncStatusRepositoryAoImpl} to work as a read/write interface for a {@link AoSyncStatus} instance. */
public class SyncStatusAoProxy implements SyncStatus
{
    private static final Logger logger = LoggerFactory.getLogger(SyncStatusAoProxy.class);
    //@TODO Find a better solution
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");

    private final ActiveObjects ao;
    private final SyncUserResultRepository syncUserResultRepository;
    /**
     * Primary key of both the AoSyncStatus row and the AoSyncStatusAttributes row read at
     * construction.
     */
    private final int id;

    /**
     * Copied once from the attributes entity, so later changes to that entity are not seen by this
     * proxy.
     */
    private boolean simulate;
    private boolean scheduled;

    SyncStatusAoProxy(ActiveObjects ao, SyncUserResultRepository syncUserResultRepository, int id)
    {
        this.ao = ao;
        this.syncUserResultRepository = syncUserResultRepository;
        this.id = id;
        loadFinalAttributes();
    }

    private void loadFinalAttributes()
    {
        ao.executeInTransaction(() ->
        {
            final AoSyncStatusAttributes attr = ao.get(AoSyncStatusAttributes.class, id);
            // Without an attributes row both flags default to false instead of failing.
            if (attr == null)
            {
                simulate = false;
                scheduled = false;
            }
            else
            {
                simulate = attr.isSimulate();
                scheduled = attr.isScheduled();
            }
            return null;
        });
    }

    @Override
    public boolean isActive()
    {
        // Each getStatus call reloads the row, so this check can read the row up to three times.
        return getStatus() == Task.Status.NEW || getStatus() == Task.Status.RUNNING || getStatus() == Task.Status.CANCELLING;
    }

    @Override
    public void setStatus(Task.Status status)
    {
        ao.executeInTransaction(() ->
        {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            aoSyncStatus.setStatus(status.toString());
            // Every write path updates lastModifiedTime, which feeds getLastModified and, outside
            // LISTENING, getDuration.
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            return null;
        });
    }

    @Override
    public Result getSyncStatusResult()
    {
        final String resultString = getAoSyncStatus().getResult();
        // Enum.valueOf throws IllegalArgumentException when the stored string matches no constant
        // and NullPointerException when it is null.
        return SyncStatus.Result.valueOf(resultString);
    }

    @Override
    public Task.Status getStatus()
    {
        final String statusString = getAoSyncStatus().getStatus();
        return Task.Status.valueOf(statusString);
    }

    @Override
    public String getStatusMessage()
    {
        return getAoSyncStatus().getStatusMsg();
    }

    @Override
    public void setStatusMessage(String msg)
    {
        ao.executeInTransaction(() ->
        {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            aoSyncStatus.setStatusMsg(msg);
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            return null;
        });
    }

    @Override
    public void setSyncStatusResult(SyncStatus.Result result)
    {
        ao.executeInTransaction(() ->
        {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            aoSyncStatus.setResult(result.toString());
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            logger.debug("Set result in {} to {}", aoSyncStatus.getID(), result);
            return null;
        });
    }

    @Override
    public String getClusterNode()
    {
        return getAoSyncStatus().getClusterNode();
    }

    @Override
    public List<String> getMessages()
    {
        return ao.executeInTransaction(() ->
        {
            // Ascending IDs return messages in insertion order; with no messages the list is
            // empty.
            final Query msgQuery = Query.select().where("AO_SYNC_STATUS_ID = ?", id).order("ID ASC");
            final AoSyncStatusMessage[] aoSyncStatusMessages = ao.find(AoSyncStatusMessage.class, msgQuery);
            List<String> msg = new ArrayList<>();
            for (AoSyncStatusMessage aoSyncStatusMessage : aoSyncStatusMessages)
            {
                msg.add(aoSyncStatusMessage.getMessage());
            }
            return msg;
        });
    }

    @Override
    public void addMessage(@Nonnull String message)
    {
        // Null or empty messages are dropped with a debug log, so this method never creates an
        // empty message row.
        if (StringUtil.isNullOrEmpty(message))
        {
            logger.debug("Tried to add a null or empty message to the sync status messages.");
            return;
        }
        ao.executeInTransaction(() ->
        {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            // The message row is created with its text, then linked to the status, and both are
            // saved in one transaction.
            final AoSyncStatusMessage msg = ao.create(AoSyncStatusMessage.class, new DBParam("MESSAGE", message));
            msg.setAoSyncStatus(aoSyncStatus);
            msg.save();
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            logger.debug("Added message {} to {}", message, aoSyncStatus.getID());
            return null;
        });
    }

    @Override
    public void clearStatusMessage()
    {
        // Clears by writing an empty string, which also updates lastModifiedTime.
        setStatusMessage("");
    }

    @Override
    public String getConnectorUID()
    {
        return this.getAoSyncStatus().getConnUID();
    }

    @Override
    public int getId()
    {
        // Reads the id from the reloaded row rather than the field, so it throws NotFoundException
        // once the row is gone.
        return this.getAoSyncStatus().getID();
    }

    @Override
    public String getCreated()
    {
        return dateFormat.format(new Date(this.getAoSyncStatus().getCreatedTime()));
    }

    @Override
    public long getCreatedTime()
    {
        return this.getAoSyncStatus().getCreatedTime();
    }

    @Override
    public String getLastModified()
    {
        return dateFormat.format(new Date(this.getAoSyncStatus().getLastModifiedTime()));
    }

    @Override
    public long getDuration()
    {
        final AoSyncStatus aoSyncStatus = getAoSyncStatus();

        // While LISTENING the duration runs to now, otherwise to the last modification; created at
        // 10000 ms and modified at 75500 ms gives 65 seconds, as integer division truncates.
        if (getStatus() == Task.Status.LISTENING)
        {
            return (new Date().getTime() - aoSyncStatus.getCreatedTime()) / 1000;
        }
        else
        {
            return (aoSyncStatus.getLastModifiedTime() - aoSyncStatus.getCreatedTime()) / 1000;
        }
    }

    @Override
    public int getAddedCount()
    {
        return this.getAoSyncStatus().getAdded();
    }

    @Override
    public int getUpdatedCount()
    {
        return this.getAoSyncStatus().getUpdated();
    }

    @Override
    public int getDeletedCount()
    {
        return this.getAoSyncStatus().getDeleted();
    }

    @Override
    public int getNotModifiedCount()
    {
        return this.getAoSyncStatus().getNotModified();
    }

    @Override
    public int getFailedCount()
    {
        return this.getAoSyncStatus().getFailed();
    }

    @Override
    public boolean isSimulate()
    {
        return this.simulate;
    }

    @Override
    public boolean isScheduled()
    {
        return this.scheduled;
    }

    @Override
    public void addFiltered()
    {
        ao.executeInTransaction(() ->
        {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            // Raises the same filtered counter as the FILTERED case of add, in its own
            // transaction.
            aoSyncStatus.setFiltered(aoSyncStatus.getFiltered() + 1);
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            return null;
        });
    }

    @Override
    public int getFilteredCount()
    {
        return this.getAoSyncStatus().getFiltered();
    }

    @Override
    public String getResultFilePath()
    {
        return this.getAoSyncStatus().getResultFilePath();
    }

    @Override
    public void setResultFilePath(String resultFilePath)
    {
        // The path is still written to the row after this info log.
        logger.info("setResultFilePath is not supported yet");
        ao.executeInTransaction(() ->
        {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            aoSyncStatus.setResultFilePath(resultFilePath);
            aoSyncStatus.setLastModifiedTime(new Date().getTime());
            aoSyncStatus.save();
            logger.debug("Set resultFilePath in {} to {}", aoSyncStatus.getID(), resultFilePath);
            return null;
        });
    }

    @Override
    public void add(AtlasUserResult atlasUserResult)
    {
        // Wraps a bare adapter result with a null first argument and records it like any other
        // sync result.
        add(SyncUserResult.create(null, atlasUserResult));
    }

    @Override
    public void add(SyncUserResult result)
    {
        ao.executeInTransaction(() ->
        {
            final AoSyncStatus aoSyncStatus = getAoSyncStatus();
            aoSyncStatus.setLastModifiedTime(System.currentTimeMillis());

            /* Add result to AoSyncStatus */
            if (result.isSuccess())
            {
                // Successful results raise the counter for their operation; a successful result
                // with operation FAILED still counts as failed and marks the status
                // PARTIALLY_FAILED, and other operations change no counter.
                switch (result.getOperation())
                {
                    case ADDED:
                    {
                        aoSyncStatus.setAdded(aoSyncStatus.getAdded() + 1);
                        break;
                    }
                    case NOT_MODIFIED:
                    {
                        aoSyncStatus.setNotModified(aoSyncStatus.getNotModified() + 1);
                        break;
                    }
                    case DELETED:
                    {
                        aoSyncStatus.setDeleted(aoSyncStatus.getDeleted() + 1);
                        break;
                    }
                    case UPDATED:
                    {
                        aoSyncStatus.setUpdated(aoSyncStatus.getUpdated() + 1);
                        break;
                    }
                    case FILTERED:
                    {
                        aoSyncStatus.setFiltered(aoSyncStatus.getFiltered() + 1);
                        break;
                    }
                    case FAILED:
                    {
                        aoSyncStatus.setFailed(aoSyncStatus.getFailed() + 1);
                        aoSyncStatus.setResult(Result.PARTIALLY_FAILED.name());
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
            else
            {
                // An unsuccessful result always counts as failed and sets the overall result to
                // PARTIALLY_FAILED, whatever its operation.
                aoSyncStatus.setFailed(aoSyncStatus.getFailed() + 1);
                aoSyncStatus.setResult(Result.PARTIALLY_FAILED.name());
                // Write any messages to the SyncStatus
                final AtlasUserResult atlasUserResult = result.getAtlasUserResult();
                if (atlasUserResult != null && atlasUserResult.getMessages().isPresent())
                {
                    for (String message : atlasUserResult.getMessages().get())
                    {
                        // Each adapter message goes through addMessage, which loads and saves the
                        // status row on its own, apart from aoSyncStatus here.
                        addMessage(message);
                    }
                }
            }

            /* Write results to external storage (=database tables) */
            syncUserResultRepository.storeSyncUserResult(result, aoSyncStatus.getID());

            // One save after the result is stored writes all counter, result and time changes of
            // this call together.
            aoSyncStatus.save();

            return null;
        });
    }

    @Override
    public int getResultCount()
    {
        // Counts the stored per-user results for this status id through the repository, not the
        // row's counters.
        return this.syncUserResultRepository.countUserSyncResults(this.getAoSyncStatus().getID());
    }

    private AoSyncStatus getAoSyncStatus()
    {
        return ao.executeInTransaction(() ->
        {
            // Reloaded on every call; a missing row throws NotFoundException out of the
            // transaction to the caller.
            final AoSyncStatus syncStatus = ao.get(AoSyncStatus.class, id);
            if (syncStatus != null)
            {
                return syncStatus;
            }
            else
            {
                throw new NotFoundException(id);
            }
        });
    }

    /**
     * Unchecked, so any getter or setter can throw it without declaring it.
     */
    public static class NotFoundException extends RuntimeException
    {
        public NotFoundException(int id)
        {
            super("No SyncStatus found under id " + id);
        }
    }
}
