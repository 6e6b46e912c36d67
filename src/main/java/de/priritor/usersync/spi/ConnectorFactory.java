/*
 * Creates connectors of one type together with their configurations, and describes that type with
 * a name, description and configuration page. The create overloads accept a configuration object,
 * a configuration string, a parsed JSON tree or only a unique id, and each may fail with
 * ConfigurationFailedException. validate reports problems in a ValidationResult instead of
 * throwing.
 */
package de.priritor.usersync.spi;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;

import javax.annotation.Nonnull;

/**
 * C and K are tied: C must be a Connector of exactly the configuration type K, so the factory's
 * connector and configuration classes always match.
 */
public interface ConnectorFactory<C extends Connector<K>, K extends ConnectorConfiguration> {
    @Nonnull C create(@Nonnull final K configuration, final boolean newConnector, final long lastUpdated) throws ConfigurationFailedException;

    /**
     * Same inputs as the object overload, but the configuration arrives as text and is turned into
     * K by the implementation.
     */
    @Nonnull C create(@Nonnull final String configurationString, final boolean newConnector, final long lastUpdated) throws ConfigurationFailedException;

    @Nonnull C create(@Nonnull final JsonNode configurationJsonNode, final boolean newConnector, final long lastUpdated) throws ConfigurationFailedException;

    @Nonnull C create(final String uniqueId) throws ConfigurationFailedException;

    @Nonnull Class<C> getConnectorClass();

    @Nonnull Class<K> getConfigurationClass();

    @Nonnull ValidationResult validate(@Nonnull K configuration);

    @Nonnull String getName();

    @Nonnull String getDescription();

    /**
     * The new configuration receives the given uniqueId; its other settings are whatever defaults
     * K provides.
     */
    @Nonnull K createEmptyConfiguration(final String uniqueId);

    @Nonnull String createConfigurationPage();

    @Nonnull String getFilenameForConfigurationFragment();

    void unregister();

    boolean isVisible();

    String getSingleSyncInputTitle();

    String getSingleSyncInputDescription();
}
