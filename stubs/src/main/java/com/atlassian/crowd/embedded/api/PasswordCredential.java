// Stand-in for the Atlassian host API: Crowd's password credential.
package com.atlassian.crowd.embedded.api;

/** A password. */
public final class PasswordCredential {

    private final String credential;

    private PasswordCredential(String credential) {
        this.credential = credential;
    }

    /**
     * Crowd's class also records that the password is unencrypted; this stub keeps no such flag.
     */
    public static PasswordCredential unencrypted(String password) {
        return new PasswordCredential(password);
    }

    public String getCredential() {
        return credential;
    }
}
