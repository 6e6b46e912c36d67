/*
 * Finishes a login in a second pass. A token from the token store names the user, the
 * authenticator hook opens that user's session, and the browser is redirected to where the
 * tracker's login was headed. The tracker carries the state through the pass and ends in FAILED or
 * LOGGED_IN; every failure surfaces as a LoginHandlerException holding the tracker. Service Desk
 * logins are recognised by the redirect URL alone.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SSOTokenStore;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The login handler of a host with a Seraph authenticator: logs in by token (a second pass after the login
 * changed the user) through the {@link AuthenticatorHook}.
 */
public abstract class AuthenticatorHookBasedLoginHandler extends AbstractLoginHandler {

	private static final Logger logger = LoggerFactory.getLogger(AuthenticatorHookBasedLoginHandler.class);
	protected final RunningConfiguration pluginConfiguration;
	private final AuthenticatorHook authenticatorHook;
	private final SamlSsoService samlSsoService;

	protected AuthenticatorHookBasedLoginHandler(final SamlSsoService samlSsoService,
			final AdditionalAuthenticationService additionalAuthenticationService,
			final AuthenticatorHook authenticatorHook,
			final PrincipalProvider principalProvider,
			final RunningConfiguration pluginConfiguration,
			final TemplateRenderer templateRenderer) {
		super(samlSsoService, additionalAuthenticationService, principalProvider, templateRenderer);
		this.pluginConfiguration = pluginConfiguration;
		this.authenticatorHook = authenticatorHook;
		this.samlSsoService = samlSsoService;
	}

	/** Logs in the user of the one-time token and sends the browser where the tracker's login was going. */
	@Override
	public void authenticateByToken(final HttpServletRequest req, final HttpServletResponse resp, final String token,
			final boolean setRememberMe, final SAMLAuthenticationTracker samlTracker)
			throws SamlAuthenticationException, IOException {
		// The cast holds only for this plug-in's own tracker type; any other
		// SAMLAuthenticationTracker throws ClassCastException here.
		final AuthenticationTracker tracker = (AuthenticationTracker) samlTracker;
		// The token is redeemed before anything else, so an unknown or expired token stops the
		// login before any session or status is touched.
		final SSOTokenStore.Entry entry = tokenStore.redeem(token);
		if (entry == null) {
			throw new LoginHandlerException("The login token is unknown or expired", tracker);
		}
		// The tracker's stored target wins; only when it has none does the service compute a URL
		// from the request.
		String redirectUrl = tracker.getFullRedirectUrl();
		if (redirectUrl == null) {
			redirectUrl = samlSsoService.getRedirectURL(req, null, tracker);
		}
		tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Logging in {} by token", entry.getUserName());
		final boolean authenticated;
		try {
			// The resolved redirect URL, not the request, decides whether a Service Desk customer
			// session is opened, which is why it is resolved before this call.
			authenticated = authenticatorHook.authoriseUserAndEstablishSession(req, resp, entry::getUserName,
					setRememberMe, isServiceDeskLogin(redirectUrl), tracker);
		} catch (AuthenticatorHookException e) {
			// A hook exception and a false result both mark the tracker FAILED before throwing, so
			// the tracker records the outcome either way.
			tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
			throw new LoginHandlerException("Authenticating user " + entry.getUserName() + " failed: " + e.getMessage(), e, tracker);
		}
		if (!authenticated) {
			tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
			throw new LoginHandlerException("Authenticating user " + entry.getUserName() + " failed", tracker);
		}
		// The session keeps the tracker ID, and LOGGED_IN is set only after the hook has opened
		// the session.
		req.getSession().setAttribute("tracker", tracker.getTrackerId());
		tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_IN);
		// These headers tell the browser and any proxy not to store or reuse this redirect
		// response.
		resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
		resp.sendRedirect(redirectUrl);
	}

	@Override
	public boolean isServiceDeskLogin(String fullRedirectUrl) {
		// For example, a URL containing /servicedesk/customer/portal/1 gives true; null, or any
		// URL without that path part, gives false.
		return fullRedirectUrl != null && fullRedirectUrl.contains("/servicedesk/customer");
	}
}
