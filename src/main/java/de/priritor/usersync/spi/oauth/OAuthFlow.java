package de.priritor.usersync.spi.oauth;

import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * One OAuth grant type bound to a connector's storage. Callers normally use
 * refreshAccessTokenIfInvalid before each use, and refreshAccessToken only to force a new token.
 * For the implementations here, isAuthorizationRequired is the only signal that an end user must
 * act. reauthenticateConnector is the automatic path after settings change, and resetAuthorization
 * removes every stored token, forcing the next refresh to start over.
 */
public interface OAuthFlow {
    /**
     * Verifies the validity of the tokens and refreshes them in case they are invalid
     * @throws AccessTokenException Might throw an {@link AccessTokenException}
     */
    void refreshAccessTokenIfInvalid() throws AccessTokenException;

    /**
     * Returns the token url used to fetch tokens from
     * @return The token URL, never null
     */
    @Nonnull
    String getTokenUrl();

    /**
     * Getter for the scopes added to the access and refresh token request
     * @return The scopes
     */
    @Nonnull
    Set<String> getScope();

    /**
     * Whether the connector needs end user interaction to authorize against the third party server
     * @return true when authorization is required, false otherwise
     */
    boolean isAuthorizationRequired();

    /**
     * One or more setting of the connector changed and the end user needs to reauthorize the connection
     *
     * @return true when it was possible to re-authorize the connection automatically without end user interactions,
     * in this case nothing needs to be done in the end user frontend, false in other cases
     */
    boolean reauthenticateConnector();

    /**
     * Resets any sort of authorization stored in the connect storage
     */
    void resetAuthorization();

    /**
     * Fetches a new access token from the token URL and stores it
     * @throws AccessTokenException Might throw an {@link AccessTokenException}
     */
    void refreshAccessToken() throws AccessTokenException;

    /**
     * Check if a given token is valid, any implementation needs to take care of potential expiry dates
     * @param token The token to check
     * @return true when the given token is valid, false otherwise
     */
    boolean isTokenValid(@Nonnull String token);

    /**
     * Delivers implementation details required for front end purposes in case the {@link #isAuthorizationRequired()} method returns
     * true. If that method does not return true the returned value may or may not contain sensible data
     * @return An {@link ConnectionTestResultEntity.EndpointResult} containing information about connection test
     */
    @Nonnull
    ConnectionTestResultEntity.EndpointResult doAccessTokenConnectionTest();
}
