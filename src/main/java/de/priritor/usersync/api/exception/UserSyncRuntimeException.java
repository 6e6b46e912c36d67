package de.priritor.usersync.api.exception;

/**
 * An unexpected state in User Sync that the caller cannot handle.
 */
public class UserSyncRuntimeException extends RuntimeException {

    public UserSyncRuntimeException(String message) {
        super(message);
    }

    public UserSyncRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
