/*
 * Lets sync code report the progress and outcome of one run by writing each call straight through
 * to the wrapped SyncStatus; it keeps no state of its own. The add, fail and failPartially methods
 * first log through the caller's logger, then store a message built by withException. fail also
 * closes the run as FAILED and DONE. checkCancel is meant to be polled during a run and turns a
 * requested cancel into a SyncCanceledException.
 */
package de.priritor.usersync.impl;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.task.api.Task;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.exception.SyncCanceledException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * The {@link SyncStatusFacade} of a sync run: writes through to its {@link SyncStatus}.
 */
public class SyncStatusFacadeImpl implements SyncStatusFacade {

    @Nonnull
    private final SyncStatus syncStatus;

    public SyncStatusFacadeImpl(@Nonnull SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    @Nonnull
    @Override
    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    @Override
    public int getId() {
        return syncStatus.getId();
    }

    @Override
    public void checkCancel() {
        // A run that is still CANCELLING counts as cancelled too, so the sync stops at its next
        // check instead of waiting for CANCELLED; the exception always carries CANCELLED.
        final Task.Status status = syncStatus.getStatus();
        if (status == Task.Status.CANCELLING || status == Task.Status.CANCELLED) {
            throw new SyncCanceledException("Sync was cancelled", Task.Status.CANCELLED);
        }
    }

    @Override
    public boolean isRunning() {
        return syncStatus.getStatus() == Task.Status.RUNNING;
    }

    @Override
    public void cancel() {
        syncStatus.cancel();
    }

    @Override
    public void setStatusMessage(@Nullable String statusMessage) {
        // Null is stored as an empty string, so the status message is never null.
        syncStatus.setStatusMessage(statusMessage == null ? "" : statusMessage);
    }

    @Override
    public void setResultFilePath(@Nonnull String resultFilePath) {
        syncStatus.setResultFilePath(resultFilePath);
    }

    @Override
    public void add(@Nonnull SyncUserResult syncUserResult) {
        syncStatus.add(syncUserResult);
    }

    @Override
    public void add(@Nonnull AtlasUserResult atlasUserResult) {
        syncStatus.add(atlasUserResult);
    }

    @Override
    public void add(@Nullable String message, @Nullable Exception exception, @Nonnull LogLevel logLevel, @Nonnull Logger logger) {
        SyncStatusFacade.log(logger, logLevel, message, exception);
        // DEBUG entries go only to the log; every other level is also kept as a run message.
        if (logLevel != LogLevel.DEBUG) {
            syncStatus.addMessage(withException(message, exception));
        }
    }

    @Override
    public void fail(@Nullable String message, @Nullable Exception exception, @Nonnull Logger logger) {
        SyncStatusFacade.log(logger, LogLevel.ERROR, message, exception);
        // The message is stored before the result and the DONE status are set, so a reader that
        // sees the run finished also finds the reason.
        syncStatus.addMessage(withException(message, exception));
        syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
        syncStatus.setStatus(Task.Status.DONE);
    }

    @Override
    public void failPartially(@Nullable String message, @Nullable Exception exception, @Nonnull Logger logger) {
        SyncStatusFacade.log(logger, LogLevel.WARN, message, exception);
        syncStatus.addMessage(withException(message, exception));
        // Never downgrades: a run already FAILED stays FAILED, while any other result becomes
        // PARTIALLY_FAILED.
        if (syncStatus.getSyncStatusResult() != SyncStatus.Result.FAILED) {
            syncStatus.setSyncStatusResult(SyncStatus.Result.PARTIALLY_FAILED);
        }
    }

    @Nonnull
    private static String withException(@Nullable String message, @Nullable Exception exception) {
        final String text = message == null ? "" : message;
        // The exception text is left out when there is none or when the message already contains
        // it: "Login failed: timeout" with an exception message "timeout" stays as it is.
        if (exception == null || exception.getMessage() == null || text.contains(exception.getMessage())) {
            return text;
        }
        // Otherwise the message "Fetch failed" with an IOException "reset" gives "Fetch failed:
        // IOException: reset", and a null message gives ": IOException: reset".
        return text + ": " + exception.getClass().getSimpleName() + ": " + exception.getMessage();
    }
}
