// Stand-in for the Atlassian host API: Jira's login statistics of a user.
package com.atlassian.jira.bc.security.login;

/** A user's login statistics. */
public interface LoginInfo {

    /** How often the user logged in; null if never recorded. */
    Long getLoginCount();
}
