package de.priritor.usersync.external.api.exception;

/**
 * A connector could not be created or configured from its configuration.
 */
public class ConfigurationFailedException extends Exception {

    public ConfigurationFailedException(String message) {
        super(message);
    }

    public ConfigurationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
