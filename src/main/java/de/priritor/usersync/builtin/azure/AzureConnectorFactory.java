/*
 * Builds and checks connectors for the built-in Entra ID user sync; it is a named bean whose
 * superclass takes the connector service and platform defaults. create and
 * createEmptyConfiguration give new connectors and blank configurations, while the getters give
 * the frontend its labels, classes and edit-form fragment. migrateSpecificConfigurationToVersion2
 * rewrites stored JSON in place. validate extends the superclass checks, adding field errors,
 * per-field warnings with help links and a general warning to one ValidationResult.
 */
package de.priritor.usersync.builtin.azure;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractOAuthConnectorFactory;
import de.priritor.usersync.util.UserSyncUtils;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * This is the connector factory which is responsible for the builtin "Entra ID" connector.
 */
@Named("azureConnectorFactory")
@JsonAutoDetect
public class AzureConnectorFactory extends AbstractOAuthConnectorFactory<AzureConnector, AzureConnectorConfiguration> {
    @Inject
    public AzureConnectorFactory(
            final ConnectorService connectorService,
            @ComponentImport final ApplicationProperties applicationProperties,
            final PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException {
        // The superclass constructor is the only call here that can raise
        // ConnectorFactoryAlreadyRegisteredException, so construction fails as a whole if it
        // throws.
        super(connectorService, platformSpecificConfigDefaultsProvider);
    }

    @Override
    @Nonnull
    public AzureConnector create(@Nonnull final AzureConnectorConfiguration azureConnectorConfiguration, final boolean newConnector, final long lastUpdated) throws ConfigurationFailedException {
        // connectorService and atlasUserAdapter are inherited from the OAuth factory superclass;
        // newConnector and lastUpdated are handed to the connector unchanged.
        return new AzureConnector(connectorService, atlasUserAdapter, azureConnectorConfiguration, newConnector, lastUpdated);
    }

    @Nonnull
    @Override
    public AzureConnectorConfiguration createEmptyConfiguration(final String uniqueId) {
        // Only the display name and unique id are set; every other setting keeps the defaults of
        // AzureConnectorConfigurationImpl, and the mutable object is returned through the
        // interface type.
        final AzureConnectorConfigurationImpl mutableConfig = new AzureConnectorConfigurationImpl();
        mutableConfig.setName("new Entra ID");
        mutableConfig.setUniqueId(uniqueId);
        return mutableConfig;
    }

    @Nonnull
    @Override
    public Class<AzureConnector> getConnectorClass() {
        return AzureConnector.class;
    }

    @Nonnull
    @Override
    public Class<AzureConnectorConfiguration> getConfigurationClass() {
        return AzureConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getName() {
        return "Entra ID";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "This is a connector for Entra ID (formerly Azure AD).";
    }

    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        return "frontend/editAzureConnector.json";
    }

    @Override
    protected void migrateSpecificConfigurationToVersion2(final ObjectNode configurationNode, final List<AttributeTransformationConfig> attributeTransformationConfigs) {
        // The active-state transformation is appended on every migration, whatever the mappings
        // hold, by mutating the caller's list.
        attributeTransformationConfigs.add(AzureConnectorConfigurationImpl.ACTIVE_TRANSFORMATION);

        final JsonNode userAttributeMappings = configurationNode.get("userAttributeMapping");
        // The instanceof test also covers a missing "userAttributeMapping" key or a non-array
        // value; in those cases only the transformation above is added.
        if (userAttributeMappings instanceof ArrayNode) {
            final ArrayNode arrayNode = (ArrayNode) userAttributeMappings;
            arrayNode.forEach((mapping) -> {
                final JsonNode connectorFieldExpression = mapping.get("connectorFieldExpression");
                // A mapping whose expression is "manager.mail" sets fetchManager to true, while
                // "managerName" does not because it lacks the dot; the flag is only ever set to
                // true, so an existing value stays when nothing matches.
                if (connectorFieldExpression != null && !connectorFieldExpression.isNull() && connectorFieldExpression.isTextual()) {
                    if (connectorFieldExpression.asText().contains("manager.")) {
                        configurationNode.put("fetchManager", true);
                    }
                }
            });
        }
    }

    @Override
    public String getSingleSyncInputTitle() {
        return "Azure Identifier";
    }

    @Override
    public String getSingleSyncInputDescription() {
        return "Please enter the objectID or the userPrincipalName of the Azure user to update.";
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull final AzureConnectorConfiguration config) {
        // Starting from the superclass result keeps its checks, and every message below is added
        // to that same object.
        final ValidationResult validationResult = super.validate(config);

        // mandatory values:
        if (StringUtil.isNullOrEmpty(config.getAzureEndpoint())) {
            // The first argument is the configuration field name, which ties the message to that
            // field.
            validationResult.add("azureEndpoint", "Azure API Endpoint must be set");
        }

        if (StringUtil.isNullOrEmpty(config.getGraphEndpoint())) {
            validationResult.add("graphEndpoint", "Graph API Endpoint must be set");
        }

        if (StringUtil.isNullOrEmpty(config.getDirectoryTenantId())) {
            // Unlike the two checks above, this call passes an explicit null as a third argument.
            validationResult.add("directoryTenantId", "Directory (tenant) ID must be set", null);
        }

        // warnings:
        if (config.isFetchDistributionGroups()) {
            // Here the second argument is null and the text goes in a ValidationMessage with a
            // help link as the third, the form this method uses for per-field warnings.
            validationResult.add(
                    "fetchDistributionGroups",
                    null,
                    ValidationMessage.create("Fetching Distribution Groups is enabled. This may have security implications",
                            "https://docs.vendor.example/go/usersync/azure/grouptypes"));
        }

        if (config.isFetchOffice365GroupsNonSecurityEnabled()) {
            validationResult.add(
                    "fetchOffice365GroupsNonSecurityEnabled",
                    null,
                    ValidationMessage.create("Fetching Office 365 Groups (Non-Security-Enabled) is enabled. This may have security implications",
                            "https://docs.vendor.example/go/usersync/azure/grouptypes"));
        }

        // This warning is tied to no field: with group sync off, a non-empty required-groups list
        // can match no one.
        if (config.isGroupSyncDisabled() && !config.getRequiredConnectorGroups().isEmpty()) {
            validationResult.addWarning("Synchronization of all Azure group types is disabled and one or more required groups are configured. This would filter out all users during the sync and would apply the cleanup behaviour to all existing users in the directory");
        }


        // deprecation messages/warnings

        final String azureEndpoint = StringUtil.isNullOrEmpty(config.getAzureEndpoint())
                ? "https://portal.azure.com"
                : config.getAzureEndpoint();

        // Because of the fallback portal address above, the links can be built even when the
        // endpoint is missing and already flagged as an error.
        final String appUrlBase = String.format("%s/#blade/Microsoft_AAD_RegisteredApps/ApplicationMenuBlade", azureEndpoint);
        // If the client id is null, String.format writes "null" into the path, but the link is
        // only used below when the client id is non-empty.
        final String appUrlOverview = String.format("%s/Overview/appId/%s/isMSAApp/", appUrlBase, config.getClientId());

        // check syntax for directoryTenantId
        if ("common".equals(config.getDirectoryTenantId())) {
            // The test is an exact, case-sensitive match on "common"; any other value, even an
            // invalid one, passes this check.
            String message = "Please enter the directory (tenant) ID of your application, as \"common\" is no longer a supported endpoint.";
            String link = null;

            // The portal link needs the application id, so the extra hint and the link are added
            // only when a client id is set; otherwise the message has no link.
            if (!StringUtil.isNullOrEmpty(config.getClientId())) {
                message += " You can find the directory (tenant) ID in the Overview section of your application config in the Azure portal.";
                link = appUrlOverview;
            }

            validationResult.add("directoryTenantId", ValidationMessage.create(message, link), null);
        }

        if (config.isFetchProfilePicture()) {
            // The check runs only when picture fetching is on, and it looks for a mapping whose
            // target is ATTR_PROFILE_PICTURE_DATA.
            boolean profilePictureDataIsMapped = UserSyncUtils.mappingWithTargetNameExists(config, "ATTR_PROFILE_PICTURE_DATA");

            if (!profilePictureDataIsMapped) {
                validationResult.add(
                        "fetchProfilePicture",
                        null,
                        ValidationMessage.create("The attribute mapping does not contain a mapping for \"Profile Picture\". Syncing profile pictures will only work correctly if this attribute is mapped.")
                );
            }
        }

        // The result is returned even when it holds no messages, and it may mix errors and
        // warnings.
        return validationResult;
    }
}
