package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.annotation.Nullable;

/**
 * The host product could not log in the user of a checked login.
 */
public class LoginHandlerException extends SamlAuthenticationException {

    public LoginHandlerException(String message, @Nullable SAMLAuthenticationTracker tracker) {
        super(message, tracker);
    }

    public LoginHandlerException(String message, @Nullable Throwable cause, @Nullable SAMLAuthenticationTracker tracker) {
        super(message, cause, tracker);
    }
}
