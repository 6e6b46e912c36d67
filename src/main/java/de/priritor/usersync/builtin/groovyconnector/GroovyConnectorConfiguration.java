package de.priritor.usersync.builtin.groovyconnector;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.usersync.spi.ConnectorConfiguration;

import javax.annotation.Nullable;

/**
 * Configuration of the {@link GroovyConnector}: the common settings and the script.
 */
@JsonDeserialize(as = GroovyConnectorConfigurationImpl.class)
public interface GroovyConnectorConfiguration extends ConnectorConfiguration
{
  /** The Groovy source of a class extending {@link GroovyConnectorCode}. */
  @Nullable
  String getGroovyCode();
}
