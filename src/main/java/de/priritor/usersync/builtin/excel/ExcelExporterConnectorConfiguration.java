package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.ConnectorConfiguration;

/**
 * Configuration of the {@link ExcelExporterConnector}: the directory to export and the file format.
 */
@JsonDeserialize(as = ExcelExporterConnectorConfigurationImpl.class)
public interface ExcelExporterConnectorConfiguration extends ConnectorConfiguration {

    /** True to write a CSV file (Excel's CSV dialect), false for an .xlsx workbook. */
    boolean isExportAsCsv();
}
