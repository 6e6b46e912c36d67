package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import java.security.Principal;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Logs users in and out through the host's authenticator (Seraph). */
public interface AuthenticatorHook {

    /** Whether logins go through a Seraph authenticator. */
    boolean isAuthenticatorBased();

    /** Whether the host's authenticator is Crowd's SSO authenticator, which does not work with this SSO. */
    boolean isCrowdAuthenticator();

    boolean isLoggedInUser(@Nonnull HttpServletRequest request);

    /** Ends the request's login; true if the authenticator did. */
    boolean logout(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull AuthenticationTracker tracker);

    /** Opens a session of the user (a Service Desk customer's session if {@code sdCustomerLogin}); true on success. */
    boolean authoriseUserAndEstablishSession(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                             @Nonnull Principal principal, boolean setRememberMe, boolean sdCustomerLogin,
                                             @Nonnull AuthenticationTracker tracker);

    void addRememberMeCookie(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                             @Nonnull String userid, @Nonnull AuthenticationTracker tracker);

    /** The class name of the host's authenticator. */
    @Nonnull
    String getAuthenticatorClass();
}
