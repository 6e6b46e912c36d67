/*
 * Adds mutable client id and client secret to the HTTP connector configuration. The copy
 * constructor lets subclasses duplicate another OAuth configuration, credentials included.
 */
package de.priritor.usersync.spi;

import javax.annotation.Nullable;

/**
 * Base of the configurations of OAuth connectors: the HTTP settings plus client id and client secret.
 */
public abstract class AbstractOAuthConnectorConfiguration extends AbstractHTTPConnectorConfigurationImpl implements OAuthConnectorConfiguration {
    @Nullable
    private String clientId;
    @Nullable
    private String clientSecret;

    protected AbstractOAuthConnectorConfiguration() {
    }

    /**
     * super(other) copies the HTTP settings first, then the two setters copy the credentials, so a
     * copy holds the same secret as its source.
     */
    protected AbstractOAuthConnectorConfiguration(OAuthConnectorConfiguration other) {
        super(other);
        setClientId(other.getClientId());
        setClientSecret(other.getClientSecret());
    }

    @Override
    @Nullable
    public String getClientId() {
        return clientId;
    }

    public void setClientId(@Nullable String clientId) {
        this.clientId = clientId;
    }

    @Override
    @Nullable
    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(@Nullable String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
