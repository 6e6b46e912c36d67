package com.priritor.atlasplugins.samlsso.configuration;

/**
 * The SSO protocol of an identity provider.
 */
public enum ProtocolType {
    SAML, OIDC, OAU2
}
