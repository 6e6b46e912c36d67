package de.priritor.usersync.spi.oauth;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorStorageWrapper;
import de.priritor.usersync.api.exception.AccessTokenException;

import groovy.lang.Script;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared token handling for the OAuth flows. Tokens live in the connector storage under
 * ACCESS_TOKEN, REFRESH_TOKEN and ACCESS_TOKEN_EXPIRY_DATE, and this class is the only place here
 * that writes them. Subclasses supply refreshAccessToken and decide which form fields a token
 * request sends.
 */
abstract class AbstractOAuthFlow implements OAuthFlow {

    private static final Logger logger = LoggerFactory.getLogger(AbstractOAuthFlow.class);

    /**
     * Lookup expressions are prepared once and shared by every instance. They are used to read the
     * fields of each token response.
     */
    private static final Script OAUTH_RESPONSE_KEY_ACCESS_TOKEN_EXPRESSION = StructuredData.prepareFind("access_token");
    private static final Script OAUTH_RESPONSE_KEY_REFRESH_TOKEN_EXPRESSION = StructuredData.prepareFind("refresh_token");
    private static final Script OAUTH_RESPONSE_KEY_EXPIRES_IN_EXPRESSION = StructuredData.prepareFind("expires_in");
    @Nonnull
    protected final HTTPWrapper httpWrapper;
    @Nonnull
    protected final String baseUrl;
    @Nonnull
    protected final String tokenUrl;
    @Nullable
    protected final String clientId;
    @Nullable
    protected final String clientSecret;
    @Nonnull
    protected final ConnectorStorageWrapper connectorStorageWrapper;
    @Nonnull
    private final Set<String> scope;

    /**
     * Constructor
     * @param httpWrapper An instance of the {@link HTTPWrapper} to use for requests
     * @param baseUrl The base URL of the parent application (e.g. JIRA base URL)
     * @param tokenUrl The URL to get the access and refresh tokens from
     * @param clientId The client ID to use in requests for the access token
     * @param clientSecret The client secret to use in requests for the access token
     * @param scope The scopes to add to server requests
     * @param connectorStorageWrapper The {@link ConnectorStorageWrapper} instance for storing the tokens
     */
    protected AbstractOAuthFlow(
            @Nonnull HTTPWrapper httpWrapper,
            @Nonnull String baseUrl,
            @Nonnull String tokenUrl,
            @Nullable String clientId,
            @Nullable String clientSecret,
            @Nonnull Set<String> scope,
            @Nonnull ConnectorStorageWrapper connectorStorageWrapper
    ) {
        this.httpWrapper = httpWrapper;
        this.baseUrl = baseUrl;
        this.tokenUrl = tokenUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // The set is stored as given, so getScope returns this same instance.
        this.scope = scope;
        this.connectorStorageWrapper = connectorStorageWrapper;
    }

