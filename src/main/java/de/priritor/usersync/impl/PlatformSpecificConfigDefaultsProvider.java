package de.priritor.usersync.impl;

import de.priritor.usersync.spi.ConnectorConfiguration;

import javax.annotation.Nonnull;

/**
 * Sets the defaults of a new connector configuration that depend on the host product.
 */
public interface PlatformSpecificConfigDefaultsProvider {
    /**
     * Applies the product's defaults to a new, not yet stored configuration.
     *
     * @param configuration the configuration to change
     */
    void applyDefaults(@Nonnull ConnectorConfiguration configuration);
}
