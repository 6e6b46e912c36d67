package de.priritor.atlasuser.api.exception;

/** The search filter cannot be applied. */
public class InvalidSearchFilterException extends Exception {

    public InvalidSearchFilterException(String message) {
        super(message);
    }
}
