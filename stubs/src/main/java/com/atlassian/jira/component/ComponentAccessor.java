// Stand-in for the Atlassian host API: Jira's static access to its components.
package com.atlassian.jira.component;

import com.atlassian.jira.security.JiraAuthenticationContext;

/**
 * Jira's components by static access. The stand-in host keeps no request context, so its authentication context
 * knows no logged-in user (callers must not rely on it to skip a login).
 */
public final class ComponentAccessor {

    private static final JiraAuthenticationContext AUTHENTICATION_CONTEXT = () -> false;

    private ComponentAccessor() {
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return AUTHENTICATION_CONTEXT;
    }
}
