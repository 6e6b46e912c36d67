/*
 * An unchecked exception that carries the tracker of the login it broke, so whoever catches it can
 * record the failure on that tracker.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import javax.annotation.Nonnull;

/** The host's authenticator failed or does not fit SSO. */
public class AuthenticatorHookException extends RuntimeException {

    /**
     * Transient: serialising the exception leaves the tracker out.
     */
    private final transient AuthenticationTracker tracker;

    public AuthenticatorHookException(String message, @Nonnull AuthenticationTracker tracker) {
        super(message);
        this.tracker = tracker;
    }

    public AuthenticatorHookException(Throwable cause, @Nonnull AuthenticationTracker tracker) {
        super(cause);
        this.tracker = tracker;
    }

    @Nonnull
    public AuthenticationTracker getTracker() {
        return tracker;
    }
}
