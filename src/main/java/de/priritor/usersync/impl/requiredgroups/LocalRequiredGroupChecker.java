package de.priritor.usersync.impl.requiredgroups;

import de.priritor.usersync.api.ConnectorGroup;

import javax.annotation.Nonnull;

/**
 * Decides in the plug-in, group by group, whether a group of the connector is a required one.
 */
public interface LocalRequiredGroupChecker {
    boolean isRequiredGroup(@Nonnull ConnectorGroup connectorGroup);
}
