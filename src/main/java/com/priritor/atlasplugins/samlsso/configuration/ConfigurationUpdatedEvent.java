package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.atlasplugins.samlsso.HostProduct;

import javax.annotation.Nonnull;

/**
 * Published when the SSO configuration was changed and stored, so that the other nodes of a cluster reload it.
 */
public class ConfigurationUpdatedEvent {

    private final HostProduct hostProduct;

    public ConfigurationUpdatedEvent(@Nonnull HostProduct hostProduct) {
        this.hostProduct = hostProduct;
    }

    @Nonnull
    public HostProduct getHostProduct() {
        return hostProduct;
    }
}
