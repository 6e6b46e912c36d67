package de.priritor.atlasuser.api.exception;

/** No directory has the id. */
public class DirectoryNotFoundException extends Exception {

    public DirectoryNotFoundException(String message) {
        super(message);
    }
}
