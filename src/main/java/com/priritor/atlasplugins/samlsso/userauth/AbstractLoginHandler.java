/*
 * Base for login handlers that complete a SAML login. login resolves the redirect URL from the
 * relay state and decides from it whether this is a Service Desk login. It then asks the
 * PrincipalProvider for a principal and, when one is found, lets the subclass's doLogin establish
 * the session. Afterwards the session records the tracker id, and its timeout is raised to any
 * larger value stored under the BotKiller attribute. showAdditionalAuthenticationResult renders
 * the additional-authentication page with a confirm token for the tracker, and token-based
 * authentication is rejected.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SSOTokenStore;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoginHandler implements LoginHandler
{

	private static final Logger logger = LoggerFactory.getLogger(AbstractLoginHandler.class);
	private final SamlSsoService samlSsoService;
	private final PrincipalProvider principalProvider;
	private final TemplateRenderer templateRenderer;
	private final AdditionalAuthenticationService additionalAuthenticationService;
	protected SSOTokenStore tokenStore = SSOTokenStore.getInstance();

	protected AbstractLoginHandler(
			final SamlSsoService samlSsoService,
			final AdditionalAuthenticationService additionalAuthenticationService,
			final PrincipalProvider principalProvider,
			final TemplateRenderer templateRenderer)
	{
		this.samlSsoService = samlSsoService;
		this.additionalAuthenticationService = additionalAuthenticationService;
		this.principalProvider = principalProvider;
		this.templateRenderer = templateRenderer;
	}

	/**
	 * Implementations must leave an HTTP session on the request: login calls
	 * updateBotKillerInterval right afterwards, which throws LoginHandlerException if
	 * getSession(false) finds none.
	 */
	public abstract void doLogin(
			final HttpServletRequest req,
			final HttpServletResponse resp,
			final PrincipalAndModified principalAndModified,
			final String redirectUrl,
			final AuthenticationTracker tracker,
			final String sessionIndex,
			final String nameId,
			final String idpId)
			throws LoginHandlerException, IOException;

	/**
	 * Resolves the principal for the SAML login and delegates the actual login to {@code doLogin}.
	 *
	 * @param req                      HttpServletRequest
	 * @param resp                     HttpServletResponse
	 * @param loginInformation         IdP information
	 * @param samlAuthTracker          unique 'exchange' to track as it goes through the system
	 */
	public void login(
			final HttpServletRequest req,
			final HttpServletResponse resp,
			final LoginInformation loginInformation,
			final SAMLAuthenticationTracker samlAuthTracker,
			final String sessionIndex,
			final String nameId,
			final String idpId)
					throws SamlAuthenticationException, IOException
	{
		// The cast assumes the caller passes this plugin's AuthenticationTracker; any other
		// SAMLAuthenticationTracker fails here with ClassCastException.
		final AuthenticationTracker tracker = (AuthenticationTracker) samlAuthTracker;
		final String relayState = loginInformation.getRelayState();
		// The redirect URL must be known before the principal, because isServiceDeskLogin derives
		// from it the flag passed to providePrincipal.
		final String redirectUrl = samlSsoService.getRedirectURL(req, relayState, tracker);

		final boolean isServiceDeskLogin = isServiceDeskLogin(redirectUrl);
		final PrincipalAndModified principalAndModified = principalProvider.providePrincipal(loginInformation, isServiceDeskLogin, tracker);

		// A null principal means no user matched; the login then fails with
		// SamlAuthenticationException and doLogin is never called.
		if (principalAndModified.getPrincipal() != null)
		{
			doLogin(req, resp, principalAndModified, redirectUrl, tracker, sessionIndex, nameId, idpId);
			// Runs only after doLogin, since the session it adjusts is the one doLogin is expected
			// to have created.
			updateBotKillerInterval(req, tracker);
		}
		else
		{
			throw new SamlAuthenticationException("The user was not found", tracker);
		}
	}

	private void updateBotKillerInterval(HttpServletRequest req, AuthenticationTracker tracker) throws LoginHandlerException {
		final HttpSession session = req.getSession(false);

		if (session != null)
		{
			// The tracker id is stored on the session for every login that reaches here, whether
			// or not the BotKiller attribute is present.
			session.setAttribute("tracker", tracker.getTrackerId());
			final Object botKillerAttribute = session.getAttribute("com.atlassian.labs.botkiller.BotKiller");

			if (botKillerAttribute != null)
			{
				// The attribute is unboxed as an Integer, so a value of any other type fails here
				// with ClassCastException.
				final int valueFromBotKiller = (Integer) botKillerAttribute;
				final int currentMaxInactiveInterval = session.getMaxInactiveInterval();
				// Only ever raises the timeout. With a BotKiller value of 7200 and a current
				// interval of 1800 seconds, the session becomes 7200; with a value of 900 it stays
				// at 1800.
				if (valueFromBotKiller > currentMaxInactiveInterval)
				{
					tracker.add(
							logger,
							SAMLAuthenticationTracker.Level.DEBUG,
							"Updating session interval from {} to {} from BotKiller-attribute",
							currentMaxInactiveInterval,
							valueFromBotKiller);
					session.setMaxInactiveInterval(valueFromBotKiller);
				}
				else
				{
					logger.debug(
							"Session interval from BotKiller-attribute {} is not higher than the session interval {}, no need to change",
							valueFromBotKiller,
							currentMaxInactiveInterval);
				}
			}
			else
			{
				logger.debug("no BotKiller-attribute in session");
			}
		}
		else
		{
			throw new LoginHandlerException("There was no session after calling doLogin", tracker);
		}
	}

	@Override
	public void authenticateByToken(
			final HttpServletRequest req,
			final HttpServletResponse resp,
			final String token,
			final boolean setRememberMe,
			final SAMLAuthenticationTracker tracker)
					throws SamlAuthenticationException, IOException
	{
		// Always throws, so token login cannot succeed through these handlers.
		throw new SamlAuthenticationException("authenticateByToken in AbstractLoginHandler is not implemented and should never be called", tracker);
	}

	public void showAdditionalAuthenticationResult(final SAMLAuthenticationTracker tracker, final HttpServletRequest req, final HttpServletResponse resp)
			throws IOException
	{
		final HttpSession session = req.getSession(false);
		if (session != null)
		{
			// The attribute name embeds the tracker id, so each tracker keeps its own timestamp in
			// a shared session. Nothing is stored when there is no session.
			session.setAttribute("ADDITIONALAUTH_" + tracker.getTrackerId(), String.valueOf(System.currentTimeMillis()));
		}
		final Map<String, Object> ctx = new HashMap<>();
		ctx.put("trackerid", tracker.getTrackerId());
		ctx.put("ackToken", additionalAuthenticationService.createConfirmToken(tracker.getTrackerId()));
		// Casts the same way login does, so a tracker of another type fails here.
		ctx.put("ackMessage", ((AuthenticationTracker) tracker).getConfirmationMessage());
		ctx.put("baseurl", samlSsoService.getRelativeBaseUrl());
		ctx.put("ajs-base-url", samlSsoService.getAbsoluteBaseUrl());
		// HttpUrl.parse returns null for a string it cannot read as an http or https URL. The
		// port, name and scheme entries are then left out and only a warning is logged. When no
		// port is written, okhttp reports the scheme's default, e.g. 443 for https.
		final HttpUrl baseUrl = HttpUrl.parse(samlSsoService.getAbsoluteBaseUrl());
		if (baseUrl != null)
		{
			ctx.put("ajs-server-port", baseUrl.port());
			ctx.put("ajs-server-name", baseUrl.host());
			ctx.put("ajs-server-scheme", baseUrl.scheme());
		}
		else
		{
			logger.warn("Failed to parse {}", samlSsoService.getAbsoluteBaseUrl());
		}
		// The content type is set before getWriter so that the writer uses UTF-8.
		resp.setContentType("text/html;charset=utf-8");
		templateRenderer.render("web/additionalAuthentication.vm", ctx, resp.getWriter());
	}

}
