package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.metadata.IdpMetadata;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.impl.SamlServiceProvider;

import de.priritor.commons.cert.api.CertUtil;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The SAML library of the plug-in: its settings' enumerations, the certificate utility it checks IdP and SP
 * certificates with, and the SAML 2.0 service provider (metadata, login, single logout) the SSO servlets call.
 */
public interface SAMLWrapper {

    /** The HTTP binding a SAML message is sent with. */
    enum Binding {
        POST, REDIRECT
    }

    /** The NameID format asked for in an AuthnRequest; {@code NONE} asks for none. */
    enum NameIdFormat {
        NONE, UNSPECIFIED, EMAIL_ADDRESS, PERSISTENT, TRANSIENT
    }

    /** The binding the IdP is asked to send its response with; {@code NONE} leaves it to the IdP. */
    enum ProtocolBindingOfResponse {
        NONE, POST, ARTIFACT
    }

    @Nonnull
    CertUtil getCertUtil();

    // the SAML 2.0 service provider (com.priritor.samlwrapper.impl.SamlServiceProvider documents each step)

    /** The SP's metadata for this IdP. */
    @Nonnull
    default String createMetadata(@Nonnull SAMLWrapperConfiguration sp, @Nonnull SAMLWrapperIdpConfiguration idp,
                                  @Nonnull String acsUrl, @Nonnull String logoutUrl) {
        return SamlServiceProvider.createMetadata(sp, idp, acsUrl, logoutUrl);
    }

    /** Reads the entity ID, endpoints and certificates of an IdP's metadata. */
    @Nonnull
    default IdpMetadata readIdpMetadata(@Nonnull String xml) throws SamlAuthenticationException {
        return SamlServiceProvider.readIdpMetadata(xml);
    }

    /** Sends the browser to the IdP with an AuthnRequest; returns its ID, to be kept on the tracker. */
    @Nonnull
    default String sendAuthnRequest(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                    @Nonnull SAMLWrapperConfiguration sp, @Nonnull SAMLWrapperIdpConfiguration idp,
                                    @Nonnull String acsUrl, @Nullable String relayState, boolean forceAuthn,
                                    @Nonnull SAMLAuthenticationTracker tracker) throws SamlAuthenticationException, IOException {
        return SamlServiceProvider.sendAuthnRequest(req, resp, sp, idp, acsUrl, relayState, forceAuthn, tracker);
    }

    /** Reads the (unchecked) SAML message of a request, by either binding. */
    @Nonnull
    default SamlMessage readMessage(@Nonnull HttpServletRequest req, @Nonnull SAMLAuthenticationTracker tracker)
            throws SamlAuthenticationException {
        return SamlServiceProvider.readMessage(req, tracker);
    }

    /** Checks a Response to the AuthnRequest of the ID given and returns what it says of the user. */
    @Nonnull
    default LoginInformation validateResponse(@Nonnull HttpServletRequest req, @Nonnull SamlMessage response,
                                              @Nonnull SAMLWrapperConfiguration sp, @Nonnull SAMLWrapperIdpConfiguration idp,
                                              @Nonnull String acsUrl, @Nullable String requestId,
                                              @Nonnull ResponseIDStore responseIdStore,
                                              @Nonnull SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        return SamlServiceProvider.validateResponse(req, response, sp, idp, acsUrl, requestId, responseIdStore, tracker);
    }

    /** Checks a Response and has the login handler log its user in. */
    @Nonnull
    default LoginInformation processResponse(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                             @Nonnull SamlMessage response, @Nonnull SAMLWrapperConfiguration sp,
                                             @Nonnull SAMLWrapperIdpConfiguration idp, @Nonnull String acsUrl,
                                             @Nullable String requestId, @Nonnull ResponseIDStore responseIdStore,
                                             @Nonnull LoginHandler loginHandler, @Nonnull SAMLAuthenticationTracker tracker)
            throws SamlAuthenticationException, IOException {
        return SamlServiceProvider.processResponse(req, resp, response, sp, idp, acsUrl, requestId, responseIdStore, loginHandler, tracker);
    }

    /** Sends the browser to the IdP with a LogoutRequest; returns its ID, to be kept on the tracker. */
    @Nonnull
    default String sendLogoutRequest(@Nonnull HttpServletResponse resp, @Nonnull SAMLWrapperConfiguration sp,
                                     @Nonnull SAMLWrapperIdpConfiguration idp, @Nonnull String nameId,
                                     @Nullable String sessionIndex, @Nullable String relayState,
                                     @Nonnull SAMLAuthenticationTracker tracker) throws SamlAuthenticationException, IOException {
        return SamlServiceProvider.sendLogoutRequest(resp, sp, idp, nameId, sessionIndex, relayState, tracker);
    }

    /** Checks the IdP's LogoutResponse to the LogoutRequest of the ID given. */
    default void validateLogoutResponse(@Nonnull HttpServletRequest req, @Nonnull SamlMessage response,
                                        @Nonnull SAMLWrapperConfiguration sp, @Nonnull SAMLWrapperIdpConfiguration idp,
                                        @Nonnull String logoutUrl, @Nullable String requestId,
                                        @Nonnull SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        SamlServiceProvider.validateLogoutResponse(req, response, sp, idp, logoutUrl, requestId, tracker);
    }

    /** Checks the IdP's LogoutRequest, logs the session's user out and answers the IdP. */
    default void processLogoutRequest(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                      @Nonnull SamlMessage request, @Nonnull SAMLWrapperConfiguration sp,
                                      @Nonnull SAMLWrapperIdpConfiguration idp, @Nonnull String logoutUrl,
                                      @Nonnull LogoutHandler logoutHandler, @Nonnull SAMLAuthenticationTracker tracker)
            throws SamlAuthenticationException, IOException {
        SamlServiceProvider.processLogoutRequest(req, resp, request, sp, idp, logoutUrl, logoutHandler, tracker);
    }
}
