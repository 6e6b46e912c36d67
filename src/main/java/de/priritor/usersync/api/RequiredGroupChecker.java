package de.priritor.usersync.api;

import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerHolder;
import de.priritor.usersync.rest.entities.PreviewRequiredGroupsEntity;
import de.priritor.usersync.spi.ConnectorConfiguration;

import javax.annotation.Nonnull;

/**
 * Creates the required-group checks of a connector ("required connector groups": only members of these groups are
 * synced) from its settings: regular expressions of group names, a Groovy script or a server-side filter.
 */
public final class RequiredGroupChecker {

    private RequiredGroupChecker() {
    }

    /**
     * @return the checks the connector configuration sets up
     * @throws de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckFailedException if the Groovy script does not compile
     */
    @Nonnull
    public static RequiredGroupCheckerHolder create(@Nonnull ConnectorConfiguration configuration) {
        return RequiredGroupCheckerHolder.create(configuration.getRequiredConnectorGroups(),
                configuration.isUseRequiredConnectorGroupsGroovy(), configuration.getRequiredConnectorGroupsGroovy(),
                configuration.isUseRequiredConnectorGroupsServerFilter(), configuration.getRequiredConnectorGroupsServerFilter());
    }

    /**
     * @return the checks of required-group settings being edited, for a preview
     * @throws de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckFailedException if the Groovy script does not compile
     */
    @Nonnull
    public static RequiredGroupCheckerHolder create(@Nonnull PreviewRequiredGroupsEntity previewRequiredGroupsEntity) {
        return RequiredGroupCheckerHolder.create(previewRequiredGroupsEntity.getRequiredConnectorGroups(),
                previewRequiredGroupsEntity.isUseRequiredConnectorGroupsGroovy(), previewRequiredGroupsEntity.getRequiredConnectorGroupsGroovy(),
                previewRequiredGroupsEntity.isUseRequiredConnectorGroupsServerFilter(),
                previewRequiredGroupsEntity.getRequiredConnectorGroupsServerFilter());
    }
}
