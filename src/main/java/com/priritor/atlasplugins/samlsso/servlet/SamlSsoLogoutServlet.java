/*
 * Handles single logout for both SAML and OIDC / OAuth 2 IdPs, dispatched in processRequest by
 * path and by which SAML parameters are present. An SP-initiated logout reads the IdP, NameID and
 * session index from the session, logs the user out of the host first, and then contacts the IdP.
 * For SAML it stores the LogoutRequest ID on the tracker, which is how a later LogoutResponse is
 * matched to it. Every SamlAuthenticationException ends in an error on a tracker and a 403 page.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlRunningIdPConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SamlMessage;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single logout at {@code /plugins/servlet/samlsso/logout}:
 * <ul>
 * <li>GET: logs the user out of the host and, if the session came from a SAML IdP with single logout, sends the
 * LogoutRequest (the tracker keeps its ID), from an OIDC / OAuth 2 IdP with single logout, to its end session
 * endpoint; else shows the logged-out page;</li>
 * <li>a LogoutRequest of the IdP: checks it against the session, logs out and answers;</li>
 * <li>the IdP's LogoutResponse: checks it against the tracker of its InResponseTo, then the logged-out page;</li>
 * <li>{@code /plugins/servlet/samlsso/logout/loggedout?t=<tracker>}: the logged-out page.</li>
 * </ul>
 */
