package de.priritor.atlasuser.api.exception;

/** Another directory has the name already. */
public class DirectoryNameExistsAlreadyException extends Exception {

    public DirectoryNameExistsAlreadyException(String message) {
        super(message);
    }
}
