package de.priritor.usersync.impl.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import de.priritor.usersync.api.cleanup.CleanupBehaviour;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.ConnectorConfiguration;

import javax.annotation.Nonnull;

/**
 * Bamboo grants its permissions by group; a user the cleanup deactivates also loses its group assignments by
 * default, so that no plan permission stays with it.
 */
@BambooComponent
public class BambooPlatformSpecificConfigDefaultsProvider implements PlatformSpecificConfigDefaultsProvider {
    @Override
    public void applyDefaults(@Nonnull ConnectorConfiguration configuration) {
        configuration.setCleanupBehaviour(CleanupBehaviour.DISABLE);
        configuration.setRemoveAllGroupAssignmentsOnCleanup(true);
    }
}
