package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.priritor.usersync.api.ConfluenceReadOnlyModeDetector;

/**
 * Jira, Bamboo and Bitbucket have no read-only mode like Confluence's: never read-only.
 */
@JiraComponent
@BambooComponent
@BitbucketComponent
public class NoReadOnlyModeDetector implements ConfluenceReadOnlyModeDetector {
    @Override
    public boolean isReadOnlyMode() {
        return false;
    }
}
