/*
 * Checked exception for a unique id that matches no connector. It puts the id into its message and
 * also keeps it for callers to read.
 */
package de.priritor.usersync.external.api.exception;

import javax.annotation.Nonnull;

/**
 * There is no connector with the unique id.
 */
public class ConnectorNotFoundException extends Exception {

    private final String connectorUniqueId;

    public ConnectorNotFoundException(@Nonnull String connectorUniqueId) {
        super("No connector found with unique id " + connectorUniqueId);
        this.connectorUniqueId = connectorUniqueId;
    }

    @Nonnull
    public String getConnectorUniqueId() {
        return connectorUniqueId;
    }
}
