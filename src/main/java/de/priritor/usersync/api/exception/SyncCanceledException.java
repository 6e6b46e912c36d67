package de.priritor.usersync.api.exception;

import de.priritor.commons.task.api.Task;

import javax.annotation.Nonnull;

/**
 * Ends a running sync because it was cancelled; carries the status the sync is to end with.
 */
public class SyncCanceledException extends RuntimeException {

    private final Task.Status status;

    public SyncCanceledException() {
        this(Task.Status.CANCELLED);
    }

    public SyncCanceledException(@Nonnull Task.Status status) {
        this("Sync was cancelled", status);
    }

    public SyncCanceledException(String message) {
        this(message, Task.Status.CANCELLED);
    }

    public SyncCanceledException(String message, @Nonnull Task.Status status) {
        super(message);
        this.status = status;
    }

    /**
     * @return the status the sync ends with, {@link Task.Status#CANCELLED} unless given otherwise
     */
    @Nonnull
    public Task.Status getStatus() {
        return status;
    }
}
