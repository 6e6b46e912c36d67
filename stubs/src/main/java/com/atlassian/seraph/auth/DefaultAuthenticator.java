// Stand-in for the Atlassian host API: Seraph's default authenticator (session login of the stand-in host).
package com.atlassian.seraph.auth;

import com.atlassian.seraph.service.rememberme.RememberMeService;

import java.security.Principal;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import standin.StandinCrowd;
import standin.StandinUserManager;

/**
 * The session login: the user name in the session attribute {@value StandinUserManager#SESSION_USER}, which the
 * stand-in host's SAL user manager reads. The remember-me service sets a cookie {@value #REMEMBER_ME_COOKIE}.
 * On Confluence and Bamboo a login sets the user's Crowd attribute {@code lastAuthenticated} (epoch milliseconds).
 */
public class DefaultAuthenticator implements Authenticator {

    public static final String LOGGED_OUT_KEY = "seraph_defaultauthenticator_logged_out_user";
    public static final String REMEMBER_ME_COOKIE = "seraph.rememberme.cookie";

    @Override
    public Principal getUser(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        Object user = session == null ? null : session.getAttribute(StandinUserManager.SESSION_USER);
        if (user instanceof Principal) {
            return (Principal) user;
        }
        return user == null ? null : () -> user.toString();
    }

    /** Puts the user into a fresh session (against session fixation; the old session's attributes move over); true on success. */
    protected boolean authoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response, Principal principal) {
        HttpSession old = request.getSession(false);
        java.util.Map<String, Object> attributes = new java.util.HashMap<>();
        if (old != null) {
            for (String name : java.util.Collections.list(old.getAttributeNames())) {
                attributes.put(name, old.getAttribute(name));
            }
            old.invalidate();
        }
        HttpSession session = request.getSession(true);
        attributes.forEach(session::setAttribute);
        session.setAttribute(StandinUserManager.SESSION_USER, principal.getName());
        session.removeAttribute(LOGGED_OUT_KEY);
        // Confluence and Bamboo record the login in Crowd's lastAuthenticated (the Host puts their Crowd in the context)
        Object crowd = request.getServletContext().getAttribute(StandinCrowd.class.getName());
        if (crowd != null) {
            ((StandinCrowd) crowd).recordLogin(principal.getName(),
                    java.util.Map.of("lastAuthenticated", String.valueOf(System.currentTimeMillis())));
        }
        return true;
    }

    @Override
    public boolean logout(HttpServletRequest request, HttpServletResponse response) throws AuthenticatorException {
        HttpSession session = request.getSession(true);
        Object user = session.getAttribute(StandinUserManager.SESSION_USER);
        session.removeAttribute(StandinUserManager.SESSION_USER);
        session.setAttribute(LOGGED_OUT_KEY, user);
        Cookie cookie = new Cookie(REMEMBER_ME_COOKIE, "");
        cookie.setMaxAge(0);
        cookie.setPath("/");
        response.addCookie(cookie);
        return true;
    }

    protected RememberMeService getRememberMeService() {
        return (request, response, user) -> {
            Cookie cookie = new Cookie(REMEMBER_ME_COOKIE, user);
            cookie.setPath("/");
            cookie.setHttpOnly(true);
            response.addCookie(cookie);
        };
    }
}
