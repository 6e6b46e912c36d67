package de.priritor.atlasuser.api.exception;

/** An unexpected state of users or results. */
public class AtlasUserRuntimeException extends RuntimeException {

    public AtlasUserRuntimeException(String message) {
        super(message);
    }
}
