/*
 * Minimal configuration for UnavailableConnector. It holds the stored connector's unique id, a
 * name derived from it and a disabled sync, returns empty or fixed defaults, and names
 * UnavailableConnector as its connector class.
 */
package de.priritor.usersync.impl;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.spi.AbstractConnectorConfigurationImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Configuration of an {@link UnavailableConnector}: only the unique id of the stored connector.
 */
public class UnavailableConnectorConfiguration extends AbstractConnectorConfigurationImpl {

    public UnavailableConnectorConfiguration(@Nonnull String uniqueId) {
        setUniqueId(uniqueId);
        // The unique id "abc" gives the name "Unavailable connector abc".
        setName("Unavailable connector " + uniqueId);
        // Sync is disabled from construction on, in line with the connector's capability flags.
        setSyncEnabled(false);
    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        // A new empty list on each call, so a caller may add to it.
        return new ArrayList<>();
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return "ATTR_NAME";
    }

    @Nonnull
    @Override
    public ConnectorConfiguration sanitize() {
        // There is nothing to clean, so the same instance is returned.
        return this;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return UnavailableConnector.class;
    }
}
