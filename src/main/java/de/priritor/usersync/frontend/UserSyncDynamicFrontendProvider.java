package de.priritor.usersync.frontend;

import de.priritor.reconfigure.frontenddefinition.DynamicFragmentProvider;
import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.spi.ConnectorFactory;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides each registered connector type's configuration page (see {@link ConnectorFactory#createConfigurationPage()})
 * as the dynamic fragment named by the connector's class name.
 */
public class UserSyncDynamicFrontendProvider implements DynamicFragmentProvider {
    private static final Logger logger = LoggerFactory.getLogger(UserSyncDynamicFrontendProvider.class);

    private final ConnectorFactoryRegistry connectorFactoryRegistry;

    public UserSyncDynamicFrontendProvider(@Nonnull ConnectorFactoryRegistry connectorFactoryRegistry) {
        this.connectorFactoryRegistry = connectorFactoryRegistry;
    }

    /**
     * @param identifier a connector class name
     * @return the configuration page of that connector type, or null if no factory for it is registered
     */
    @Nullable
    @Override
    public String provideFragment(String identifier) {
        if (identifier == null) {
            return null;
        }
        final Optional<? extends ConnectorFactory<?, ?>> factory = connectorFactoryRegistry.getConnectorFactory(identifier);
        if (!factory.isPresent()) {
            logger.debug("No ConnectorFactory registered for {}", identifier);
            return null;
        }
        return factory.get().createConfigurationPage();
    }
}
