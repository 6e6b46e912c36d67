package de.priritor.usersync.api.exception;

/**
 * A request to the external system failed, also after the retries allowed.
 */
public class RequestFailedException extends Exception {

    public RequestFailedException(String message) {
        super(message);
    }

    public RequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
