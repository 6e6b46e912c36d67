/*
 * Exposes a read-only view of one OAuth2 identity provider's stored settings, built on the shared
 * base configuration, which receives the same data object and the optional user adapter. Every
 * getter reads a field of the single OAuth2IdpConfigurationData captured at construction, so a
 * changed setting shows up only if that object is mutated or a new instance is built. List getters
 * hand out fresh copies, while string, enum and flag getters return the stored values directly.
 */
package com.priritor.atlasplugins.samlsso.configuration.oauth;

import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.PkceType;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OAuthFlow;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OAuth2RunningIdpConfiguration extends CommonRunningIdpConfiguration {

    private final OAuth2IdpConfigurationData oauthIdpConfigurationData;

    public OAuth2RunningIdpConfiguration(@Nonnull OAuth2IdpConfigurationData oauthIdpConfigurationData, @Nullable AtlasUserAdapter atlasUserAdapter) {
        super(oauthIdpConfigurationData, atlasUserAdapter);
        this.oauthIdpConfigurationData = oauthIdpConfigurationData;
    }

    @Override
    public String getIdpId() {
        // The client id doubles as the IdP id, so two providers configured with the same client id
        // report the same id.
        return oauthIdpConfigurationData.clientId;
    }

    public String getClientId() {
        return oauthIdpConfigurationData.clientId;
    }

    public String getClientSecret() {
        return oauthIdpConfigurationData.clientSecret;
    }

    public OAuthFlow getOauthFlow() {
        return oauthIdpConfigurationData.oAuthFlow;
    }

    /**
     * Joins with a single space, e.g. [openid, email] gives "openid email" and an empty list gives
     * an empty string; String.join throws NullPointerException if scopes is null.
     */
    public String getScopesAsString() {
        return String.join(" ", oauthIdpConfigurationData.scopes);
    }

    /**
     * A new ArrayList is returned so callers can add or remove entries without touching the stored
     * configuration; the elements themselves are shared.
     */
    public List<String> getScopes() {
        return new ArrayList<>(oauthIdpConfigurationData.scopes);
    }

    public String getAuthEndpoint() {
        return oauthIdpConfigurationData.authEndpoint;
    }

    public String getTokenEndpoint() {
        return oauthIdpConfigurationData.tokenEndpoint;
    }

    public List<String> getUserInfoEndpoints() {
        return new ArrayList<>(oauthIdpConfigurationData.userInfoEndpoints);
    }

    public boolean isFetchUserInfo() {
        return oauthIdpConfigurationData.fetchUserInfo;
    }

    /**
     * Same shallow copy as getScopes: the list is new, but each KeyValue in it is the stored
     * instance.
     */
    public List<KeyValue> getAdditionalAuthRequestParameters() {
        return new ArrayList<>(oauthIdpConfigurationData.additionalAuthEndpointRequestParameters);
    }

    public List<KeyValue> getAdditionalTokenEndpointRequestParameters() {
        return new ArrayList<>(oauthIdpConfigurationData.additionalTokenEndpointRequestParameters);
    }

    public List<KeyValue> getAdditionalUserInfoEndpointRequestParameters() {
        return new ArrayList<>(oauthIdpConfigurationData.additionalUserInfoEndpointRequestParameters);
    }

    public List<KeyValue> getAuthEndpointRequestHeaders() {
        return new ArrayList<>(oauthIdpConfigurationData.authEndpointRequestHeaders);
    }

    public List<KeyValue> getTokenEndpointRequestHeaders() {
        return new ArrayList<>(oauthIdpConfigurationData.tokenEndpointRequestHeaders);
    }

    public List<KeyValue> getUserInfoEndpointRequestHeaders() {
        return new ArrayList<>(oauthIdpConfigurationData.userInfoEndpointRequestHeaders);
    }

    public String getAuthScheme() {
        return oauthIdpConfigurationData.authScheme;
    }

    /**
     * Only the on/off flag; the validator checks the method from getPkceMethod only while this is
     * true.
     */
    public boolean usePkce() {
        return oauthIdpConfigurationData.usePkce;
    }

    public PkceType getPkceMethod() {
        return oauthIdpConfigurationData.pkceMethod;
    }

    /**
     * Only this flag reports single logout; getEndSessionEndpoint returns the stored URL even when
     * the flag is off.
     */
    public boolean isSingleLoutoutEnabled() {
        return oauthIdpConfigurationData.doSingleLogout;
    }

    public String getEndSessionEndpoint() {
        return oauthIdpConfigurationData.endSessionEndpoint;
    }
}
