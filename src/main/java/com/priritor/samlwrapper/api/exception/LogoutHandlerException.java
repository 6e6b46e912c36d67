/*
 * A checked failure for when the host could not log a user out; both constructors pass the
 * message, optional cause and optional tracker on to SamlAuthenticationException, which keeps the
 * tracker.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.annotation.Nullable;

/**
 * The host product could not log out the user.
 */
public class LogoutHandlerException extends SamlAuthenticationException {

    public LogoutHandlerException(String message, @Nullable SAMLAuthenticationTracker tracker) {
        super(message, tracker);
    }

    public LogoutHandlerException(String message, @Nullable Throwable cause, @Nullable SAMLAuthenticationTracker tracker) {
        super(message, cause, tracker);
    }
}
