package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import javax.annotation.Nonnull;

/**
 * An OAuth 2 grant; the plug-in logs in with the authorization code flow only.
 */
public enum OAuthFlow {
    AUTHN_CODE("authorization_code"),
    IMPLICIT("implicit");

    private final String flowName;

    OAuthFlow(String flowName) {
        this.flowName = flowName;
    }

    /** The grant's name in OAuth 2, e.g. {@code authorization_code}. */
    @Nonnull
    public String getFlowName() {
        return flowName;
    }
}
