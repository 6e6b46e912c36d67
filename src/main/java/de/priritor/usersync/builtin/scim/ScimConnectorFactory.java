/*
 * Provides the connector type named "SCIM 2.0": it creates connectors, empty configurations and
 * validation results for it. The group adapter injected here goes into each ScimConnector it
 * creates, together with the connector service and the user adapter held by the base factory. An
 * empty configuration has the defaults of ScimConnectorConfigurationImpl with only its name and
 * unique id set. validate adds SCIM-specific checks on top of the base factory's result.
 */
package de.priritor.usersync.builtin.scim;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.atlasuser.api.group.AtlasGroupAdapter;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractConnectorFactory;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named("scimConnectorFactory")
@JsonAutoDetect
public class ScimConnectorFactory extends AbstractConnectorFactory<ScimConnector, ScimConnectorConfiguration> {
    public static final String NAME = "SCIM 2.0";
    private static final String DESCRIPTION = "This is a connector for SCIM.";
    private final AtlasGroupAdapter atlasGroupAdapter;

    @Inject
    public ScimConnectorFactory(ConnectorService connectorService,
                                AtlasGroupAdapter atlasGroupAdapter,
                                PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider)
            throws ConnectorFactoryAlreadyRegisteredException {
        // The base constructor's ConnectorFactoryAlreadyRegisteredException is passed on to the
        // injector.
        super(connectorService, platformSpecificConfigDefaultsProvider);
        this.atlasGroupAdapter = atlasGroupAdapter;
    }

    @Nonnull
    @Override
    public ScimConnector create(@Nonnull ScimConnectorConfiguration connectorConfiguration, boolean newConnector,
                                long lastUpdated) throws ConfigurationFailedException {
        // newConnector and lastUpdated are passed through unchanged, and the configuration is
        // handed over as received, without copying.
        return new ScimConnector(connectorService,
                atlasUserAdapter,
                atlasGroupAdapter,
                connectorConfiguration,
                newConnector,
                lastUpdated);
    }

    @Nonnull
    @Override
    public ScimConnectorConfigurationImpl createEmptyConfiguration(@Nonnull String uniqueId) {
        ScimConnectorConfigurationImpl mutableConfig = new ScimConnectorConfigurationImpl();
        // Every new configuration gets this same display name, so only uniqueId tells them apart.
        // Each one still gets its own random token from the field initializer.
        mutableConfig.setName("new SCIM 2.0");
        mutableConfig.setUniqueId(uniqueId);
        return mutableConfig;
    }

    @Nonnull
    @Override
    public Class<ScimConnector> getConnectorClass() {
        return ScimConnector.class;
    }

    @Nonnull
    @Override
    public Class<ScimConnectorConfiguration> getConfigurationClass() {
        return ScimConnectorConfiguration.class;
    }

    @Override
    @Nonnull
    public String getName() {
        return NAME;
    }

    @Nonnull
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    @Nonnull
    public String getFilenameForConfigurationFragment() {
        return "frontend/editScimConnector.json";
    }

    @Override
    @Nonnull
    public ValidationResult validate(@Nonnull ScimConnectorConfiguration config) {
        // The SCIM checks add entries to the result the base validation returns rather than to a
        // new one.
        ValidationResult validationResult = super.validate(config);
        // A max age of 0 is reported on the field, while 1 passes.
        if (config.getMaxSyncResultAge() <= 0) {
            validationResult.add("maxSyncResultAge", "The value must be greater than 0", null);
        }
        // The three checks below run only when reverse proxy support is on. With it off, an empty
        // trusted-proxy list or header name is not reported.
        if (config.isReverseProxySupportEnabled()) {
            if (config.getAllowedIPs().isEmpty()) {
                // Unlike the other checks, the text here goes in the third argument, with null as
                // the second.
                validationResult.add("reverseProxySupportEnabled", null,
                        "Enabling reverse proxy compatibility has only takes effect if allowed IP addresses are configured");
            }
            if (config.getTrustedReverseProxyIpAddresses().isEmpty()) {
                validationResult.add("trustedReverseProxyIpAddresses",
                        "You need to add at least one trusted reverse proxy IP address", null);
            }
            if (StringUtil.isNullOrEmpty(config.getRealIpAddressHeaderName())) {
                validationResult.add("realIpAddressHeaderName", "Header name must not be empty", null);
            }
        }
        return validationResult;
    }
}
