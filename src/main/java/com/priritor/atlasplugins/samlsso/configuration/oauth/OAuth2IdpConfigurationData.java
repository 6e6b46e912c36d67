/*
 * Holds the settings of one OAuth 2 identity provider in public JSON-bound fields: client
 * credentials, endpoints, scopes and flow, the PKCE choice, and extra parameters and headers for
 * each endpoint. The initializers give the starting values: authorization code flow, user info
 * fetched, PKCE off with S256 preset, Bearer scheme and empty lists. getProtocolType reports OAU2;
 * the OIDC subclass reuses these fields.
 */
package com.priritor.atlasplugins.samlsso.configuration.oauth;

import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.PkceType;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OAuthFlow;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The stored configuration of an OAuth 2 identity provider (JSON, public fields).
 */
public class OAuth2IdpConfigurationData extends CommonIdpConfigurationData {

    public String clientId;
    public String clientSecret;
    public String authEndpoint;
    public String tokenEndpoint;
    /**
     * A list, so more than one user info endpoint can be configured.
     */
    public List<String> userInfoEndpoints = new ArrayList<>();
    /** The scheme of the {@code Authorization} header sent to the user info endpoints, e.g. {@code Bearer}. */
    public String authScheme = "Bearer";
    public String endSessionEndpoint;
    public OAuthFlow oAuthFlow = OAuthFlow.AUTHN_CODE;
    public List<String> scopes = new ArrayList<>();
    public boolean fetchUserInfo = true;
    public boolean usePkce;
    /**
     * Preset to S256 while usePkce starts false, so switching PKCE on starts with this method.
     */
    public PkceType pkceMethod = PkceType.S256;
    public boolean doSingleLogout;
    /**
     * Each parameter and header list starts empty rather than null; an entry is one KeyValue pair.
     */
    public List<KeyValue> additionalAuthEndpointRequestParameters = new ArrayList<>();
    public List<KeyValue> additionalTokenEndpointRequestParameters = new ArrayList<>();
    public List<KeyValue> additionalUserInfoEndpointRequestParameters = new ArrayList<>();
    public List<KeyValue> authEndpointRequestHeaders = new ArrayList<>();
    public List<KeyValue> tokenEndpointRequestHeaders = new ArrayList<>();
    public List<KeyValue> userInfoEndpointRequestHeaders = new ArrayList<>();

    @Nonnull
    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.OAU2;
    }
}
