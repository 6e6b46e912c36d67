package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Ends the user's session in the host product.
 */
public interface LogoutHandler {

    /** Logs the user of the request out (without answering the request). */
    void logout(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull SAMLAuthenticationTracker tracker)
            throws LogoutHandlerException, IOException;

    /** Sends the browser to the page shown after a logout. */
    void showLoggedOutPage(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                           @Nonnull SAMLAuthenticationTracker tracker) throws ServletException, IOException;
}
