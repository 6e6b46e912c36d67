package de.priritor.commons.data;

/**
 * Structured data could not be read or does not have the shape asked for.
 */
public class StructuredDataException extends RuntimeException {

    public StructuredDataException(String message) {
        super(message);
    }
}
