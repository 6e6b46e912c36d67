package de.priritor.usersync.api;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * A key/value store per connector, for values that are not part of its configuration (e.g. OAuth tokens).
 */
public interface ConnectorStorageManager {

    @Nonnull
    Optional<String> get(@Nonnull String connectorUID, @Nonnull String key);

    /**
     * Adds the value or replaces the one stored under the key.
     */
    void set(@Nonnull String connectorUID, @Nonnull String key, @Nonnull String value);

    /**
     * @return true if there was a value to remove
     */
    boolean remove(@Nonnull String connectorUID, @Nonnull String key);

    /**
     * @return all keys and values of the connector
     */
    @Nonnull
    Map<String, String> getAll(@Nonnull String connectorUID);

    /**
     * @return all keys and values stored for a connector of the old, integer-keyed storage (before unique ids)
     */
    @Nonnull
    Map<String, String> getAllLegacy(int legacyConnectorId);

    /**
     * Removes all values of the connector.
     *
     * @return the number of values removed
     */
    int removeAll(@Nonnull String connectorUID);
}
