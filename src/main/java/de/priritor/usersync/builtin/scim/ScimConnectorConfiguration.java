package de.priritor.usersync.builtin.scim;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The configuration of the {@link ScimConnector}
 */
@JsonDeserialize(as = ScimConnectorConfigurationImpl.class)
public interface ScimConnectorConfiguration extends ConnectorConfiguration {

    /**
     * How to authenticate clients
     *
     * @return the auth method to use for client authentication
     */
    @Nonnull
    ScimConnectorConfigurationImpl.AuthMethod getAuthMethod();

    /**
     * The auth token (used for token based auth).
     *
     * @return a securely random token
     */
    @Nonnull
    String getToken();

    /**
     * Client addresses accepted by the connector. The factory's validation warns when reverse
     * proxy support is enabled while this list is empty.
     */
    @Nonnull
    List<String> getAllowedIPs();

    /**
     * if we interpret {@link #getRealIpAddressHeaderName()} specified headers
     */
    boolean isReverseProxySupportEnabled();

    /**
     * Must hold at least one address when reverse proxy support is enabled, otherwise the
     * factory's validation reports an error.
     */
    @Nonnull
    List<String> getTrustedReverseProxyIpAddresses();

    /**
     * Header name to read the real client ip address from if enabled
     */
    @Nonnull
    String getRealIpAddressHeaderName();

    /**
     * If groups in the local directory should be hidden from SCIM interface.
     * So only groups also configured/managed by this connector will be visible.
     */
    boolean isHideLocalDirectoryGroups();

    /**
     * Defines the maximum age of sync results that are provided in sync result provider
     * aka scim incoming sync
     *
     * @return minutes
     */
    long getMaxSyncResultAge();
}
