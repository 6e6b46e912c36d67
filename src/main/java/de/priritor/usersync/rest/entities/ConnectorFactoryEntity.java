/*
 * Copies a ConnectorFactory's display data once in the constructor, so the entity can be
 * serialized without touching the factory again. The connector class is reduced to its canonical
 * name.
 */
package de.priritor.usersync.rest.entities;

import de.priritor.usersync.spi.ConnectorFactory;

import javax.annotation.Nonnull;

/**
 * A connector type as the connector pages list it.
 */
public class ConnectorFactoryEntity {
    @Nonnull
    private final String name;
    @Nonnull
    private final String description;
    @Nonnull
    private final String connectorClassName;
    private final boolean visible;
    /**
     * The single-sync fields carry no nullness annotation and are copied exactly as the factory
     * returns them.
     */
    private final String singleSyncInputTitle;
    private final String singleSyncInputDescription;

    public ConnectorFactoryEntity(@Nonnull ConnectorFactory<?, ?> factory) {
        this.name = factory.getName();
        this.description = factory.getDescription();
        // Canonical name, so a nested class appears as Outer.Inner rather than the binary name
        // Outer$Inner.
        this.connectorClassName = factory.getConnectorClass().getCanonicalName();
        this.visible = factory.isVisible();
        this.singleSyncInputTitle = factory.getSingleSyncInputTitle();
        this.singleSyncInputDescription = factory.getSingleSyncInputDescription();
    }

    @Nonnull
    public String getName() {
        return name;
    }

    @Nonnull
    public String getDescription() {
        return description;
    }

    @Nonnull
    public String getConnectorClassName() {
        return connectorClassName;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getSingleSyncInputTitle() {
        return singleSyncInputTitle;
    }

    public String getSingleSyncInputDescription() {
        return singleSyncInputDescription;
    }
}
