package de.priritor.usersync.api;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.commons.task.api.Task;
import de.priritor.usersync.impl.SyncStatusFacadeImpl;

import java.util.List;

/**
 * A SyncStatus objects represents the status of one specific synchronization
 * run, i.e. the synchronization of one connector.
 * <p>
 * Synchronization runs may be blocked from running more than once at once by
 * a concurrency guard.
 * <p>
 * SyncStatus objects SHOULD be created using
 * {@link SyncStatusRepository#create(String, boolean, boolean)},
 * where the caller should ensure the returned object is cleaned up eventually.
 * <p>
 * Use {@link SyncStatusRepository#getRunningOrNew()} to retrieve all running
 * user synchronization tasks.
 * <p>
 * Note: This interface is also implemented via {@link SyncStatusAoProxy} for
 * persistence. Use {@link SyncStatusRepository#create(String, boolean, boolean)}
 * to create a new instance of this interface.
 *
 */
public interface SyncStatus extends AtlasUserStatusObject, Task {
    /**
     * Equal to Integer.MAX_VALUE (2147483647); adding any positive number to it overflows to a
     * negative int.
     */
    int MAX_RESULTS = Integer.MAX_VALUE;

    /**
     * This enum describes the possible end results of a UserSync run.
     *
     */
    enum Result {
        PENDING, // task not yet terminated or not yet started, also used for further child runs in ASYNC_CHUNKED connectors. As soon as the last child is finished, the result is set to another value.
        FAILED, // task failed, no unassigned users, means the whole process itself failed
        PARTIALLY_FAILED, // task partially failed, means that some unassigned users occured, or that some of the configs where skipped (transformation, for example)
        SUCCESS // no errors occured
    }

    /**
     * Return a facade for external use {@link SyncStatusFacade}.
     * @return
     */
    default SyncStatusFacade facade(){
        // Every call creates a new facade around this object; nothing is cached, and the facade
        // reflects this instance.
        return new SyncStatusFacadeImpl(this);
    }

    /**
     * The current status of the running task.
     *
     * @return the status of the running task
     */
    Task.Status getStatus();

    void setStatus(Task.Status status);

    /**
     * An optional status message
     *
     * @return the status message
     */
    String getStatusMessage();

    void setStatusMessage(String message);

    void clearStatusMessage();

    /**
     * The result of the task if it is {@link Task.Status#DONE} or {@link Task.Status#CANCELLED}.
     *
     * @return the result of the task if it is {@link Task.Status#DONE} or {@link Task.Status#CANCELLED}
     */
    Result getSyncStatusResult();

    void setSyncStatusResult(Result syncStatusResult);

    List<String> getMessages();

    void addMessage(String message);

    String getConnectorUID();

    int getId();

    String getClusterNode();

    /**
     * Returns the creation date as string in format {@code yyyy-MM-dd'T'HH:mm:ssX}.
     *
     * @return the creation time string
     */
    String getCreated();

    /**
     * Returns the creation timestamp for this task.
     *
     * @return the creation timestamp in milliseconds since the epoch
     */
    long getCreatedTime();

    /**
     * Returns the last modification date as string in format {@code yyyy-MM-dd'T'HH:mm:ssX}.
     * For finished tasks, this may result to the date on which the task has been finished.
     *
     * @return the last modification date string
     */
    String getLastModified();

    /**
     * Returns the duration in seconds of the task execution time. The duration of a task is finished if it has
     * been cancelled or it is done.
     *
     * @return the duration in seconds of the task execution time
     */
    long getDuration();

    /**
     * Is the task currently running, i.e. is the resolution {@link #getSyncStatusResult()} {@link Result#PENDING}?
     *
     * @return whether the task is currently running
     */
    boolean isActive();

    /**
     * Sets the path to the result file.
     *
     * @param resultFilePath
     */
    void setResultFilePath(String resultFilePath);

    /**
     * Returns the file path to the result file. If {@link #getSyncStatusResult()} is not SUCCESS, it returns null.
     *
     * @return a file path or null
     */
    String getResultFilePath();

    void add(SyncUserResult syncUserResult);

    boolean isSimulate();

    boolean isScheduled();

    @Override
    default void cancel() {
        // Only RUNNING moves to CANCELLING; calling cancel in any other state changes nothing.
        if (getStatus() == Task.Status.RUNNING) {
            setStatus(Task.Status.CANCELLING);
        }
    }

    @Override
    default boolean isCancelled() {
        // Reports true as soon as cancellation is requested (CANCELLING), before CANCELLED is
        // reached.
        return getStatus() == Task.Status.CANCELLING || getStatus() == Task.Status.CANCELLED;
    }
}
