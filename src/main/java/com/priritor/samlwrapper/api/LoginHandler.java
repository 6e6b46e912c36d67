package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Logs in the user of a checked SSO login in the host product.
 */
public interface LoginHandler {

    /**
     * Logs in the user the IdP authenticated and sends the browser on.
     *
     * @param sessionIndex the IdP's session index (SAML), if any
     * @param nameId       the NameID (SAML) or subject (OIDC)
     * @param idpId        the ID of the IdP configuration
     */
    void login(HttpServletRequest req, HttpServletResponse resp, LoginInformation loginInformation,
               SAMLAuthenticationTracker tracker, String sessionIndex, String nameId, String idpId)
            throws SamlAuthenticationException, IOException;

    /** Logs in the user of a one-time SSO token. */
    void authenticateByToken(HttpServletRequest req, HttpServletResponse resp, String token, boolean setRememberMe,
                             SAMLAuthenticationTracker tracker) throws SamlAuthenticationException, IOException;

    /** Whether a login that ends at this URL is a Jira Service Management customer portal login. */
    boolean isServiceDeskLogin(String fullRedirectUrl);
}
