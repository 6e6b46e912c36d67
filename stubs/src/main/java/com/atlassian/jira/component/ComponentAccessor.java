// Stand-in for the Atlassian host API: Jira's static access to its components.
package com.atlassian.jira.component;

import com.atlassian.jira.security.JiraAuthenticationContext;

import standin.StandinJiraAuthenticationContext;

/** Jira's components by static access; the authentication context answers the current request's user. */
public final class ComponentAccessor {

    private static final JiraAuthenticationContext AUTHENTICATION_CONTEXT = new StandinJiraAuthenticationContext();

    private ComponentAccessor() {
    }

    /**
     * Always returns the one context created with this class. Jira's ComponentAccessor instead
     * looks the context up in its running component container.
     */
    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return AUTHENTICATION_CONTEXT;
    }
}
