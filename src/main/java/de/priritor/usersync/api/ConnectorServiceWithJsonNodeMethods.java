package de.priritor.usersync.api;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import javax.annotation.Nonnull;

/**
 * The {@link ConnectorService} with overloads that take the configuration as a JSON tree, as the REST resources and the
 * frontend validation have it.
 */
public interface ConnectorServiceWithJsonNodeMethods extends ConnectorService {

    /**
     * Creates and stores a new connector from a complete configuration, which holds its {@code uniqueId} and
     * {@code connectorClass}.
     *
     * @throws de.priritor.usersync.api.exception.ConnectorUniqueIdExistsAlreadyException if the unique id is taken
     */
    @Nonnull
    <K extends ConnectorConfiguration, C extends Connector<K>> C createWithConfiguration(@Nonnull JsonNode configurationNode)
            throws ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Like {@link #configure(String, ConnectorConfiguration)}, with the configuration as a JSON tree.
     */
    @Nonnull
    <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> configure(@Nonnull String uniqueId, @Nonnull JsonNode configurationNode)
            throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException;

    /**
     * Validates a configuration of the given connector type and adds the result under {@code configuration} to the
     * given validation result; errors in reading it are added as errors.
     *
     * @param validationResult  the result to add to
     * @param connectorType     the connector's class name
     * @param configurationNode the configuration to validate
     * @param connectorUID      the connector's unique id
     */
    void validate(@Nonnull ValidationResult validationResult, @Nonnull String connectorType, @Nonnull JsonNode configurationNode,
                  @Nonnull String connectorUID);
}
