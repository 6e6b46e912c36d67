/*
 * Supplies OAuth bearer authorization for HTTP connectors by reading an access token from the
 * connector's key-value storage at request time. Getting or refreshing the token is left to
 * subclasses through reauthenticateConnector. The next attempt sees a new token only if it is
 * stored under ACCESS_TOKEN.
 */
package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public abstract class AbstractOAuthConnector<T extends OAuthConnectorConfiguration> extends AbstractHTTPConnector<T> {
    @Nonnull
    private static final Logger logger = LoggerFactory.getLogger(AbstractOAuthConnector.class);

    protected AbstractOAuthConnector(@Nonnull final ConnectorService connectorService,
                                     @Nonnull final AtlasUserAdapter atlasUserAdapter,
                                     @Nonnull final T configuration,
                                     final boolean newConnector,
                                     final long lastUpdated,
                                     @Nullable final String pathToAttributeMappingTemplate
    ) throws ConfigurationFailedException {
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, pathToAttributeMappingTemplate);
    }

    @Override
    @Nonnull
    protected String getAuthorizationHeaderValue() {
        // A missing entry is treated like an empty token, not as an error.
        final String accessToken = getConnectorStorageValue("ACCESS_TOKEN").orElse("");

        if (accessToken.isEmpty()) {
            logger.warn("Access Token is empty, Authentication will fail.");
        }

        // An empty token still yields the header "Bearer " with nothing after it; a 401 from the
        // backend then sends AbstractHTTPConnector into reauthentication.
        return "Bearer " + accessToken;
    }
}
