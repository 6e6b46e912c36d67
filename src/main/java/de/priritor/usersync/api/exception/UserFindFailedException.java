package de.priritor.usersync.api.exception;

/**
 * Finding a user, in the external system or among the existing users, failed.
 */
public class UserFindFailedException extends Exception {

    public UserFindFailedException(String message) {
        super(message);
    }

    public UserFindFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
