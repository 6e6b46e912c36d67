package de.priritor.usersync.external.api.exception;

/**
 * The connector exists but cannot be used now.
 */
public class ConnectorNotAvailableException extends Exception {

    public ConnectorNotAvailableException(String message) {
        super(message);
    }

    public ConnectorNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
