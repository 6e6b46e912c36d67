package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import de.priritor.commons.data.StructuredData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The outcome of an OIDC or OAuth 2 code flow: the user's claims, or an error message.
 */
public class OAuthFlowResult {

    private final String errorMessage;
    private final StructuredData userClaims;

    /** A failed flow. */
    public OAuthFlowResult(@Nonnull String errorMessage) {
        this.errorMessage = errorMessage;
        this.userClaims = null;
    }

    /** A successful flow. */
    public OAuthFlowResult(@Nonnull StructuredData userClaims) {
        this.errorMessage = null;
        this.userClaims = userClaims;
    }

    public boolean isSuccess() {
        return errorMessage == null;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    @Nullable
    public StructuredData getUserClaims() {
        return userClaims;
    }
}
