package de.priritor.usersync.impl.requiredgroups;

import javax.annotation.Nonnull;

/**
 * The required groups are those the connector's server finds with a filter expression of its own search syntax.
 */
public class ServerFilterBasedRequiredGroupChecker {
    @Nonnull
    private final String customServerFilter;

    public ServerFilterBasedRequiredGroupChecker(@Nonnull String customServerFilter) {
        this.customServerFilter = customServerFilter;
    }

    @Nonnull
    public String getCustomServerFilter() {
        return customServerFilter;
    }
}
