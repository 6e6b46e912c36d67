package de.priritor.atlasuser.api.exception;

/** Two users of the directory have the same value of an attribute that must identify one user. */
public class AttributeNotUniqueException extends Exception {

    public AttributeNotUniqueException(String message) {
        super(message);
    }
}