public class SamlSsoLogoutServlet extends BasicServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(SamlSsoLogoutServlet.class);

	/**
	 * The servlet is serializable, so the injected services are kept out of its serialized form.
	 */
	private final transient SAMLWrapper samlWrapper;
	private final transient AuthenticationTrackerRepository trackerRepository;
	private final transient LogoutHandler logoutHandler;

	@Inject
	public SamlSsoLogoutServlet(SamlSsoService samlSsoService, @ComponentImport TemplateRenderer renderer,
			SAMLWrapper samlWrapper, AuthenticationTrackerRepository trackerRepository, LogoutHandler logoutHandler) {
		super(samlSsoService, renderer);
		this.samlWrapper = samlWrapper;
		this.trackerRepository = trackerRepository;
		this.logoutHandler = logoutHandler;
	}

	@Override
	public void processRequest(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp)
			throws ServletException, IOException {
		// getRequestURI excludes the query string, so the loggedout?t=... page is matched here
		// before any SAML or session work.
		if (req.getRequestURI().endsWith("/loggedout")) {
			sendLoggedOutPage(req, resp);
			return;
		}
		AuthenticationTracker tracker = null;
		try {
			if (req.getParameter("SAMLRequest") != null || req.getParameter("SAMLResponse") != null) {
				// A dummy tracker is used because the login's tracker is not known until the
				// message has been read.
				SamlMessage message = samlWrapper.readMessage(req, AuthenticationTracker.createDummy());
				if ("LogoutResponse".equals(message.getType())) {
					// The tracker is found by the ID stored when the LogoutRequest was sent; a
					// missing InResponseTo or an unknown ID gets a new tracker only so that the
					// failure has somewhere to be recorded.
					tracker = message.getInResponseTo() == null ? null : trackerRepository.getBySamlLogoutRequestId(message.getInResponseTo());
					if (tracker == null) {
						tracker = trackerRepository.create();
						throw new SamlAuthenticationException("The LogoutResponse answers no logout of this SP", tracker);
					}
					// The issuer must be a configured SAML IdP, and the stored request ID is
					// passed as the one the response must answer.
					samlWrapper.validateLogoutResponse(req, message, runningConfiguration, samlIdp(message.getIssuer(), tracker),
							getLogoutUrl(), tracker.getSamlLogoutRequestId(), tracker);
					logoutHandler.showLoggedOutPage(req, resp, tracker);
				} else {
					// Any message other than a LogoutResponse is handled as the IdP's
					// LogoutRequest against the current session's tracker.
					tracker = sessionTracker(req);
					samlWrapper.processLogoutRequest(req, resp, message, runningConfiguration, samlIdp(message.getIssuer(), tracker),
							getLogoutUrl(), logoutHandler, tracker);
				}
				// Both message cases end here, so the SP-initiated logout below is not started.
				return;
			}
			tracker = sessionTracker(req);
			// These values are read before logoutHandler.logout runs, so they are in hand whatever
			// that call does to the session.
			HttpSession session = req.getSession(false);
			String idpId = session == null ? null : (String) session.getAttribute("identityProvider");
			String nameId = session == null ? null : (String) session.getAttribute("samlNameID");
			String sessionIndex = session == null ? null : (String) session.getAttribute("samlSessionIndex");
			CommonRunningIdpConfiguration idp = runningConfiguration.getRunningIdpConfiguration(idpId);
			logoutHandler.logout(req, resp, tracker);
			// SAML single logout needs a NameID; the session index may be null and is sent as it
			// is.
			if (idp instanceof SamlRunningIdPConfiguration && nameId != null
					&& ((SamlRunningIdPConfiguration) idp).isSingleLoutoutEnabled()) {
				String requestId = samlWrapper.sendLogoutRequest(resp, runningConfiguration, (SamlRunningIdPConfiguration) idp,
						nameId, sessionIndex, null, tracker);
				// Stored so the IdP's LogoutResponse can be tied back to this tracker.
				tracker.setSamlLogoutRequestId(requestId);
			} else if (idp instanceof OAuth2RunningIdpConfiguration && ((OAuth2RunningIdpConfiguration) idp).isSingleLoutoutEnabled()
					&& HttpUrl.parse(String.valueOf(((OAuth2RunningIdpConfiguration) idp).getEndSessionEndpoint())) != null) {
				sendEndSessionRequest(resp, (OAuth2RunningIdpConfiguration) idp, tracker);
			} else {
				logoutHandler.showLoggedOutPage(req, resp, tracker);
			}
		} catch (SamlAuthenticationException e) {
			// tracker is still null when the failure came before it was assigned, for example
			// while reading the message, so a new tracker records the error.
			AuthenticationTracker failed = tracker != null ? tracker : trackerRepository.create();
			failed.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Single logout failed: {}", e.getMessage());
			failed.setStatusMessage(e.getMessage());
			sendGeneralError(resp, HttpServletResponse.SC_FORBIDDEN, "Logout failed: " + e.getMessage());
		}
	}

	/** OIDC RP-initiated logout: the IdP's end session endpoint, which sends the browser back to the logged-out page. */
	private void sendEndSessionRequest(HttpServletResponse resp, OAuth2RunningIdpConfiguration idp, AuthenticationTracker tracker)
			throws IOException {
		// The endpoint was already parsed before this call, so parse does not return null here.
		// client_id and post_logout_redirect_uri (for example, the SSO URL plus
		// /logout/loggedout?t=42) are added with HttpUrl's encoding.
		HttpUrl.Builder url = HttpUrl.parse(idp.getEndSessionEndpoint()).newBuilder()
				.addQueryParameter("client_id", idp.getClientId())
				.addQueryParameter("post_logout_redirect_uri", getLogoutUrl() + "/loggedout?t=" + tracker.getTrackerId());
		// id_token_hint is sent only when the tracker kept the login's ID token.
		if (tracker.getIdToken() != null) {
			url.addQueryParameter("id_token_hint", tracker.getIdToken());
		}
		tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Sending the browser to the end session endpoint {}", idp.getEndSessionEndpoint());
		resp.sendRedirect(url.build().toString());
	}

	private String getLogoutUrl() {
		return samlSsoService.getAbsoluteSsoURL() + "/logout";
	}

	/** The tracker of the session's login, or a new one. */
	private AuthenticationTracker sessionTracker(HttpServletRequest req) {
		HttpSession session = req.getSession(false);
		Object trackerId = session == null ? null : session.getAttribute("tracker");
		// getSession(false) creates no session, and the stored tracker ID is passed as text; with
		// no ID, the repository makes a new tracker.
		return trackerRepository.getOrCreateNewTracker(trackerId == null ? null : trackerId.toString());
	}

	private SamlRunningIdPConfiguration samlIdp(String issuer, AuthenticationTracker tracker) throws SamlAuthenticationException {
		// The message's issuer is looked up as an IdP ID; an unknown or non-SAML issuer fails the
		// logout with a 403.
		CommonRunningIdpConfiguration idp = runningConfiguration.getRunningIdpConfiguration(issuer);
		if (!(idp instanceof SamlRunningIdPConfiguration)) {
			throw new SamlAuthenticationException("The message is from " + issuer + ", which is no configured SAML IdP", tracker);
		}
		return (SamlRunningIdPConfiguration) idp;
	}

	private void sendLoggedOutPage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("loginurl", samlSsoService.getRelativeInitiateSSOUrl());
		ctx.put("nossourl", samlSsoService.getRelativeNossoLoginPageUrl());
		// Without a t parameter, the template gets an empty tracker ID.
		ctx.put("trackerid", req.getParameter("t") == null ? "" : req.getParameter("t"));
		resp.setContentType("text/html;charset=utf-8");
		resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
		// The page comes from the template in the running configuration, rendered with the login
		// URL, the nosso URL and the tracker ID.
		resp.getWriter().write(renderer.renderFragment(runningConfiguration.getLoggedOutPageTemplate(), ctx));
	}
}
