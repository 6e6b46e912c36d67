package com.priritor.atlasplugins.samlsso.configuration;

/**
 * The kind of identity provider; it selects the defaults of a new IdP and the attribute mapping presets.
 */
public enum IdPType {
    OTHER, AZURE, ADFS, OKTA, KEYCLOAK, GOOGLE, ONELOGIN, GITHUB
}
