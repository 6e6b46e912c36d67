/*
 * Extends the OAuth2 view with the OIDC-only settings and a signing-key lookup for token
 * verification. The constructor builds one cached JWK provider per instance, pointing it at the
 * configured key-store URL and sizing it from the global cache size and expiry. Lookups by key id
 * then go through that cache.
 */
package com.priritor.atlasplugins.samlsso.configuration.oidc;

import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.CaffeineCachedJwkProvider;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.JwksUriProvider;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OidcRunningIdpConfiguration extends OAuth2RunningIdpConfiguration {

    private final OidcIdpConfigurationData oidcIdpConfigurationData;
    /**
     * Created once per instance, so keys cached here are not shared with other configuration
     * objects.
     */
    private final CaffeineCachedJwkProvider jwkStore;

    public OidcRunningIdpConfiguration(@Nonnull OidcIdpConfigurationData oidcIdpConfigurationData, @Nullable AtlasUserAdapter atlasUserAdapter,
                                       @Nonnull ConfigurationData configData) {
        super(oidcIdpConfigurationData, atlasUserAdapter);
        this.oidcIdpConfigurationData = oidcIdpConfigurationData;
        // The expiry value is always read as minutes, e.g. oidcJwksCacheExpiresInMinutes of 10
        // means ten minutes.
        this.jwkStore = new CaffeineCachedJwkProvider(new JwksUriProvider(oidcIdpConfigurationData.urlForJwtKeyStore),
                configData.oidcJwksCacheSize, configData.oidcJwksCacheExpiresInMinutes, TimeUnit.MINUTES);
    }

    public String getWellKnownUrl() {
        return oidcIdpConfigurationData.wellKnownUrl;
    }

    public String getIssuer() {
        return oidcIdpConfigurationData.issuer;
    }

    public String getPublicKeyStoreLink() {
        return oidcIdpConfigurationData.urlForJwtKeyStore;
    }

    /**
     * Copied like the OAuth2 list getters; these supported values are stored separately from the
     * requested scopes returned by getScopes.
     */
    public List<String> getSupportedScopes() {
        return new ArrayList<>(oidcIdpConfigurationData.supportedScopes);
    }

    public List<String> getSupportedSigningAlgorithms() {
        return new ArrayList<>(oidcIdpConfigurationData.supportedSigningAlgorithms);
    }

    public boolean sendAndVerifyNonce() {
        return oidcIdpConfigurationData.sendAndVerifyNonce;
    }

    @Nonnull
    public String getResponseMode() {
        return oidcIdpConfigurationData.responseMode;
    }

    @Nullable
    public Jwk getKeyFromKeyStore(@Nullable String kid) throws JwkException {
        // A missing key id returns null without touching the cache; otherwise a failed lookup
        // surfaces as JwkException from the provider.
        if (kid == null) return null;
        return jwkStore.get(kid);
    }
}
