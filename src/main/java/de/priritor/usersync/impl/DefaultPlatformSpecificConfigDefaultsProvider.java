package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.priritor.usersync.spi.ConnectorConfiguration;

import javax.annotation.Nonnull;

/**
 * Jira, Confluence and Bitbucket keep the defaults of the configuration classes: a deactivated user loses its
 * access there, so cleanup deactivates and keeps the group assignments.
 */
@JiraComponent
@ConfluenceComponent
@BitbucketComponent
public class DefaultPlatformSpecificConfigDefaultsProvider implements PlatformSpecificConfigDefaultsProvider {
    @Override
    public void applyDefaults(@Nonnull ConnectorConfiguration configuration) {
        // the defaults of the configuration classes apply
    }
}
