// Stand-in for the Atlassian host API: Seraph's remember-me cookies.
package com.atlassian.seraph.service.rememberme;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Keeps a user logged in across sessions by a cookie. */
public interface RememberMeService {

    void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String authenticatedUsername);
}
