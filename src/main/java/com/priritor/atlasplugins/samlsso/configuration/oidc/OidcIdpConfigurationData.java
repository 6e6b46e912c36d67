package com.priritor.atlasplugins.samlsso.configuration.oidc;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The stored configuration of an OpenID Connect identity provider (JSON, public fields).
 */
public class OidcIdpConfigurationData extends OAuth2IdpConfigurationData {

    /** The discovery document's URL ({@code .well-known/openid-configuration}). */
    public String wellKnownUrl;
    public String issuer;
    /** The {@code jwks_uri}. */
    public String urlForJwtKeyStore;
    /** {@code form_post} or {@code query}. */
    public String responseMode = "form_post";
    public List<String> supportedScopes = new ArrayList<>();
    public List<String> supportedSigningAlgorithms = new ArrayList<>();
    public boolean sendAndVerifyNonce = true;

    public OidcIdpConfigurationData() {
        fetchUserInfo = false;
    }

    @Nonnull
    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.OIDC;
    }
}
