/*
 * Builds connectors that export a directory's users to a workbook or CSV file, and gives them a
 * starting configuration. Spring creates this component and injects its services; the constructor
 * passes the connector service and the defaults provider to the superclass and keeps the shared
 * home provider. Each create call hands the connector the shared home directory, which is where
 * the connector writes its export file. A new configuration gets a default name, the given unique
 * id and a directory id, and getConfigurationClass, getConnectorClass and the fragment path tie
 * the factory to its matching types.
 */
package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SharedHomeProvider;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractConnectorFactory;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
@JsonAutoDetect
public class ExcelExporterConnectorFactory extends AbstractConnectorFactory<ExcelExporterConnector, ExcelExporterConnectorConfiguration> {

    private static final String NAME = "Export Users to Excel";
    private static final String DESCRIPTION = "Exports users to an Excel-Workbook";
    /**
     * Queried again on every create call rather than once here, so each new connector receives the
     * directory the provider reports at that moment.
     */
    private final SharedHomeProvider sharedHomeProvider;

    /**
     * Creates a new factory. This is called by Spring through injection.
     *
     * @param connectorService                       the connector service
     * @param sharedHomeProvider                     the provider of the shared home for the created connectors
     * @param platformSpecificConfigDefaultsProvider the provider of platform specific configuration defaults
     */
    @Inject
    public ExcelExporterConnectorFactory(ConnectorService connectorService, SharedHomeProvider sharedHomeProvider, PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException {
        super(connectorService, platformSpecificConfigDefaultsProvider);
        this.sharedHomeProvider = sharedHomeProvider;
    }

    @Nonnull
    @Override
    public ExcelExporterConnector create(@Nonnull ExcelExporterConnectorConfiguration excelExporterConnectorConfiguration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        // connectorService and atlasUserAdapter are inherited fields; the connector keeps the
        // shared home for building its output file names.
        return new ExcelExporterConnector(excelExporterConnectorConfiguration, connectorService, atlasUserAdapter, newConnector, lastUpdated, sharedHomeProvider.getSharedHome());
    }

    @Nonnull
    @Override
    public ExcelExporterConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        ExcelExporterConnectorConfigurationImpl mutableConfig = new ExcelExporterConnectorConfigurationImpl();
        mutableConfig.setName("new Excel export");
        mutableConfig.setUniqueId(uniqueId);
        // The connector later filters its user search by this directory id, so a new export starts
        // from the first writable directory the connector service reports.
        mutableConfig.setDirectoryId(connectorService.getFirstWritableDirectoryId());

        return mutableConfig;
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull ExcelExporterConnectorConfiguration config) {
        // No export-specific checks are added; validation is whatever the superclass applies.
        return super.validate(config);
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
    public Class<ExcelExporterConnector> getConnectorClass() {
        return ExcelExporterConnector.class;
    }

    @Nonnull
    @Override
    public Class<ExcelExporterConnectorConfiguration> getConfigurationClass() {
        return ExcelExporterConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        return "frontend/editExcelExporterConnector.json";
    }

    @Override
    public boolean isVisible() {
        // the factory itself is hidden
        return false;
    }
}
