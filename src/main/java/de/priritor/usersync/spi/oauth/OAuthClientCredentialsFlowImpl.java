package de.priritor.usersync.spi.oauth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;

import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorStorageWrapper;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client credentials grant. A new token can always be fetched with the client ID and secret alone,
 * so no end user interaction is involved.
 */
class OAuthClientCredentialsFlowImpl extends AbstractOAuthFlow implements OAuthClientCredentialsFlow {

    private static final Logger logger = LoggerFactory.getLogger(OAuthClientCredentialsFlowImpl.class);

    /**
     * Constructor
     * @param httpWrapper An instance of the {@link HTTPWrapper} to use for requests
     * @param baseUrl The base URL of the parent application (e.g. JIRA base URL)
     * @param tokenUrl The URL to get the access and refresh tokens from
     * @param clientId The client ID to use in requests for the access token
     * @param clientSecret The client secret to use in requests for the access token
     * @param scope The scopes to add to server requests
     * @param connectorStorageWrapper The {@link ConnectorStorageWrapper} instance of the enclosing connector
     */
    protected OAuthClientCredentialsFlowImpl(
            @Nonnull HTTPWrapper httpWrapper,
            @Nonnull String baseUrl,
            @Nonnull String tokenUrl,
            @Nullable String clientId,
            @Nullable String clientSecret,
            @Nonnull Set<String> scope,
            @Nonnull ConnectorStorageWrapper connectorStorageWrapper
    ) {
        super(httpWrapper, baseUrl, tokenUrl, clientId, clientSecret, scope, connectorStorageWrapper);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void refreshAccessToken() throws AccessTokenException {
        if (StringUtil.isNullOrEmpty(clientId) || StringUtil.isNullOrEmpty(clientSecret)) {
            throw new AccessTokenException("Incomplete configuration, cannot request access token.");
        }

        Map<Object, Object> formData = new HashMap<>();
        formData.put("client_id", clientId);
        formData.put("client_secret", clientSecret);
        formData.put("grant_type", "client_credentials");
        // The scope field is left out entirely when no scopes are configured, rather than sent
        // empty.
        if (!this.getScope().isEmpty()) {
            formData.put("scope", String.join(" ", this.getScope()));
        }

        this.executeTokenRequest(formData);
    }

    /**
     * An {@link OAuthFlow#isTokenValid(String)} method that considers the access token valid if it has an "exp" or
     * "Expires At" field in the token as JWT token which is not older than the current time. If the token is not a
     * valid JWT token the default token validation logic is applied.
     * @param token The token to validate
     * @return true if the token is considered valid, otherwise false
     */
    @Override
    public boolean isTokenValid(@Nonnull String token) {

        try {
            // JWT.decode only parses the token and does not verify its signature. Only the exp
            // claim is read.
            DecodedJWT jwt = JWT.decode(token);
            Date expiresAt = jwt.getExpiresAt();
            // A JWT without an exp claim is invalid here and does not fall back to the stored
            // expiry. Only tokens that are not JWTs fall back.
            return expiresAt != null && expiresAt.after(new Date());
        } catch (JWTDecodeException exception) {
            logger.debug("JWT validation of access token failed. The token may is not a JWT thus calling super method for validation", exception);
        }
        return super.isTokenValid(token);
    }

    /**
     * Method for doing a connection test against the configured token URL
     * @return A filled {@link de.priritor.usersync.rest.entities.ConnectionTestResultEntity.EndpointResult}
     */
    @Nonnull
    @Override
    public ConnectionTestResultEntity.EndpointResult doAccessTokenConnectionTest() {
        // Clearing first forces a real token request, so the test reflects the current
        // configuration. A failed test leaves no token stored.
        resetAuthorization();
        try {
            refreshAccessToken();
        } catch (AccessTokenException ex) {
            return ConnectionTestResultEntity.EndpointResult.createError(
                    "Fetch Access Token",
                    this.getTokenUrl(),
                    false,
                    ex.getStatusCode() + "",
                    ex.getMessage(),
                    "Please check the details below"
            );
        }

        return ConnectionTestResultEntity.EndpointResult.create(
                "Fetch Access Token",
                this.getTokenUrl(),
                true,
                "OK",
                null
        );
    }

    /**
     * If a stored access token is present in the connector the authentication flow does not need to be started again.
     * @inheritDoc
     */
    @Override
    public boolean isAuthorizationRequired() {
        // Only presence is checked, not validity. An expired token is renewed by
        // refreshAccessTokenIfInvalid without user interaction.
        return !this.connectorStorageWrapper.getValue("ACCESS_TOKEN").isPresent();
    }
}
