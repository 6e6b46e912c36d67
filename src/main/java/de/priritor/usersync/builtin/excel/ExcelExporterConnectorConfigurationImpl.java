/*
 * Configuration of the Excel export connector, which adds one setting to its base class: whether
 * to write CSV. It offers no default attribute transformations, finds users by ATTR_NAME and names
 * ExcelExporterConnector as its connector.
 */
package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.spi.AbstractConnectorConfigurationImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * An Excel export configuration: an .xlsx workbook unless CSV is chosen; it reads users and transforms nothing.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExcelExporterConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements ExcelExporterConnectorConfiguration {

    /**
     * False by default, so a configuration created new, or read from JSON without this property,
     * exports an .xlsx workbook.
     */
    private boolean exportAsCsv = false;

    public ExcelExporterConnectorConfigurationImpl() {
    }

    /**
     * Copy constructor: the base class copies the shared settings, then the CSV flag is copied
     * here, which sanitize relies on.
     */
    public ExcelExporterConnectorConfigurationImpl(@Nonnull ExcelExporterConnectorConfiguration other) {
        super(other);
        setExportAsCsv(other.isExportAsCsv());
    }

    @Override
    public boolean isExportAsCsv() {
        return exportAsCsv;
    }

    public void setExportAsCsv(boolean exportAsCsv) {
        this.exportAsCsv = exportAsCsv;
    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        return Collections.emptyList();
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return "ATTR_NAME";
    }

    /**
     * Returns a new copy built by the copy constructor rather than this instance, with the CSV
     * flag carried over.
     */
    @Nonnull
    @Override
    public ConnectorConfiguration sanitize() {
        return new ExcelExporterConnectorConfigurationImpl(this);
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return ExcelExporterConnector.class;
    }
}
