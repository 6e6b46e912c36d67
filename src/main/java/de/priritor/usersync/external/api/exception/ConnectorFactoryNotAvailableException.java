package de.priritor.usersync.external.api.exception;

import javax.annotation.Nonnull;

/**
 * No factory is registered for the connector class, e.g. because the plug-in providing it is disabled.
 */
public class ConnectorFactoryNotAvailableException extends Exception {

    private final String connectorClassName;

    public ConnectorFactoryNotAvailableException(@Nonnull String connectorClassName) {
        super("No ConnectorFactory available for " + connectorClassName);
        this.connectorClassName = connectorClassName;
    }

    @Nonnull
    public String getConnectorClassName() {
        return connectorClassName;
    }
}
