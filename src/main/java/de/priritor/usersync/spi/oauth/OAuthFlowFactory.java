package de.priritor.usersync.spi.oauth;

import de.priritor.commons.net.HTTPWrapper;
import de.priritor.usersync.api.ConnectorStorageWrapper;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the OAuth flows for connectors; the implementations are package-private.
 */
public final class OAuthFlowFactory {

    private OAuthFlowFactory() {
    }

    /**
     * Creates an authorization code flow.
     *
     * @param httpWrapper the HTTP client of the connector
     * @param baseUrl the base URL of the host application, for the redirect URI
     * @param tokenUrl the token endpoint
     * @param authorizeUrl the authorize endpoint
     * @param clientId the client id
     * @param clientSecret the client secret
     * @param scope the scopes to request
     * @param state the OAuth state, the connector's unique id (the callback finds the connector by it)
     * @param connectorStorageWrapper where the tokens are kept
     * @return the flow
     */
    @Nonnull
    public static OAuthAuthorizationCodeFlow createAuthorizationCodeFlow(@Nonnull HTTPWrapper httpWrapper,
                                                                         @Nonnull String baseUrl,
                                                                         @Nonnull String tokenUrl,
                                                                         @Nonnull String authorizeUrl,
                                                                         @Nullable String clientId,
                                                                         @Nullable String clientSecret,
                                                                         @Nonnull Set<String> scope,
                                                                         @Nonnull String state,
                                                                         @Nonnull ConnectorStorageWrapper connectorStorageWrapper) {
        return new OAuthAuthorizationCodeFlowImpl(httpWrapper, baseUrl, tokenUrl, authorizeUrl, clientId, clientSecret, scope, state,
                connectorStorageWrapper);
    }

    /**
     * Creates a client credentials flow.
     *
     * @param httpWrapper the HTTP client of the connector
     * @param baseUrl the base URL of the host application
     * @param tokenUrl the token endpoint
     * @param clientId the client id
     * @param clientSecret the client secret
     * @param scope the scopes to request
     * @param connectorStorageWrapper where the tokens are kept
     * @return the flow
     */
    @Nonnull
    public static OAuthClientCredentialsFlow createClientCredentialsFlow(@Nonnull HTTPWrapper httpWrapper,
                                                                         @Nonnull String baseUrl,
                                                                         @Nonnull String tokenUrl,
                                                                         @Nullable String clientId,
                                                                         @Nullable String clientSecret,
                                                                         @Nonnull Set<String> scope,
                                                                         @Nonnull ConnectorStorageWrapper connectorStorageWrapper) {
        return new OAuthClientCredentialsFlowImpl(httpWrapper, baseUrl, tokenUrl, clientId, clientSecret, scope, connectorStorageWrapper);
    }
}
