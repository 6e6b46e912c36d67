package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.annotation.Nullable;

/**
 * An SSO login or logout that cannot go on; the message says why, the tracker holds the steps so far.
 */
public class SamlAuthenticationException extends Exception {

    private final transient SAMLAuthenticationTracker tracker;

    public SamlAuthenticationException(String message, @Nullable SAMLAuthenticationTracker tracker) {
        super(message);
        this.tracker = tracker;
    }

    public SamlAuthenticationException(String message, @Nullable Throwable cause, @Nullable SAMLAuthenticationTracker tracker) {
        super(message, cause);
        this.tracker = tracker;
    }

    @Nullable
    public SAMLAuthenticationTracker getTracker() {
        return tracker;
    }
}
