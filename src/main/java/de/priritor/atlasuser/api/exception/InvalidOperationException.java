package de.priritor.atlasuser.api.exception;

/** The operation is not allowed on the directory. */
public class InvalidOperationException extends Exception {

    public InvalidOperationException(String message) {
        super(message);
    }
}
