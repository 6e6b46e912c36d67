package de.priritor.usersync.api.exception;

/**
 * A sync, or a part of it, failed for a reason that is not tied to a single user (connection, response, configuration).
 */
public class GeneralSyncException extends Exception {

    public GeneralSyncException(String message) {
        super(message);
    }

    public GeneralSyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
