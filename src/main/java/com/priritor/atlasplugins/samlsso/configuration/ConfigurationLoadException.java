package com.priritor.atlasplugins.samlsso.configuration;

/**
 * The configuration JSON could not be read.
 */
public class ConfigurationLoadException extends Exception {

    public ConfigurationLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
