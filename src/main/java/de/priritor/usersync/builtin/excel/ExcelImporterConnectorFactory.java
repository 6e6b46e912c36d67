/*
 * Spring component that builds Excel importer connectors and their configurations, and refuses a
 * configuration until a readable workbook has been uploaded for it. create passes the injected
 * connector service and the inherited atlasUserAdapter to each new connector.
 * createEmptyConfiguration fills in a default name, the given id and the first writable directory.
 * validate reads the path the upload resource stored under the connector's storage key and adds
 * file checks to the base validation.
 */
package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.ConnectorStorageManager;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractConnectorFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
@JsonAutoDetect()
public class ExcelImporterConnectorFactory extends AbstractConnectorFactory<ExcelImporterConnector, ExcelImporterConnectorConfiguration> {

    private static final String NAME = "Import Users from Excel";
    private static final String DESCRIPTION = "Imports users from an Excel-Workbook";

    /**
     * Used only by validate to read the stored upload path for a configuration's unique id.
     */
    private final ConnectorStorageManager connectorStorageManager;

    @Inject
    public ExcelImporterConnectorFactory(ConnectorService connectorService, ConnectorStorageManager connectorStorageManager, PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorService, platformSpecificConfigDefaultsProvider);

        this.connectorStorageManager = connectorStorageManager;
    }

    @Override
    @Nonnull
    public ExcelImporterConnector create(@Nonnull ExcelImporterConnectorConfiguration excelImporterConnectorConfiguration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        return new ExcelImporterConnector(excelImporterConnectorConfiguration, connectorService, atlasUserAdapter, newConnector, lastUpdated);
    }

    @Nonnull
    @Override
    public ExcelImporterConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        final ExcelImporterConnectorConfigurationImpl mutableConfig = new ExcelImporterConnectorConfigurationImpl();
        mutableConfig.setName("new Excel Import");
        mutableConfig.setUniqueId(uniqueId);
        mutableConfig.setDirectoryId(connectorService.getFirstWritableDirectoryId());
        return mutableConfig;
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull ExcelImporterConnectorConfiguration config) {
        // File problems are appended to the base result, so both kinds are reported together.
        final ValidationResult validationResult = super.validate(config);

        String filename = connectorStorageManager.get(config.getUniqueId(), ExcelImporterConnector.FILENAME_STORAGE_VALUE).orElse(null);
        // A missing path is reported under the storage key itself, an unreadable or vanished file
        // under ExcelFile; since a sync clears the path, validation fails again until the next
        // upload.
        if (filename == null) {
            validationResult.add(ExcelImporterConnector.FILENAME_STORAGE_VALUE, "No Excel-file present");
        } else {
            final Path path = Paths.get(filename);
            if (!Files.isReadable(path)) {
                validationResult.add("ExcelFile", "File " + filename + " is not readable");
            }
        }

        return validationResult;
    }

    @Nonnull
    @Override
    public String getName() {
        return NAME;
    }

    @Nonnull
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Nonnull
    @Override
    public Class<ExcelImporterConnector> getConnectorClass() {
        return ExcelImporterConnector.class;
    }

    @Nonnull
    @Override
    public Class<ExcelImporterConnectorConfiguration> getConfigurationClass() {
        return ExcelImporterConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        return "frontend/editExcelImporterConnector.json";
    }

    @Override
    public boolean isVisible() {
        return false;
    }
}
