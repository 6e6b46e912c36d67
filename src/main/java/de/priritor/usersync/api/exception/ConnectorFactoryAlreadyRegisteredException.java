/*
 * Signals that a connector factory cannot be registered because one for the same connector class
 * is registered already.
 */
package de.priritor.usersync.api.exception;

import de.priritor.usersync.spi.ConnectorFactory;

import javax.annotation.Nonnull;

/**
 * A factory for the same connector class is registered already.
 */
public class ConnectorFactoryAlreadyRegisteredException extends Exception {

    public ConnectorFactoryAlreadyRegisteredException(String connectorClassName) {
        super("A ConnectorFactory for " + connectorClassName + " is registered already");
    }

    /**
     * Takes the name from the factory's connector class, so both constructors build the same
     * message.
     */
    public ConnectorFactoryAlreadyRegisteredException(@Nonnull ConnectorFactory<?, ?> connectorFactory) {
        this(connectorFactory.getConnectorClass().getName());
    }
}
