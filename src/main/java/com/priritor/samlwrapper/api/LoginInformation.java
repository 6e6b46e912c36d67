package com.priritor.samlwrapper.api;

import de.priritor.commons.data.StructuredData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What an IdP said about the user of a login: the checked SAML assertion or OIDC / OAuth 2 claims.
 */
public interface LoginInformation {

    /** The SAML NameID or the OIDC subject. */
    @Nullable
    String getNameId();

    /** The SAML attributes (name to list of values) or the claims. */
    @Nonnull
    StructuredData getAttributes();

    /** The entity ID (SAML) or client ID (OIDC, OAuth 2) of the IdP. */
    @Nullable
    String getIssuer();

    /** The relay state or original URL the login returns to. */
    @Nullable
    String getRelayState();

    /** The SAML session index, for single logout. */
    @Nullable
    String getSessionIndex();
}
