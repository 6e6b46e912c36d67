package de.priritor.usersync.api.exception;

/**
 * A connector with this unique id exists already.
 */
public class ConnectorUniqueIdExistsAlreadyException extends UserSyncRuntimeException {

    public ConnectorUniqueIdExistsAlreadyException(String uniqueId) {
        super("A connector with unique id " + uniqueId + " exists already");
    }
}
