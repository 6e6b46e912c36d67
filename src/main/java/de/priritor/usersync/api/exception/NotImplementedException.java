package de.priritor.usersync.api.exception;

/**
 * The operation is not available (yet) in this connector or configuration.
 */
public class NotImplementedException extends Exception {

    public NotImplementedException(String message) {
        super(message);
    }
}
