/*
 * Exception that carries the failed ResponseWrapper, taking its message and its exception as
 * cause.
 */
package de.priritor.commons.net;

import javax.annotation.Nonnull;

/**
 * An HTTP request did not succeed; the response tells why.
 */
public class HTTPRequestFailedException extends Exception {

    /**
     * Transient, so serializing the exception drops the wrapper and a deserialized copy holds null
     * here.
     */
    private final transient ResponseWrapper responseWrapper;

    public HTTPRequestFailedException(@Nonnull ResponseWrapper responseWrapper) {
        super(responseWrapper.getMessage(), responseWrapper.getException());
        this.responseWrapper = responseWrapper;
    }

    @Nonnull
    public ResponseWrapper getResponseWrapper() {
        return responseWrapper;
    }
}
