/*
 * Unchecked exception for plug-in failures, built with a message and, optionally, the underlying
 * cause.
 */
package com.priritor.atlasplugins.samlsso;

/**
 * An unexpected failure of the plug-in.
 */
public class SAMLSSORuntimeException extends RuntimeException {

    public SAMLSSORuntimeException(String message) {
        super(message);
    }

    public SAMLSSORuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
