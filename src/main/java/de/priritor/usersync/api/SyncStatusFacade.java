package de.priritor.usersync.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * What a connector may do with the status of the sync it runs: record results and messages (which are also logged),
 * fail the sync (fully or partially) and check for cancellation. Outside a sync run (single user sync, previews)
 * connectors get the {@link #nullFacade()}, which only logs.
 */
public interface SyncStatusFacade {

    /**
     * Level of a message; messages are logged at this level, and all but {@link #DEBUG} are added to the sync status.
     */
    enum LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * @return a facade without a sync status: it logs messages and failures, never cancels and is always running
     */
    @Nonnull
    static SyncStatusFacade nullFacade() {
        return NullSyncStatusFacade.INSTANCE;
    }

    /**
     * @return true for the {@link #nullFacade()}, i.e. outside a sync run
     */
    default boolean isNullFacade() {
        return false;
    }

    /**
     * @return the sync status, or null for the {@link #nullFacade()}
     */
    @Nullable
    SyncStatus getSyncStatus();

    /**
     * @return the id of the sync status, -1 for the {@link #nullFacade()}
     */
    int getId();

    /**
     * Ends the sync if it was cancelled.
     *
     * @throws de.priritor.usersync.api.exception.SyncCanceledException if cancelling was requested
     */
    void checkCancel();

    /**
     * @return false once the sync was cancelled or has ended
     */
    boolean isRunning();

    /**
     * Requests cancelling the sync.
     */
    void cancel();

    void setStatusMessage(@Nullable String statusMessage);

    void setResultFilePath(@Nonnull String resultFilePath);

    /**
     * Records the result of one user.
     */
    void add(@Nonnull SyncUserResult syncUserResult);

    /**
     * Records the result of one user that was changed without attribute transformations.
     */
    void add(@Nonnull AtlasUserResult atlasUserResult);

    /**
     * Logs the message and adds it to the sync status' messages (unless the level is {@link LogLevel#DEBUG}).
     */
    default void add(@Nullable String message, @Nonnull LogLevel logLevel, @Nonnull Logger logger) {
        add(message, null, logLevel, logger);
    }

    /**
     * Logs the message with the exception and adds both to the sync status' messages (unless the level is
     * {@link LogLevel#DEBUG}).
     */
    void add(@Nullable String message, @Nullable Exception exception, @Nonnull LogLevel logLevel, @Nonnull Logger logger);

    /**
     * Ends the sync as failed, with the message.
     */
    default void fail(@Nullable String message, @Nonnull Logger logger) {
        fail(message, null, logger);
    }

    /**
     * Ends the sync as failed, with the message and the exception.
     */
    void fail(@Nullable String message, @Nullable Exception exception, @Nonnull Logger logger);

    /**
     * Ends the sync as failed, with the exception.
     */
    default void fail(@Nonnull Exception exception, @Nonnull Logger logger) {
        fail(exception.getClass().getSimpleName() + ": " + exception.getMessage(), exception, logger);
    }

    /**
     * Ends the sync as failed because of the external system's response.
     */
    default void fail(@Nullable String message, int statusCode, @Nullable String statusMessage, @Nullable String body, @Nonnull Logger logger) {
        fail(describeResponse(message, statusCode, statusMessage, body), null, logger);
    }

    /**
     * Marks the sync as partially failed and goes on.
     */
    default void failPartially(@Nullable String message, @Nonnull Logger logger) {
        failPartially(message, null, logger);
    }

    /**
     * Marks the sync as partially failed, with the exception, and goes on.
     */
    void failPartially(@Nullable String message, @Nullable Exception exception, @Nonnull Logger logger);

    /**
     * Marks the sync as partially failed because of the external system's response and goes on.
     */
    default void failPartially(@Nullable String message, int statusCode, @Nullable String statusMessage, @Nullable String body,
                               @Nonnull Logger logger) {
        failPartially(describeResponse(message, statusCode, statusMessage, body), null, logger);
    }

    /**
     * @return e.g. {@code Fetching users failed: 404 Not Found: {"error": ...}}
     */
    @Nonnull
    static String describeResponse(@Nullable String message, int statusCode, @Nullable String statusMessage, @Nullable String body) {
        final StringBuilder sb = new StringBuilder();
        sb.append(message == null ? "Request failed" : message).append(": ").append(statusCode);
        if (statusMessage != null && !statusMessage.isEmpty()) {
            sb.append(' ').append(statusMessage);
        }
        if (body != null && !body.isEmpty()) {
            sb.append(": ").append(body);
        }
        return sb.toString();
    }

    /**
     * Logs the message (and the exception) at the level.
     */
    static void log(@Nonnull Logger logger, @Nonnull LogLevel logLevel, @Nullable String message, @Nullable Exception exception) {
        switch (logLevel) {
            case ERROR:
                logger.error(message, exception);
                break;
            case WARN:
                logger.warn(message, exception);
                break;
            case INFO:
                logger.info(message, exception);
                break;
            default:
                logger.debug(message, exception);
                break;
        }
    }

    /**
     * The {@link #nullFacade()}.
     */
    final class NullSyncStatusFacade implements SyncStatusFacade {

        private static final NullSyncStatusFacade INSTANCE = new NullSyncStatusFacade();

        private NullSyncStatusFacade() {
        }

        @Override
        public boolean isNullFacade() {
            return true;
        }

        @Nullable
        @Override
        public SyncStatus getSyncStatus() {
            return null;
        }

        @Override
        public int getId() {
            return -1;
        }

        @Override
        public void checkCancel() {
            // nothing to cancel
        }

        @Override
        public boolean isRunning() {
            return true;
        }

        @Override
        public void cancel() {
            // nothing to cancel
        }

        @Override
        public void setStatusMessage(@Nullable String statusMessage) {
            // no status to show it
        }

        @Override
        public void setResultFilePath(@Nonnull String resultFilePath) {
            // no status to keep it
        }

        @Override
        public void add(@Nonnull SyncUserResult syncUserResult) {
            // no status to record it
        }

        @Override
        public void add(@Nonnull AtlasUserResult atlasUserResult) {
            // no status to record it
        }

        @Override
        public void add(@Nullable String message, @Nullable Exception exception, @Nonnull LogLevel logLevel, @Nonnull Logger logger) {
            log(logger, logLevel, message, exception);
        }

        @Override
        public void fail(@Nullable String message, @Nullable Exception exception, @Nonnull Logger logger) {
            log(logger, LogLevel.ERROR, message, exception);
        }

        @Override
        public void failPartially(@Nullable String message, @Nullable Exception exception, @Nonnull Logger logger) {
            log(logger, LogLevel.WARN, message, exception);
        }
    }
}
