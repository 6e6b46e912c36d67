package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.atlasplugins.samlsso.HostProduct;

import javax.annotation.Nonnull;

public interface ConfigurationLoader { 

    /**
     * Loads the configuration for the specified host and host product.
     */
    ConfigurationData load(@Nonnull String host, @Nonnull HostProduct hostProduct) throws ConfigurationLoadException;

}
