package de.priritor.usersync.spi.oauth;

import de.priritor.usersync.api.exception.AccessTokenException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The OAuth 2 authorization code flow: an administrator authorizes the connector in the browser, the identity
 * provider calls back with a code, and the code is exchanged for the tokens.
 */
public interface OAuthAuthorizationCodeFlow extends OAuthFlow {
    /**
     * Exchanges the code the identity provider sent to the callback for an access (and refresh) token and stores them.
     *
     * @param code the authorization code
     * @throws AccessTokenException if the token request fails
     */
    void requestAccessToken(@Nonnull String code) throws AccessTokenException;

    /**
     * @return the URL the administrator opens to authorize the connector, or null while the client id is not set
     */
    @Nullable
    String getAuthorizationCodeUrl();

    /**
     * @return the identity provider's authorize endpoint
     */
    @Nonnull
    String getAuthorizeUrl();
}
