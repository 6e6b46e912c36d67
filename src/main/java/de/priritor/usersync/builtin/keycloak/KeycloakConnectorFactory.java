/*
 * Builds Keycloak connectors and their configurations for the user sync framework, filling in the
 * Keycloak-specific parts of the OAuth-capable base factory. The injected constructor hands its
 * services to the superclass. create wires a configuration into a new KeycloakConnector, and
 * createEmptyConfiguration seeds a fresh configuration. validate adds Keycloak field checks on top
 * of the base checks, and the version 2 migration appends a fixed transformation. The remaining
 * getters return constant labels, classes and the path of the form fragment used to edit the
 * configuration.
 */
package de.priritor.usersync.builtin.keycloak;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractOAuthConnectorFactory;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Exposed to dependency injection under this name.
 */
@Named("keycloakConnectorFactory")
@JsonAutoDetect
public class KeycloakConnectorFactory
        extends AbstractOAuthConnectorFactory<KeycloakConnector, KeycloakConnectorConfiguration> {

    private static final String DESCRIPTION = "Connector using the Keycloak REST API";

    @Inject
    public KeycloakConnectorFactory(ConnectorService connectorService,
            PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider)
            throws ConnectorFactoryAlreadyRegisteredException {
        // Any ConnectorFactoryAlreadyRegisteredException comes from this superclass constructor;
        // this class adds no setup of its own.
        super(connectorService, platformSpecificConfigDefaultsProvider);
    }

    @Override
    @Nonnull
    public KeycloakConnector create(@Nonnull KeycloakConnectorConfiguration keycloakConnectorConfiguration, boolean newConnector,
            long lastUpdated) throws ConfigurationFailedException {
        // Uses the connectorService and atlasUserAdapter fields inherited from the superclass;
        // newConnector and lastUpdated are passed through unchanged.
        return new KeycloakConnector(connectorService, atlasUserAdapter, keycloakConnectorConfiguration, newConnector, lastUpdated);
    }

    @Override
    @Nonnull
    public KeycloakConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        // Works on the mutable implementation and returns it as the interface type; only the name
        // and unique id are set, so base URL, realm and batch size keep the implementation's
        // defaults until the user edits them.
        KeycloakConnectorConfigurationImpl mutableConfig = new KeycloakConnectorConfigurationImpl();
        mutableConfig.setName("new Keycloak");
        mutableConfig.setUniqueId(uniqueId);
        return mutableConfig;
    }

    @Override
    @Nonnull
    public Class<KeycloakConnector> getConnectorClass() {
        return KeycloakConnector.class;
    }

    @Override
    @Nonnull
    public Class<KeycloakConnectorConfiguration> getConfigurationClass() {
        return KeycloakConnectorConfiguration.class;
    }

    @Override
    @Nonnull
    public String getName() {
        return "Keycloak";
    }

    @Override
    @Nonnull
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    @Nonnull
    public String getSingleSyncInputTitle() {
        return "Keycloak ID or username";
    }

    @Override
    @Nonnull
    public String getSingleSyncInputDescription() {
        return "Please enter the ID or the username of the Keycloak user to update.";
    }

    @Override
    @Nonnull
    public String getFilenameForConfigurationFragment() {
        return "frontend/editKeycloakConnector.json";
    }

    @Override
    @Nonnull
    public ValidationResult validate(@Nonnull KeycloakConnectorConfiguration config) {
        // Starts from the base factory's result, so its errors come first; each check below adds
        // an error keyed by field name instead of stopping at the first failure.
        ValidationResult validationResult = super.validate(config);
        // Null and empty both count as missing, for the realm too.
        if (StringUtil.isNullOrEmpty(config.getBaseUrl())) {
            validationResult.add("baseUrl", "You must set a base url");
        }
        if (StringUtil.isNullOrEmpty(config.getRealm())) {
            validationResult.add("realm", "You must set a realm");
        }
        // A batch size of 0 or any negative value is rejected, so 1 is the smallest accepted size.
        if (config.getBatchSize() <= 0) {
            validationResult.add("batchSize", "The value must be greater than 0");
        }
        return validationResult;
    }

    @Override
    protected void migrateSpecificConfigurationToVersion2(ObjectNode configurationNode,
            List<AttributeTransformationConfig> attributeTransformationConfigs) {
        // The configuration node is not read; the migration only appends the Keycloak
        // ACTIVE_TRANSFORMATION constant to the caller's list.
        attributeTransformationConfigs.add(KeycloakConnectorConfigurationImpl.ACTIVE_TRANSFORMATION);
    }
}