    /**
     * Refreshes the access token when it is considered invalid.
     * See {@link #isStoredAccessTokenInvalid()} for details when a token is considered invalid.
     * @throws AccessTokenException Throws when rotation or updating the access token failed
     */
    @Override
    public void refreshAccessTokenIfInvalid() throws AccessTokenException {
        // The token is refreshed only when it is missing or judged invalid, so a valid stored
        // token means no request is sent.
        if (this.isStoredAccessTokenInvalid()) {
            this.refreshAccessToken();
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    @Nonnull
    public String getTokenUrl() {
        return tokenUrl;
    }

    /**
     * @inheritDoc
     */
    @Override
    @Nonnull
    public Set<String> getScope() {
        return scope;
    }

    /**
     * Default implementation of reauthentication. Just refreshes the token. Override to change behavior to fit user needs.
     * @return true if refreshing the token was successful
     */
    @Override
    public boolean reauthenticateConnector() {
        try {
            this.refreshAccessToken();
            return true;
        } catch (AccessTokenException e) {
            // The exception is logged and reported as false, so callers never see
            // AccessTokenException from this method.
            logger.error("Refreshing the access token failed", e);
            return false;
        }
    }

    /**
     * Fetches an access token.
     * @param formFields The form fields to send to the server
     * @throws AccessTokenException Thrown when executing the request failed for some reason
     */
    protected void executeTokenRequest(@Nonnull Map<Object, Object> formFields) throws AccessTokenException {
        logger.debug("Requesting new Access Token from {}", this.getTokenUrl());

        ResponseWrapper responseWrapper = httpWrapper.postAsForm(tokenUrl, formFields);

        // A failed response throws before updateConnectorStorage runs, so previously stored tokens
        // stay untouched. The message includes the response body.
        if (!responseWrapper.isSuccess()) {
            throw new AccessTokenException(
                    responseWrapper.getCode(),
                    "Unexpected response while fetching token: " + responseWrapper.getCode() + ": " + responseWrapper.getMessage() + ": " + responseWrapper.getBody()
            );
        }

        if(logger.isTraceEnabled()) {
            logger.trace("HTTP response is {}: {}", responseWrapper.getCode(), responseWrapper.getMessage());
        }

        this.updateConnectorStorage(responseWrapper);
    }

    /**
     * Redacts a given token by replacing most of the token with sensible not informative data.
     * The first five and the last five characters are left.
     * @param token The token to redact
     * @return The redacted token
     */
    @Nonnull
    private String redactToken(@Nonnull String token) {
        token = token.trim();

        // At 10 characters or fewer the five-character prefix and suffix would cover the whole
        // token, so nothing of it is shown.
        if (token.length() <= 10) {
            return "<SENSIBLE_DATA_REMOVED>";
        }

        // A 24-character token becomes its first 5 characters, "...", and its last 5, which is 13
        // characters in total.
        String prefix = token.substring(0, 5);
        String suffix = token.substring(token.length() - 5);

        return prefix + "..." + suffix;
    }

    /**
     * Store the token data as the access token, refresh token and expiration date
     * @param responseWrapper The response wrapper to get the data from
     * @throws AccessTokenException Thrown when the access token is not present in the response
     */
    private void updateConnectorStorage(@Nonnull ResponseWrapper responseWrapper) throws AccessTokenException {
        StructuredData responseData = responseWrapper.getBodyAsStructuredData();
        String accessToken = responseData.findString(OAUTH_RESPONSE_KEY_ACCESS_TOKEN_EXPRESSION);

        // A successful response without an access token clears all stored authorization before
        // throwing. No stale token is left behind.
        if(StringUtil.isNullOrEmpty(accessToken)) {
            logger.warn("No access token in response");
            this.resetAuthorization();
            throw new AccessTokenException(responseWrapper.getCode(), responseWrapper.getMessage());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Storing Access Token {}", this.redactToken(accessToken));
        }
        connectorStorageWrapper.setValue("ACCESS_TOKEN", accessToken);

        String refreshToken = responseData.findString(OAUTH_RESPONSE_KEY_REFRESH_TOKEN_EXPRESSION);

        // The refresh token is only overwritten when the response carries one. A response that
        // omits it keeps the previously stored refresh token.
        if (!StringUtil.isNullOrEmpty(refreshToken)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Storing Refresh Token {}", this.redactToken(refreshToken));
            }
            connectorStorageWrapper.setValue("REFRESH_TOKEN", refreshToken);
        }

        String expiresIn = responseData.findString(OAUTH_RESPONSE_KEY_EXPIRES_IN_EXPRESSION);
        if (!StringUtil.isNullOrEmpty(expiresIn)) {
            try {
                long expiresInLong = Long.parseLong(expiresIn);
                // expires_in is in seconds. A value of 3600 gives now plus one hour, stored as
                // epoch milliseconds.
                Instant expirationDate = Instant.now().plusSeconds(expiresInLong);
                logger.debug("Updating expiration date to {}", expirationDate);

                String expirationDateString = String.valueOf(expirationDate.toEpochMilli());

                connectorStorageWrapper.setValue("ACCESS_TOKEN_EXPIRY_DATE", expirationDateString);
            } catch (NumberFormatException e) {
                // An unparseable expires_in leaves any earlier stored expiry in place.
                logger.debug("Could not parse expiration date {}", expiresIn);
            }
        } else {
            logger.debug("No expires_in in response, removing stored expiry date");
            // With no expiry stored, the default isTokenValid treats the token as invalid, so it
            // is refreshed on every check.
            connectorStorageWrapper.removeValue("ACCESS_TOKEN_EXPIRY_DATE");
        }
    }

    /**
     * Default implementation to clear user authorization. Override in case more measures need to be taken.
     */
    @Override
    public void resetAuthorization() {
        connectorStorageWrapper.removeValue("ACCESS_TOKEN");
        connectorStorageWrapper.removeValue("REFRESH_TOKEN");
        connectorStorageWrapper.removeValue("ACCESS_TOKEN_EXPIRY_DATE");
    }

    /**
     * Default implementation of {@link OAuthFlow#isTokenValid(String)} that considers the access token valid only if it
     * has a stored expiration date that lies after the current time.
     * @param token The token to validate
     * @return true if the token is considered valid, otherwise false
     */
    @Override
    public boolean isTokenValid(@Nonnull String token) {
        // The token argument is not inspected; only the stored expiry decides. A missing expiry
        // reads as 0. Stored values come from toEpochMilli, so they parse as a long.
        long accessTokenExpirationDate = Long.parseLong(connectorStorageWrapper.getValue("ACCESS_TOKEN_EXPIRY_DATE").orElse("0"));

        if (accessTokenExpirationDate > 0) {
            Instant expirationDate = Instant.ofEpochMilli(accessTokenExpirationDate);

            return expirationDate.isAfter(Instant.now());
        }

        return false;
    }

    /**
     * Checks if the stored access token is invalid. The default implementation calls
     * {@link #isTokenValid(String)} with the stored access token and checks the result of it.
     * @return true if there is no token stored in the connector storage or the stored token is not valid,
     * false if the stored token is considered as valid
     */
    protected boolean isStoredAccessTokenInvalid() {
        Optional<String> optionalStoredAccessToken = this.getStoredAccessToken();
        // An absent token counts as invalid without calling isTokenValid.
        return !optionalStoredAccessToken.filter(this::isTokenValid).isPresent();
    }

    /**
     * Retrieves the stored access token
     * @return The stored access token wrapped in an Optional
     */
    @Nonnull
    protected Optional<String> getStoredAccessToken() {
        return connectorStorageWrapper.getValue("ACCESS_TOKEN");
    }
}
