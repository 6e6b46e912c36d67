package de.priritor.usersync.api;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects the support information of connectors, see {@link ConnectorSupportInformation}.
 */
public interface SupportInformationGenerator {

    /**
     * @param uniqueId the connector's unique id
     * @param sanitize whether to use the sanitized configuration, without secrets
     * @return the information of the connector, or null if there is no such connector
     */
    @Nullable
    ConnectorSupportInformation generate(String uniqueId, boolean sanitize);

    /**
     * @param sanitize whether to use the sanitized configurations, without secrets
     * @return the information of every connector
     */
    @Nonnull
    List<ConnectorSupportInformation> generate(boolean sanitize);
}
