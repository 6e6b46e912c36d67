package de.priritor.usersync.api.exception;

/**
 * A sync of the connector is running already, on this or another cluster node.
 */
public class SyncAlreadyRunningException extends Exception {

    public SyncAlreadyRunningException() {
        super("There is already a sync in progress");
    }

    public SyncAlreadyRunningException(String message) {
        super(message);
    }
}
