package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Body of {@code POST /usersync/connector}: the class name of the connector to create.
 */
public class CreateConnectorEntity {
    @Nullable
    private final String connectorClassName;

    @JsonCreator
    public CreateConnectorEntity(@JsonProperty("connectorClassName") @Nullable String connectorClassName) {
        this.connectorClassName = connectorClassName;
    }

    @Nullable
    public String getConnectorClassName() {
        return connectorClassName;
    }
}
