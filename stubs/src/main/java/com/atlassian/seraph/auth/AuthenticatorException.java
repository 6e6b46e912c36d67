// Stand-in for the Atlassian host API: Seraph's authentication failure.
package com.atlassian.seraph.auth;

/** A failure of an {@link Authenticator}. */
public class AuthenticatorException extends Exception {

    public AuthenticatorException(String message) {
        super(message);
    }
}
