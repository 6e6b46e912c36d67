/*
 * Registers the Just-in-Time connector type. It builds JitConnector instances and supplies name,
 * description, a blank configuration and the frontend fragment. Validation checks that the
 * configured directory exists, is active and is writable. The injected DirectoryAdapter is used
 * only for that directory lookup during validation.
 */
package de.priritor.usersync.builtin.jit;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractConnectorFactory;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

@Named("jitConnectorFactory")
public class JitConnectorFactory extends AbstractConnectorFactory<JitConnector, JitConnectorConfiguration> {
    /**
     * Field key under which each directory-related validation message is filed.
     */
    private static final String KEY_DIRECTORY_ID = "directoryId";
    private final DirectoryAdapter directoryAdapter;

    @Inject
    public JitConnectorFactory(ConnectorService connectorService, final DirectoryAdapter directoryAdapter,
        PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider)
        throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorService, platformSpecificConfigDefaultsProvider);
        this.directoryAdapter = directoryAdapter;
    }

    @Nonnull
    @Override
    public JitConnector create(@Nonnull final JitConnectorConfiguration connectorConfiguration,
        final boolean newConnector, final long lastUpdated) throws ConfigurationFailedException {
        return new JitConnector(connectorService, connectorConfiguration, atlasUserAdapter, true, lastUpdated);
    }

    @Nonnull
    @Override
    public Class<JitConnector> getConnectorClass() {
        return JitConnector.class;
    }

    @Nonnull
    @Override
    public Class<JitConnectorConfiguration> getConfigurationClass() {
        return JitConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getName() {
        return "Just-in-Time";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "Use authentication attributes for user update";
    }

    @Nonnull
    @Override
    public JitConnectorConfiguration createEmptyConfiguration(final String uniqueId) {
        // Only name and unique id are set; the directory id stays at the implementation's default
        // until the user chooses one.
        JitConnectorConfigurationImpl config = new JitConnectorConfigurationImpl();
        config.setName("Just-in-Time");
        config.setUniqueId(uniqueId);
        return config;
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull final JitConnectorConfiguration config) {
        // Directory messages are appended to the base result, so earlier base messages are kept.
        ValidationResult validationResult = super.validate(config);

        // The checks form an if-else chain, so at most one directory message is added. A missing
        // directory reports only "Directory must exist". An existing but inactive one reports only
        // "Directory must be active", even if it is also not writable.
        AtlasUserDirectory directory = this.directoryAdapter.get(config.getDirectoryId());
        if (directory == null) {
            validationResult.add(KEY_DIRECTORY_ID, "Directory must exist");
        } else if (!directory.isActive()) {
            validationResult.add(KEY_DIRECTORY_ID, "Directory must be active");
        } else if (!directory.isWritable()) {
            // Writability is checked only once the directory is known to exist and be active.
            validationResult.add(KEY_DIRECTORY_ID, null, "Directory is not writable");
        }

        return validationResult;
    }

    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        return "frontend/editJitConnector.json";
    }
}
