package de.priritor.usersync.api;

import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.rest.entities.ConnectorFactoryEntity;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.spi.ConnectorFactory;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Knows the {@link ConnectorFactory} of each connector type. Factories register themselves when they are created
 * (see {@link de.priritor.usersync.spi.AbstractConnectorFactory}) and unregister when they are destroyed.
 */
public interface ConnectorFactoryRegistry {

    /**
     * @param connectorClassName the fully qualified class name of the connector
     * @return the factory creating connectors of that class, if one is registered
     */
    @Nonnull
    <K extends ConnectorConfiguration, C extends Connector<K>> Optional<ConnectorFactory<C, K>> getConnectorFactory(@Nonnull String connectorClassName);

    /**
     * @param configurationClassName the fully qualified class name of a connector configuration
     * @return the factory whose connectors use that configuration class, if one is registered
     */
    @Nonnull
    <K extends ConnectorConfiguration, C extends Connector<K>> Optional<ConnectorFactory<C, K>> getConnectorFactoryByConfiguration(@Nonnull String configurationClassName);

    /**
     * @return a description of each registered factory
     */
    @Nonnull
    List<ConnectorFactoryEntity> getRegisteredConnectorFactoryEntities();

    /**
     * @throws ConnectorFactoryAlreadyRegisteredException if a factory for the same connector class is registered
     */
    void register(@Nonnull ConnectorFactory<?, ?> connectorFactory) throws ConnectorFactoryAlreadyRegisteredException;

    void unregister(@Nonnull ConnectorFactory<?, ?> connectorFactory);
}
