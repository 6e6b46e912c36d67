package com.priritor.atlasplugins.samlsso.servlet;

/** A URL of a request that cannot be parsed (e.g. to find the destination of a login). */
public class InvalidUrlException extends Exception {

    public InvalidUrlException(String message) {
        super(message);
    }
}
