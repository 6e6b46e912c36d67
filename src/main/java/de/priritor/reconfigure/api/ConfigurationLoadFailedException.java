package de.priritor.reconfigure.api;

/**
 * A configuration could not be loaded.
 */
public class ConfigurationLoadFailedException extends Exception {

    public ConfigurationLoadFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
