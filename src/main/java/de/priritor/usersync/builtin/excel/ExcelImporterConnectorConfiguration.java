package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.ConnectorConfiguration;

/**
 * Configuration of the {@link ExcelImporterConnector}: the common settings only; the workbook is uploaded separately.
 */
@JsonDeserialize(as = ExcelImporterConnectorConfigurationImpl.class)
public interface ExcelImporterConnectorConfiguration extends ConnectorConfiguration {
}
