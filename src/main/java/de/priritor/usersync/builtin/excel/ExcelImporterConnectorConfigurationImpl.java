/*
 * Configuration of the Excel import connector, with no settings beyond its base class. It offers
 * no default attribute transformations, finds users by ATTR_NAME and names ExcelImporterConnector
 * as its connector.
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
 * An Excel import configuration: the workbook's headers are attribute names used as they are, so there are no
 * attribute transformations, and users are found by user name.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExcelImporterConnectorConfigurationImpl extends AbstractConnectorConfigurationImpl implements ExcelImporterConnectorConfiguration {

    public ExcelImporterConnectorConfigurationImpl() {
    }

    /**
     * Copies only what the base class holds, since this class has no fields of its own.
     */
    public ExcelImporterConnectorConfigurationImpl(@Nonnull ExcelImporterConnectorConfiguration other) {
        super(other);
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
     * Returns a new instance made by the copy constructor, not this one, so the caller holds a
     * separate copy.
     */
    @Nonnull
    @Override
    public ConnectorConfiguration sanitize() {
        return new ExcelImporterConnectorConfigurationImpl(this);
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return ExcelImporterConnector.class;
    }
}
