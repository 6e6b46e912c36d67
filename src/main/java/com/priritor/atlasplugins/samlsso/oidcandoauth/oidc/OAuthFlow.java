package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import javax.annotation.Nonnull;

/**
 * An OAuth 2 grant; the plug-in logs in with the authorization code flow only.
 */
public enum OAuthFlow {
    AUTHN_CODE("code"),
    IMPLICIT("token");

    private final String flowName;

    OAuthFlow(String flowName) {
        this.flowName = flowName;
    }

    /** The {@code response_type} that asks for this grant, e.g. {@code code}. */
    @Nonnull
    public String getFlowName() {
        return flowName;
    }
}
