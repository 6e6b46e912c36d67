/*
 * Keeps the registered connector factories in a concurrent map, keyed by the canonical name of
 * each factory's connector class. Registering a second factory for a key that is already taken
 * throws and keeps the first one. Unregistering removes an entry only if it still maps to that
 * exact factory. A lookup by connector class name reads the map directly, while a lookup by
 * configuration class name scans every factory.
 */
package de.priritor.usersync.impl;

import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.rest.entities.ConnectorFactoryEntity;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.spi.ConnectorFactory;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connector factories known, by the class name of their connector. Factories register themselves when they
 * are created (see {@link de.priritor.usersync.spi.AbstractConnectorFactory}) and unregister when destroyed.
 */
@Named("connectorFactoryRegistry")
public class ConnectorFactoryRegistryImpl implements ConnectorFactoryRegistry {

    private static final Logger logger = LoggerFactory.getLogger(ConnectorFactoryRegistryImpl.class);

    /**
     * Concurrent so that registration, removal and lookups from different threads need no extra
     * locking.
     */
    private final Map<String, ConnectorFactory<?, ?>> factories = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    @Nonnull
    @Override
    public <K extends ConnectorConfiguration, C extends Connector<K>> Optional<ConnectorFactory<C, K>> getConnectorFactory(@Nonnull String connectorClassName) {
        // The cast is unchecked because of type erasure. The K and C the caller asks for are not
        // verified here, only the key.
        return Optional.ofNullable((ConnectorFactory<C, K>) factories.get(connectorClassName));
    }

    @SuppressWarnings("unchecked")
    @Nonnull
    @Override
    public <K extends ConnectorConfiguration, C extends Connector<K>> Optional<ConnectorFactory<C, K>> getConnectorFactoryByConfiguration(@Nonnull String configurationClassName) {
        // A linear scan that compares each factory's configuration class canonical name. If
        // several factories share one configuration class, the first in the map's undefined
        // iteration order is returned.
        return factories.values().stream()
                .filter(factory -> configurationClassName.equals(factory.getConfigurationClass().getCanonicalName()))
                .map(factory -> (ConnectorFactory<C, K>) factory)
                .findFirst();
    }

    @Nonnull
    @Override
    public List<ConnectorFactoryEntity> getRegisteredConnectorFactoryEntities() {
        // Wraps each factory in an entity and sorts the list by name, so the order does not depend
        // on the map's iteration order.
        return factories.values().stream()
                .map(ConnectorFactoryEntity::new)
                .sorted(Comparator.comparing(ConnectorFactoryEntity::getName))
                .collect(Collectors.toList());
    }

    @Override
    public void register(@Nonnull ConnectorFactory<?, ?> factory) throws ConnectorFactoryAlreadyRegisteredException {
        final String className = factory.getConnectorClass().getCanonicalName();
        // putIfAbsent checks and inserts in one atomic step. If two threads register the same
        // connector class at once, exactly one succeeds and the other gets the exception.
        if (factories.putIfAbsent(className, factory) != null) {
            throw new ConnectorFactoryAlreadyRegisteredException(className);
        }
        logger.debug("Registered connector factory {} for {}", factory.getName(), className);
    }

    @Override
    public void unregister(@Nonnull ConnectorFactory<?, ?> factory) {
        final String className = factory.getConnectorClass().getCanonicalName();
        // The two-argument remove deletes the entry only while it maps to this factory. A factory
        // that lost the registration race therefore cannot remove the one that won.
        if (factories.remove(className, factory)) {
            logger.debug("Unregistered connector factory {} for {}", factory.getName(), className);
        }
    }
}
