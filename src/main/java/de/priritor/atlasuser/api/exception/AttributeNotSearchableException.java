package de.priritor.atlasuser.api.exception;

/** The attribute cannot be searched or indexed (it is not stored with the user, e.g. the groups). */
public class AttributeNotSearchableException extends Exception {

    public AttributeNotSearchableException(String message) {
        super(message);
    }
}
