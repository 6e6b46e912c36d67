// Stand-in for the Atlassian host API: Jira's login service.
package com.atlassian.jira.bc.security.login;

/** Jira's record of logins. */
public interface LoginService {

    LoginInfo getLoginInfo(String userName);

    /** Records a successful login of the user. */
    void updateLastLoginTime(com.atlassian.jira.user.ApplicationUser user);

    /** Forgets the user's failed logins. */
    void resetFailedLoginCount(com.atlassian.jira.user.ApplicationUser user);
}
