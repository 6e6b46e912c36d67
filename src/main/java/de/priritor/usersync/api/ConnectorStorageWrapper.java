/*
 * Every method here forwards its call to the shared ConnectorStorageManager, passing the connector
 * id fixed at construction, so callers handle keys without passing that id.
 */
package de.priritor.usersync.api;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * The {@link ConnectorStorageManager} bound to one connector.
 */
public class ConnectorStorageWrapper {

    /**
     * Set once and never changed, so every read, write and removal uses this same connector's
     * entries.
     */
    private final String connectorUID;
    private final ConnectorStorageManager connectorStorageManager;

    public ConnectorStorageWrapper(@Nonnull String connectorUID, @Nonnull ConnectorStorageManager connectorStorageManager) {
        this.connectorUID = connectorUID;
        this.connectorStorageManager = connectorStorageManager;
    }

    @Nonnull
    public Optional<String> getValue(@Nonnull String key) {
        return connectorStorageManager.get(connectorUID, key);
    }

    public void setValue(@Nonnull String key, @Nonnull String value) {
        // Per the manager's contract, this replaces any value already stored under the key.
        connectorStorageManager.set(connectorUID, key, value);
    }

    /**
     * @return true if there was a value to remove
     */
    public boolean removeValue(@Nonnull String key) {
        return connectorStorageManager.remove(connectorUID, key);
    }

    @Nonnull
    public String getConnectorUID() {
        return connectorUID;
    }
}
