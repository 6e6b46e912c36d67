/*
 * Finishes an SSO login in Confluence or Bamboo once the user is known. When the login changed the
 * user, doLogin sends the browser back to the SSO servlet with a one-time token for a second pass;
 * otherwise the authenticator hook opens the session and the browser goes to the redirect URL. The
 * token store and plugin configuration come from the base class, while the hook and SSO service
 * are also kept here for direct calls. Before any login exception is thrown, the tracker's status
 * is set to FAILED.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.servlet.SamlSsoServlet;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import java.io.IOException;
import java.security.Principal;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The login handler of Confluence and Bamboo: a user the login changed is logged in by a second pass with a
 * one-time token (so the changes are active); otherwise the {@link AuthenticatorHook} opens the session and the
 * browser goes on to the redirect URL.
 */
@ConfluenceComponent
@BambooComponent
public class SeraphLoginHandler extends AuthenticatorHookBasedLoginHandler {

	private static final Logger logger = LoggerFactory.getLogger(SeraphLoginHandler.class);
	private final AuthenticatorHook authenticatorHook;
	private final SamlSsoService samlSsoService;

	@Inject
	public SeraphLoginHandler(final SamlSsoService samlSsoService,
			final AdditionalAuthenticationService additionalAuthenticationService,
			final AuthenticatorHook authenticatorHook,
			final PrincipalProvider principalProvider,
			final RunningConfiguration pluginConfiguration,
			final @ComponentImport TemplateRenderer templateRenderer) {
		super(samlSsoService, additionalAuthenticationService, authenticatorHook, principalProvider, pluginConfiguration,
				templateRenderer);
		this.authenticatorHook = authenticatorHook;
		this.samlSsoService = samlSsoService;
	}

	@Override
	public void doLogin(HttpServletRequest req, HttpServletResponse resp, PrincipalAndModified principalAndModified,
			String redirectUrl, AuthenticationTracker tracker, String sessionIndex, String nameId, String idpId)
			throws LoginHandlerException, IOException {
		Principal principal = principalAndModified.getPrincipal();
		// Set before either branch, so neither redirect this method sends is cached by the
		// browser.
		resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
		if (principalAndModified.isModifiedAndActive()) {
			// Expects a non-null principal; the token is bound to the user name and this tracker,
			// so the second pass continues the same tracked login.
			String token = tokenStore.getSsoToken(principal.getName(), tracker);
			logger.debug("User {} is modified, logging in by a second pass", principal.getName());
			resp.sendRedirect(samlSsoService.getRelativeBaseUrl() + AbstractSamlSsoService.SSO_SERVLET_PATH + "?"
					+ SamlSsoServlet.TOKEN_PARAMETER + "=" + token);
			// Leaves the tracker's status unchanged, since the token pass establishes the session
			// and finishes the login.
			return;
		}
		boolean authenticated;
		try {
			// The remember-me cookie follows the plugin configuration.
			authenticated = authenticatorHook.authoriseUserAndEstablishSession(req, resp, principal,
					pluginConfiguration.isSetRememberMeCookie(), false, tracker);
		} catch (AuthenticatorHookException e) {
			tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
			throw new LoginHandlerException("Authenticating user " + principal.getName() + " failed: " + e.getMessage(),
					e, tracker);
		}
		// A false result means the hook refused the user without an exception, so it is reported
		// the same way as a hook failure.
		if (!authenticated) {
			tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
			throw new LoginHandlerException("Authenticating user " + principal.getName()
					+ " failed, check if the user exists and may log in.", tracker);
		}
		logger.debug("Redirecting to {}", redirectUrl);
		resp.sendRedirect(redirectUrl);
		// Set only after the redirect; if sendRedirect throws IOException, the status is not set
		// to LOGGED_IN.
		tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_IN);
	}

	/** Only Jira has Service Desk customers. */
	@Override
	public boolean isServiceDeskLogin(String fullRedirectUrl) {
		return false;
	}
}
