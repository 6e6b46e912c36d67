package de.priritor.usersync.api.exception;

/**
 * Processing one user failed; the sync skips this user and goes on with the others.
 */
public class UserRelatedSyncException extends Exception {

    public UserRelatedSyncException(String message) {
        super(message);
    }

    public UserRelatedSyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
