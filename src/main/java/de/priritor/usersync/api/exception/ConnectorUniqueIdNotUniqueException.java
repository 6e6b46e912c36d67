package de.priritor.usersync.api.exception;

/**
 * More than one connector has the same unique id.
 */
public class ConnectorUniqueIdNotUniqueException extends UserSyncRuntimeException {

    public ConnectorUniqueIdNotUniqueException(String uniqueId) {
        super("Unique id " + uniqueId + " is used by more than one connector");
    }
}
