package com.priritor.atlasplugins.samlsso.userauth;

import java.security.Principal;

import javax.annotation.Nullable;

/** The user of a login, and whether the login changed the (active) user so that the host must read it anew. */
public class PrincipalAndModified {

    private final Principal principal;
    private final boolean modifiedAndActive;

    public PrincipalAndModified(@Nullable Principal principal, boolean modifiedAndActive) {
        this.principal = principal;
        this.modifiedAndActive = modifiedAndActive;
    }

    /** The user; null if none was found or created. */
    @Nullable
    public Principal getPrincipal() {
        return principal;
    }

    public boolean isModifiedAndActive() {
        return modifiedAndActive;
    }
}
