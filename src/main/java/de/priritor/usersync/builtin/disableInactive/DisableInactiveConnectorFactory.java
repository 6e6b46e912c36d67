/*
 * Registers the inactive-user cleanup connector type and creates its connector instances and
 * starting configurations. The base factory is given the connector service and platform defaults
 * when it is constructed. A new configuration starts from the implementation's defaults, gets a
 * name and id, and points at the first writable directory. validate adds to the base checks:
 * whether either cleanup route is active, the format of the last-login limit, and warnings about
 * the chosen cleanup behaviour. The directory adapter is used only in that last check.
 */
package de.priritor.usersync.builtin.disableInactive;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractConnectorFactory;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class DisableInactiveConnectorFactory extends AbstractConnectorFactory<DisableInactiveUsersConnector, DisableInactiveConnectorConfiguration> {
    /**
     * Read only in validate, to find out whether the selected directory is managed by User Sync.
     */
    private final DirectoryAdapter directoryAdapter;

    @Inject
    public DisableInactiveConnectorFactory(ConnectorService connectorService, DirectoryAdapter directoryAdapter, PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorService, platformSpecificConfigDefaultsProvider);
        this.directoryAdapter = directoryAdapter;
    }

    @Nonnull
    @Override
    public DisableInactiveUsersConnector create(@Nonnull DisableInactiveConnectorConfiguration connectorConfiguration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        // connectorService and atlasUserAdapter come from the base factory. The configuration and
        // both flags are passed through unchanged.
        return new DisableInactiveUsersConnector(connectorService, atlasUserAdapter, connectorConfiguration, newConnector, lastUpdated);
    }

    @Nonnull
    @Override
    public Class<DisableInactiveUsersConnector> getConnectorClass() {
        return DisableInactiveUsersConnector.class;
    }

    @Nonnull
    @Override
    public Class<DisableInactiveConnectorConfiguration> getConfigurationClass() {
        return DisableInactiveConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getName() {
        return "Cleanup inactive users";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "Applies the configured cleanup behaviour to inactive users";
    }

    @Nonnull
    @Override
    public DisableInactiveConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        // Starts from the defaults of the implementation class: limit "30", last-login route on,
        // users without a timestamp kept, and empty group lists.
        DisableInactiveConnectorConfigurationImpl mutableConfig = new DisableInactiveConnectorConfigurationImpl();
        mutableConfig.setName("Cleanup Inactive Users");
        mutableConfig.setUniqueId(uniqueId);
        // The connector service picks the directory, so a new configuration targets the first
        // writable directory it reports.
        mutableConfig.setDirectoryId(connectorService.getFirstWritableDirectoryId());
        return mutableConfig;
    }

    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        return "frontend/editDisableInactiveUsersConnector.json";
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull DisableInactiveConnectorConfiguration config) {
        // Starts from the base class's result, and the checks below add to it.
        ValidationResult validationResult = super.validate(config);
        // If both cleanup routes are off, running the connector would change nothing. The error is
        // added to both fields so the form can mark each of them.
        if(!config.isDisableByLastLoginEnabled() && config.getGroupsToDisable().isEmpty()) {
            validationResult.add("disableByLastLoginEnabled", null, "If this setting is disabled and Groups to disable always is empty, this connector as no effect.");
            validationResult.add("groupsToDisable", null, "If this is empty and Disable users who have not logged in for some time is disabled, this connector as no effect.");
        }

        // matches() must match the whole string, so the value has to be digits with an optional
        // trailing S. For example, "30" and "30S" pass, while "-5", "3.5" and "30d" fail. The
        // empty string is rejected by the isEmpty check.
        if(config.getMaxDurationSinceLastLogin().isEmpty() || !config.getMaxDurationSinceLastLogin().matches("\\d*S?$")) {
            validationResult.add("maxDurationSinceLastLogin", "Enter a positive numeric value here");
        }

        if(config.getCleanupBehaviour() == CleanupBehaviour.DELETE) {
            validationResult.addWarning("The cleanup behaviour is set to DELETE. Every inactive user will be permanently deleted from the selected directory during the next scheduled sync.");
        }
        if(config.getCleanupBehaviour() == CleanupBehaviour.ANONYMIZE_REVERSIBLE) {
            // The warning is added only when a directory's id equals the configured id and that
            // directory is not managed by User Sync. The loop stops at the first match, so the
            // warning appears at most once. If no directory has the configured id, no warning is
            // added.
            for(AtlasUserDirectory directory : directoryAdapter.getDirectories()) {
                if(directory.getId() == config.getDirectoryId() && !directory.isAtlasUser()) {
                    validationResult.addWarning("The cleanup behaviour is set to \"Anonymize Users (reversible)\", but the selected directory is not managed by User Sync. It is very likely that the user attributes cannot be restored after they have been anonymized.");
                    break;
                }
            }
        }
        return validationResult;
    }
}
