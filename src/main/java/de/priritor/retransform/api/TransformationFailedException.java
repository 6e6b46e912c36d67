package de.priritor.retransform.api;

/**
 * Transforming an attribute failed, e.g. the Groovy code threw or a regex timed out.
 */
public class TransformationFailedException extends Exception {

    public TransformationFailedException(String message) {
        super(message);
    }

    public TransformationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
