package de.priritor.atlasuser.api.exception;

/** Reading or writing users, groups or directories failed in the host. */
public class AtlasUserOperationFailedException extends Exception {

    public AtlasUserOperationFailedException(String message) {
        super(message);
    }

    public AtlasUserOperationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
