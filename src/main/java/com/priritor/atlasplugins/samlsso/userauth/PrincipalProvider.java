/*
 * Links the login handler to user management: from the IdP's login information it returns the host
 * user and whether that user was changed, or it throws LoginHandlerException.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;

import javax.annotation.Nonnull;

/** Finds (creates, updates) the host user of an SSO login. */
public interface PrincipalProvider {

    @Nonnull
    PrincipalAndModified providePrincipal(@Nonnull LoginInformation loginInformation, boolean serviceDeskLogin,
                                          @Nonnull AuthenticationTracker tracker) throws LoginHandlerException;
}
