// Stand-in for the Atlassian host API: Jira's user of the current request.
package com.atlassian.jira.security;

/** Who the current request's user is. */
public interface JiraAuthenticationContext {

    boolean isLoggedInUser();
}
