package de.priritor.usersync.impl;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Tells the connector pages which host application they are shown in.
 */
public interface HostApplicationAttributeProvider {
    /**
     * @return the attributes of the host application, e.g. its name, version, base URL and attribute prefix
     */
    @Nonnull
    Map<String, String> getHostApplicationAttributes();
}
