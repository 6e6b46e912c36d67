// Stand-in for the Atlassian host API: Jira's login service.
package com.atlassian.jira.bc.security.login;

/** Jira's record of logins. */
public interface LoginService {

    LoginInfo getLoginInfo(String userName);
}
