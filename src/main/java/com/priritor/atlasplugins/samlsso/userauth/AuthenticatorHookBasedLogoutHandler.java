/*
 * Ends a user's host session during SAML logout by handing the request to the authenticator hook.
 * It then records on the tracker whether the hook reported the logout as done. The service and
 * configuration go to the base class; this class supplies only the step that ends the session.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The logout handler of a host with a Seraph authenticator: the {@link AuthenticatorHook} ends the session. */
public class AuthenticatorHookBasedLogoutHandler extends AbstractLogoutHander {

	private static final Logger logger = LoggerFactory.getLogger(AuthenticatorHookBasedLogoutHandler.class);
	private final AuthenticatorHook authenticatorHook;

	public AuthenticatorHookBasedLogoutHandler(@Nonnull SamlSsoService samlSsoService,
			@Nonnull RunningConfiguration pluginConfiguration, @Nonnull AuthenticatorHook authenticatorHook) {
		super(samlSsoService, pluginConfiguration);
		this.authenticatorHook = authenticatorHook;
	}

	@Override
	public void doLogout(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
			@Nonnull AuthenticationTracker tracker) {
		// A false result is not an error: it is logged at WARNING on the tracker with the user ID,
		// and doLogout returns normally, with no exception.
		boolean loggedOut = authenticatorHook.logout(req, resp, tracker);
		tracker.add(logger, loggedOut ? SAMLAuthenticationTracker.Level.INFO : SAMLAuthenticationTracker.Level.WARNING,
				loggedOut ? "Logged out user {}" : "The authenticator did not log out user {}", tracker.getUserId());
	}
}
