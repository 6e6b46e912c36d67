package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.atlasplugins.samlsso.HostProduct;

import javax.annotation.Nonnull;

/**
 * This turns stored JSON into ConfigurationData, signalling failures via
 * ConfigurationLoadException.
 */
public interface ConfigurationLoader { 

    /**
     * Loads the configuration from its JSON for the specified host product.
     */
    ConfigurationData load(@Nonnull String json, @Nonnull HostProduct hostProduct) throws ConfigurationLoadException;

}
