/*
 * Supplies the Google Cloud Identity connector type to the connector framework. It builds
 * GSuiteConnector instances from a configuration, names and describes the type, creates a blank
 * configuration and points to the frontend form fragment. Migration to configuration version 2
 * appends a transformation to the supplied list. Validation extends the base checks with a
 * profile-picture mapping check. The connectorService and atlasUserAdapter used when creating
 * connectors are inherited from the base factory.
 */
package de.priritor.usersync.builtin.gsuite;

import com.fasterxml.jackson.databind.node.ObjectNode;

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

@Named("gsuiteConnectorFactory")
public class GSuiteConnectorFactory
    extends AbstractOAuthConnectorFactory<GSuiteConnector, GSuiteConnectorConfiguration> {
    private static final String DESCRIPTION = "Connector using the Google Cloud Identity API (former G Suite)";

    /**
     * Any ConnectorFactoryAlreadyRegisteredException raised by the base constructor propagates, so
     * no factory object is produced in that case.
     */
    @Inject
    public GSuiteConnectorFactory(ConnectorService connectorService,
        PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider)
        throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorService, platformSpecificConfigDefaultsProvider);
    }

    @Nonnull
    @Override
    public GSuiteConnector create(@Nonnull final GSuiteConnectorConfiguration configuration,
        final boolean newConnector, final long lastUpdated) throws ConfigurationFailedException {
        // connectorService and atlasUserAdapter are fields inherited from the base factory;
        // newConnector and lastUpdated reach the connector unchanged.
        return new GSuiteConnector(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated);
    }

    @Nonnull
    @Override
    public Class<GSuiteConnector> getConnectorClass() {
        return GSuiteConnector.class;
    }

    @Nonnull
    @Override
    public Class<GSuiteConnectorConfiguration> getConfigurationClass() {
        return GSuiteConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getName() {
        return "Google Cloud Identity";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Nonnull
    @Override
    public GSuiteConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        // The mutable implementation is returned through the configuration interface; only name
        // and unique id are set here, and every other setting keeps the implementation's own
        // defaults.
        GSuiteConnectorConfigurationImpl mutableConfig = new GSuiteConnectorConfigurationImpl();
        mutableConfig.setName("new Google Cloud Identity");
        mutableConfig.setUniqueId(uniqueId);
        return mutableConfig;
    }

    @Nonnull
    @Override
    public String getSingleSyncInputDescription() {
        return "Please enter the username of the Google Cloud Identity user to update.";
    }

    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        return "frontend/editGSuiteConnector.json";
    }

    /**
     * Only the passed-in list is changed; configurationNode is not read or written by this
     * override.
     */
    @Override
    protected void migrateSpecificConfigurationToVersion2(final ObjectNode configurationNode,
        final List<AttributeTransformationConfig> attributeTransformationConfigs) {
        // make attribute transformation active for existing connectors
        attributeTransformationConfigs.add(GSuiteConnectorConfigurationImpl.ACTIVE_TRANSFORMATION);
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull final GSuiteConnectorConfiguration config) {
        // Messages are added to the same result object the base class returned, so base validation
        // messages are kept alongside the one added here.
        ValidationResult validationResult = super.validate(config);
        // The mapping check runs only when fetching is enabled. With fetching on and no mapping
        // targeting ATTR_PROFILE_PICTURE_DATA, one message is filed under "fetchProfilePicture".
        // With fetching off, nothing is added even if that mapping is missing.
        if (config.isFetchProfilePicture()) {
            final boolean profilePictureDataIsMapped =
                UserSyncUtils.mappingWithTargetNameExists(config, "ATTR_PROFILE_PICTURE_DATA");
            if (!profilePictureDataIsMapped) {
                validationResult.add("fetchProfilePicture", null, ValidationMessage.create(
                    "The attribute mapping does not contain a mapping for \"Profile Picture\". Syncing profile pictures will only work correctly if this attribute is mapped."));
            }
        }
        return validationResult;
    }
}
