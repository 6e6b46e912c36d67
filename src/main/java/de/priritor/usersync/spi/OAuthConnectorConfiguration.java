package de.priritor.usersync.spi;

import javax.annotation.Nullable;

/**
 * Configuration of an HTTP connector that authenticates by OAuth 2 with a client id and secret.
 */
public interface OAuthConnectorConfiguration extends HTTPConnectorConfiguration {
    @Nullable
    String getClientId();

    @Nullable
    String getClientSecret();
}
