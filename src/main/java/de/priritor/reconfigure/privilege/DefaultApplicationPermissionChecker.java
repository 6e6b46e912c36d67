package de.priritor.reconfigure.privilege;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.sal.api.user.UserProfile;

import javax.annotation.Nullable;

/**
 * Jira and Bamboo: every user the host resolves, which SAL does for active users only, may use the application.
 */
@JiraComponent
@BambooComponent
public class DefaultApplicationPermissionChecker implements ApplicationPermissionChecker {

    @Override
    public boolean canUseApplication(@Nullable UserProfile userProfile) {
        return userProfile != null;
    }
}
