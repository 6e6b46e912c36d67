/*
 * Completes a Jira SAML single sign-on once the user's principal is known. doLogin first adds an
 * HttpOnly cookie holding the session index, name ID, IdP ID and tracker ID, which
 * JiraLogoutHander later expires. If the principal was just modified and is active, it fetches an
 * SSO token and redirects back to the SSO servlet so the login runs again with the changes.
 * Otherwise it asks the authenticator hook to open a Jira session, rewrites and validates the
 * redirect URL, redirects, and sets the tracker to LOGGED_IN, or to FAILED before throwing
 * LoginHandlerException.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.jira.JiraSamlSsoService;
import com.priritor.atlasplugins.samlsso.servlet.SamlSsoServlet;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookBasedLoginHandler;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookException;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalAndModified;
import com.priritor.atlasplugins.samlsso.userauth.PrincipalProvider;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.samlauth.api.AdditionalAuthenticationService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.Principal;

import javax.inject.Inject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class JiraLoginHandler extends AuthenticatorHookBasedLoginHandler {

	private static final Logger logger = LoggerFactory.getLogger(JiraLoginHandler.class);

	private final AuthenticatorHook authenticatorHook;
	/**
	 * Typed as the base SamlSsoService although the constructor only accepts the Jira service;
	 * used here for HTTPS detection and the relative base URL.
	 */
	private final SamlSsoService samlSsoService;

	/**
	 * Not set by doLogin; JiraLogoutHander still expires a cookie under this name.
	 */
	public static final String SDCOOKIENAME_UNENCODED = "JiraSDSamlssoLogin";
	/**
	 * Name of the cookie doLogin sets, holding the URL-encoded login identifiers.
	 */
	public static final String SDCOOKIENAME = "JiraSDSamlssoLoginV2";

	/**
	 * Separates the four fields of the cookie value; since the whole value is URL-encoded, each #
	 * appears as %23 in the stored cookie.
	 */
	public static final String COOKIEVALUESEPARATOR = "###";

	/**
	 * Logger with a fixed name, so successful and failed SSO logins can be enabled at debug level
	 * apart from this class's own logger.
	 */
	private static final Logger customLoginLogger = LoggerFactory
			.getLogger("com.priritor.atlasplugins.samlsso.userauth.CustomLoginLogger");

	/**
	 * All dependencies go to the base class; tokenStore and pluginConfiguration used in doLogin
	 * are inherited from it.
	 */
	@Inject
	public JiraLoginHandler(final JiraSamlSsoService samlSsoService,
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
		// add a Cookie identifying the login by sessionIndex, nameId, idpId and
		// trackerId, separated by COOKIEVALUESEPARATOR
		final String cookieValue = URLEncoder
				.encode(sessionIndex + COOKIEVALUESEPARATOR + nameId + COOKIEVALUESEPARATOR
						+ idpId + COOKIEVALUESEPARATOR + tracker.getTrackerId(), "UTF-8");
		// Chars and bytes are logged because browsers cap cookie size, and the value grows with
		// the lengths of the name ID and session index.
		logger.debug("Cookie value {} length is {} chars and {} bytes", cookieValue, cookieValue.length(),
				cookieValue.getBytes().length);

		// only the encoded cookie name is set here; the logout handler clears
		// both the encoded and the unencoded cookie.

		logger.debug("Adding Servicedesk-Cookie {}", SDCOOKIENAME);
		final Cookie cookie = new Cookie(SDCOOKIENAME, cookieValue);
		// Path / makes the cookie visible on every Jira page, the Service Desk portal included;
		// Secure follows whether the service reports HTTPS, so plain-HTTP installs still receive
		// it.
		cookie.setPath("/");
		cookie.setHttpOnly(true);
		cookie.setSecure(samlSsoService.isHttps());
		resp.addCookie(cookie);

		Principal principal = principalAndModified.getPrincipal();

		// A modified, active principal gets no session here: a token is fetched for the user and
		// the browser is sent to the relative base URL + SSO_SERVLET_PATH + "?" + TOKEN_PARAMETER
		// + "=" + token, so the next pass sees the updated user.
		if (principalAndModified.isModifiedAndActive()) {
			String token = tokenStore.getSsoToken(principal.getName(), tracker);
			String urlForRedirect = samlSsoService.getRelativeBaseUrl() +
					AbstractSamlSsoService.SSO_SERVLET_PATH +
					"?" + SamlSsoServlet.TOKEN_PARAMETER + "=" + token;
			logger.debug("User is modified, redirecting again to have changes active {}", urlForRedirect);
			resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
			resp.sendRedirect(urlForRedirect);
		} else {
			try {
				logger.debug("Trying to authorize user {}", principal.getName());
				// The last flag tells the hook whether the target is the Service Desk customer
				// portal; the remember-me choice comes from the configuration.
				boolean authenticationSuccessful = authenticatorHook.authoriseUserAndEstablishSession(req, resp,
						principal, pluginConfiguration.isSetRememberMeCookie(), isServiceDeskLogin(redirectUrl), tracker);

				// A false result and an AuthenticatorHookException both end with status FAILED and
				// a LoginHandlerException; no redirect is sent in either case.
				if (!authenticationSuccessful) {
					tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
					if (customLoginLogger.isDebugEnabled()) {
						customLoginLogger.debug("Failed SSO login for user: {} tracker={}", principal.getName(),
								tracker.getTrackerId());
					}
					throw new LoginHandlerException("Authenticating user " + principal.getName()
							+ " failed, check if the user exists and has permission to access Jira.", tracker);
				}

				String replacedRedirectUrl = redirectUrl;
				// Every occurrence of the dashboard path is replaced, e.g.
				// /jira/secure/Dashboard.jspa?x=1 becomes /jira + SSO_SERVLET_PATH +
				// /redirectToDashboard?x=1, to work around Jira answering 404 on the dashboard.
				if (redirectUrl.contains("/secure/Dashboard.jspa")) {
					replacedRedirectUrl = redirectUrl.replace("/secure/Dashboard.jspa",
							AbstractSamlSsoService.SSO_SERVLET_PATH + "/redirectToDashboard");
					tracker.add(logger, SAMLAuthenticationTracker.Level.INFO,
							"redirecting query parameter to " + AbstractSamlSsoService.SSO_SERVLET_PATH
									+ "/redirectToDashboard to workaround https://jira.atlassian.com/browse/JRASERVER-63278 (Error 404 when accessing Dashboard)");
				}
				String checkedRedirectUrl = replacedRedirectUrl;
				try {
					// check if URL is valid; if not, truncate it before the invalid
					// character or fall back to "/"
					new URI(replacedRedirectUrl);
				} catch (URISyntaxException ex) {
					// getIndex is the position of the offending character, or -1 when unknown;
					// index 0 also falls back to / because truncating there would leave an empty
					// URL. E.g. "/browse/ABC-1 x" fails at index 13, the space, and becomes
					// "/browse/ABC-1".
					if (ex.getIndex() > 0) {
						checkedRedirectUrl = replacedRedirectUrl.substring(0, ex.getIndex());
						logger.info("URL {} is invalid, truncating to {}", replacedRedirectUrl, checkedRedirectUrl);
					} else {
						logger.info("URL {} is invalid, replacing it with /", replacedRedirectUrl);
						checkedRedirectUrl = "/";
					}
				}

				logger.debug("Redirecting to {}", checkedRedirectUrl);
				resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
				resp.sendRedirect(checkedRedirectUrl);
				// Set only after the redirect is sent, so an IOException from sendRedirect
				// propagates and leaves the status unchanged.
				tracker.setStatus(SAMLAuthenticationTracker.Status.LOGGED_IN);
				if (customLoginLogger.isDebugEnabled()) {
					customLoginLogger.debug("Successful SSO login for user: {} tracker={}", principal.getName(),
							tracker.getTrackerId());
				}
			} catch (AuthenticatorHookException e) {
				tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
				String message = e.getMessage();
				// An exception without a message is described by its cause's class name and
				// message instead.
				if (message == null) {
					message = e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
				}
				if (customLoginLogger.isDebugEnabled()) {
					customLoginLogger.debug("Failed SSO login for user: {} tracker={}", principal.getName(),
							tracker.getTrackerId());
				}
				// hand through the original exception as cause for a more detailed log
				throw new LoginHandlerException("Authenticating user " + principal.getName() + " failed: " + message, e,
						tracker);
			}
		}
	}

	@Override
	public boolean isServiceDeskLogin(String fullRedirectUrl) {
		// Matches the customer portal path anywhere in the full URL, query string included.
		return fullRedirectUrl.contains("/servicedesk/customer");
	}
}
