package de.priritor.atlasuser.api.exception;

/** A user cannot be built or written as given, e.g. it has no reference to find it by. */
public class InvalidAtlasUserStateException extends AtlasUserRuntimeException {

    public InvalidAtlasUserStateException(String message) {
        super(message);
    }
}
