/*
 * Builds Okta connectors and their configurations on top of the HTTP base factory. Construction is
 * delegated to the superclass, and create wires the inherited services and a configuration into a
 * new OktaConnector. createEmptyConfiguration gives a fresh configuration a placeholder name and
 * the caller's unique id. validate extends the base checks with API token, domain format and rate
 * limit rules. The version 2 migration appends the Okta ACTIVE_TRANSFORMATION to the caller's
 * list, and the other getters return fixed labels, classes and the form fragment path.
 */
package de.priritor.usersync.builtin.okta;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractHTTPConnectorFactory;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named("oktaConnectorFactory")
@JsonAutoDetect
public class OktaConnectorFactory extends AbstractHTTPConnectorFactory<OktaConnector, OktaConnectorConfiguration> {
    @Inject
    public OktaConnectorFactory(ConnectorService connectorService, PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider)
            throws ConnectorFactoryAlreadyRegisteredException {
        // Any ConnectorFactoryAlreadyRegisteredException comes from this superclass call.
        super(connectorService, platformSpecificConfigDefaultsProvider);
    }

    @Override
    @Nonnull
    public OktaConnector create(@Nonnull OktaConnectorConfiguration oktaConnectorConfiguration, boolean newConnector, long lastUpdated)
            throws ConfigurationFailedException {
        // connectorService and atlasUserAdapter are fields inherited from the superclass; the two
        // flags are passed through as given.
        return new OktaConnector(connectorService, atlasUserAdapter, oktaConnectorConfiguration, newConnector, lastUpdated);
    }

    @Override
    @Nonnull
    public OktaConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        // Only name and unique id are set; the API token, domain and rate limit threshold keep
        // whatever the implementation initializes them to.
        OktaConnectorConfigurationImpl mutableConfig = new OktaConnectorConfigurationImpl();
        mutableConfig.setName("new Okta");
        mutableConfig.setUniqueId(uniqueId);
        return mutableConfig;
    }

    @Override
    @Nonnull
    public Class<OktaConnector> getConnectorClass() {
        return OktaConnector.class;
    }

    @Override
    @Nonnull
    public Class<OktaConnectorConfiguration> getConfigurationClass() {
        return OktaConnectorConfiguration.class;
    }

    @Override
    @Nonnull
    public String getName() {
        return "Okta";
    }

    @Override
    @Nonnull
    public String getDescription() {
        return "This is a connector for Okta using the Okta REST API.";
    }

    @Override
    @Nonnull
    public String getFilenameForConfigurationFragment() {
        return "frontend/editOktaConnector.json";
    }

    @Override
    protected void migrateSpecificConfigurationToVersion2(ObjectNode configurationNode,
            List<AttributeTransformationConfig> attributeTransformationConfigs) {
        // Ignores configurationNode and only appends to the list, so calling it twice on the same
        // list adds the transformation twice.
        attributeTransformationConfigs.add(OktaConnectorConfigurationImpl.ACTIVE_TRANSFORMATION);
    }

    @Override
    public String getSingleSyncInputTitle() {
        // Unlike the other getters, these two carry no Nonnull annotation, though both return a
        // constant.
        return "Okta Identifier";
    }

    @Override
    public String getSingleSyncInputDescription() {
        return "Please enter the email address of the Okta user to update. You can also only enter the local part of the email depending on your Okta configuration.";
    }

    @Override
    @Nonnull
    public ValidationResult validate(@Nonnull OktaConnectorConfiguration config) {
        // Base errors come first; each check below adds its own field-keyed error, so several
        // problems can be reported in one result.
        ValidationResult validationResult = super.validate(config);
        if (config.getApiToken().isEmpty()) {
            validationResult.add("apiToken", "API Token must be set");
        }
        // Shared key, so every domain message attaches to the same field.
        String oktaDomainStr = "oktaDomain";
        if (config.getOktaDomain().isEmpty()) {
            validationResult.add(oktaDomainStr, "Okta Domain must be set");
        } else if (config.getOktaDomain().startsWith("https://")) {
            validationResult.add(oktaDomainStr, "You must enter your Okta domain without 'https://'");
        } else if (config.getOktaDomain().endsWith("/")) {
            validationResult.add(oktaDomainStr, "You must enter your Okta domain without a '/' at the end");
        }
        // Zero is accepted; only negative thresholds are rejected.
        if (config.getRateLimitThreshold() < 0) {
            validationResult.add("rateLimitThreshold", "Must be 0 or greater");
        }
        return validationResult;
    }
}
