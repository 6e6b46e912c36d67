package de.priritor.usersync.spi.oauth;

/**
 * The OAuth 2 client credentials flow: the connector fetches its access token with its client id and secret alone.
 */
public interface OAuthClientCredentialsFlow extends OAuthFlow {
}
