// Stand-in for the Atlassian host API: Seraph's authenticator.
package com.atlassian.seraph.auth;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Authenticates the users of web requests (seraph.xml names the host's). */
public interface Authenticator {

    /** The user of the request's session, or null. */
    Principal getUser(HttpServletRequest request, HttpServletResponse response);

    /** Ends the request's login; true if it did. */
    boolean logout(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException;
}
