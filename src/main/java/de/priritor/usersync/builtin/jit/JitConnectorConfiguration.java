package de.priritor.usersync.builtin.jit;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.ConnectorConfiguration;

/**
 * Configuration of the {@link JitConnector}: the common settings only, the users come with the login.
 */
@JsonDeserialize(as = JitConnectorConfigurationImpl.class)
public interface JitConnectorConfiguration extends ConnectorConfiguration {
}
