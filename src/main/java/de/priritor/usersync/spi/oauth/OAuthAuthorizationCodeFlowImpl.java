package de.priritor.usersync.spi.oauth;

import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorStorageWrapper;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authorization code grant. The end user visits the URL from getAuthorizationCodeUrl, and the
 * returned code is exchanged in requestAccessToken. Later renewals use the stored refresh token.
 */
class OAuthAuthorizationCodeFlowImpl extends AbstractOAuthFlow implements OAuthAuthorizationCodeFlow {

    private static final Logger logger = LoggerFactory.getLogger(OAuthAuthorizationCodeFlowImpl.class);

    public static final String RELATIVE_AUTHORIZE_URL = "/plugins/servlet/de.priritor.usersync/oauth2/authorize";

    @Nonnull
    private final String authorizeUrl;
    @Nonnull
    private final String state;

    /**
     * Constructor
     * @param httpWrapper An instance of the {@link HTTPWrapper} to use for requests
     * @param baseUrl The base URL of the parent application (e.g. JIRA base URL)
     * @param tokenUrl The URL to get the access and refresh tokens from
     * @param authorizeUrl The URL end users need to visit in order to grant access to their account and create a
     *                     valid access token
     * @param clientId The client ID to use in requests for the access token
     * @param clientSecret The client secret to use in requests for the access token
     * @param scope The scopes to add to server requests
     * @param state The OAuth state
     * @param connectorStorageWrapper The {@link ConnectorStorageWrapper} instance for storing the tokens
     */
    protected OAuthAuthorizationCodeFlowImpl(
            @Nonnull HTTPWrapper httpWrapper,
            @Nonnull String baseUrl,
            @Nonnull String tokenUrl,
            @Nonnull String authorizeUrl,
            @Nullable String clientId,
            @Nullable String clientSecret,
            @Nonnull Set<String> scope,
            @Nonnull String state,
            @Nonnull ConnectorStorageWrapper connectorStorageWrapper
    ) {
        super(httpWrapper, baseUrl, tokenUrl, clientId, clientSecret, scope, connectorStorageWrapper);
        this.authorizeUrl = authorizeUrl;
        this.state = state;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void requestAccessToken(@Nonnull String code) throws AccessTokenException {
        // Both client credentials are checked before any request, so a misconfigured connector
        // never reaches the token URL.
        if (StringUtil.isNullOrEmpty(clientId) || StringUtil.isNullOrEmpty(clientSecret)) {
            logger.error("Invalid configuration, cannot request access token.");
            throw new AccessTokenException("Invalid configuration. Client Id and/or Client secret are empty");
        }

        Map<Object, Object> formData = new HashMap<>();
        formData.put("grant_type", "authorization_code");
        formData.put("code", code);
        formData.put("client_id", clientId);
        formData.put("client_secret", clientSecret);
        // This must equal the redirect_uri sent in getAuthorizationCodeUrl. OAuth rejects a code
        // exchange whose redirect_uri differs from the one in the authorization request.
        formData.put("redirect_uri", baseUrl + RELATIVE_AUTHORIZE_URL);

        this.executeTokenRequest(formData);
    }

    /**
     *  @inheritDoc
     */
    @Override
    public void refreshAccessToken() throws AccessTokenException {
        if (StringUtil.isNullOrEmpty(clientId) || StringUtil.isNullOrEmpty(clientSecret)) {
            logger.error("Invalid configuration, cannot request access token.");
            throw new AccessTokenException("Invalid configuration. Client Id and/or Client secret are empty");
        }

        // Without a stored refresh token this throws before any request. Only a new user
        // authorization can recover from that.
        String refreshToken = this.connectorStorageWrapper.getValue("REFRESH_TOKEN")
                .orElseThrow(() -> new AccessTokenException("Could not refresh access token because refresh token is missing."));

        Map<Object, Object> formData = new HashMap<>();
        formData.put("grant_type", "refresh_token");
        formData.put("client_id", clientId);
        formData.put("client_secret", clientSecret);
        formData.put("refresh_token", refreshToken);
        formData.put("redirect_uri", baseUrl + RELATIVE_AUTHORIZE_URL);
        // Scopes are joined with single spaces, as OAuth expects. Their order follows the set's
        // iteration order.
        formData.put("scope", String.join(" ", this.getScope()));

        this.executeTokenRequest(formData);
    }

    /**
     * @inheritDoc
     */
    @Override
    public @Nullable String getAuthorizationCodeUrl() {

        // Without a client ID no usable URL can be built, so null is returned. Callers must handle
        // that.
        if (StringUtil.isNullOrEmpty(clientId)) {
            logger.debug("Client ID is not set yet, returning null");
            return null;
        }

        // HttpUrl.parse returns null for a malformed authorize URL, and that is turned into a
        // NullPointerException here.
        HttpUrl httpUrl = HttpUrl.parse(this.getAuthorizeUrl());

        if(httpUrl == null) {
            throw new NullPointerException("Parsing url returned null");
        }

        // access_type=offline and prompt=consent ask servers that honour them to issue a refresh
        // token. isAuthorizationRequired depends on having one.
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder()
                .addQueryParameter("client_id", clientId)
                .addQueryParameter("redirect_uri", baseUrl + RELATIVE_AUTHORIZE_URL)
                .addQueryParameter("access_type", "offline")
                .addQueryParameter("state", state)
                .addQueryParameter("response_type", "code")
                .addQueryParameter("prompt", "consent")
                .addQueryParameter("scope", String.join(" ", this.getScope()));

        return urlBuilder.build().toString();
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean isAuthorizationRequired() {
        // User interaction is needed only when the access token is unusable and there is also no
        // refresh token to renew it without the user.
        return this.isStoredAccessTokenInvalid() && !this.connectorStorageWrapper.getValue("REFRESH_TOKEN").isPresent();
    }

    /**
     * Getter for the "Authorize URL" which is the URL used against the server to authenticate the account which owns the access token
     * @return The "Authorize URL"
     */
    @Override
    @Nonnull
    public String getAuthorizeUrl() {
        return authorizeUrl;
    }

    /**
     * The connection tests for an Authorization Code flow basically only check if an access token is present and if it is not expired.
     *
     * @inheritDoc
     */
    @Override
    @Nonnull
    public ConnectionTestResultEntity.EndpointResult doAccessTokenConnectionTest() {
        // This sends no request; the result reflects only the stored tokens.
        if (!isAuthorizationRequired()) {
            return ConnectionTestResultEntity.EndpointResult.create(
                    "Authorization Valid",
                    "",
                    true,
                    "OK",
                    null
            );
        } else {
            return ConnectionTestResultEntity.EndpointResult.createError(
                    "Authorization Valid",
                    "",
                    false,
                    "FAIL",
                    null,
                    "Please start the re-authorization, there is no access token present"
            );
        }
    }
}
