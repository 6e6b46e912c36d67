package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of {@code PUT /usersync/connector/{id}}: the whole configuration as a JSON string.
 */
public class ConnectorConfigurationEntity {
    @JsonProperty
    public String configurationJson;
}
