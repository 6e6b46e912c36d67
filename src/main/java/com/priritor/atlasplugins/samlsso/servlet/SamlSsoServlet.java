/*
 * Dispatches each request on the SSO endpoint to one of five handlers: metadata, taking a SAML
 * Response, the token pass, additional authentication, or starting a login. Starting a login
 * chooses an IdP from the request or from the configured selection method. It records the attempt
 * in a tracker from the repository and hands off to the SAML wrapper or to the OIDC and OAuth 2
 * helpers, which answer the browser themselves. The Response path finds that tracker again by the
 * Response's InResponseTo, so the request ID stored on the tracker (or in the session in read-only
 * mode) links the two halves. Caught SamlAuthenticationExceptions mark their tracker FAILED
 * through fail before the error page is sent.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SSOTokenStore;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlRunningIdPConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.DefaultIdpSelector;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.OAuth2SpecificHelpers;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OidcSpecificHelpers;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.tracker.ReadOnlyModeAuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLoginHandler;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SamlMessage;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SP's main endpoint {@code /plugins/servlet/samlsso} (its entity ID and ACS):
 * <ul>
 * <li>GET {@code [?idp=<id>][&redirectTo=<url>]}: picks the IdP (given, or by the configured selection: default,
 * request header, selection page, e-mail page), opens a tracker and sends the AuthnRequest (the URL in the RelayState
 * only if the IdP says so; OIDC, OAuth 2: the authorization request, answered at {@code /samlsso/oidc} or
 * {@code /samlsso/oauth2});</li>
 * <li>GET {@code ?additional&tracker=<id>}: the additional authentication of the session's user at the session's
 * IdP (SAML with ForceAuthn if the IdP says so, OIDC with {@code prompt=login});</li>
 * <li>a {@code SAMLResponse}: checks it against the tracker of its InResponseTo (replays are refused) and logs in;</li>
 * <li>{@code ?ssoservlettoken=<token>}: the second pass of a login that changed the user;</li>
 * <li>{@code /plugins/servlet/samlsso/metadata[?idp=<id>]}: the SP metadata.</li>
 * </ul>
 */
public class SamlSsoServlet extends BasicServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(SamlSsoServlet.class);
	public static final String TOKEN_PARAMETER = "ssoservlettoken";
	/**
	 * Selection method that marks a tracker as an additional authentication; takeResponse checks
	 * it to send the Response to takeReauthentication instead of a normal login.
	 */
	private static final String ADDITIONAL_AUTHENTICATION = "ADDITIONAL_AUTHENTICATION";
	/** The session attribute of the AuthnRequest ID that no tracker keeps (read-only mode). */
	private static final String READ_ONLY_REQUEST_ID = "samlsso.readOnlyRequestId";

	/**
	 * The servlet is Serializable, so the injected services are transient and are left out of its
	 * serialized form.
	 */
	private final transient SAMLWrapper samlWrapper;
	private final transient ResponseIDStore responseIdStore;
	private final transient AuthenticationTrackerRepository trackerRepository;
	private final transient LoginHandler loginHandler;
	private final transient DefaultIdpSelector defaultIdpSelector;
	private final transient IdpByRequestHeaderSelector idpByRequestHeaderSelector;

	@Inject
	public SamlSsoServlet(SamlSsoService samlSsoService, @ComponentImport TemplateRenderer renderer, SAMLWrapper samlWrapper,
			ResponseIDStore responseIdStore, AuthenticationTrackerRepository trackerRepository, LoginHandler loginHandler,
			DefaultIdpSelector defaultIdpSelector, IdpByRequestHeaderSelector idpByRequestHeaderSelector) {
		super(samlSsoService, renderer);
		this.samlWrapper = samlWrapper;
		this.responseIdStore = responseIdStore;
		this.trackerRepository = trackerRepository;
		this.loginHandler = loginHandler;
		this.defaultIdpSelector = defaultIdpSelector;
		this.idpByRequestHeaderSelector = idpByRequestHeaderSelector;
	}

	@Override
	public void processRequest(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp) throws IOException {
		// The path is tested first, so a metadata URL is answered as metadata whatever its
		// parameters. After it, a SAMLResponse takes precedence over the token and the additional
		// flag, and anything else starts a login.
		if (req.getRequestURI().endsWith("/metadata")) {
			sendMetadata(req, resp);
		} else if (req.getParameter("SAMLResponse") != null) {
			takeResponse(req, resp);
		} else if (req.getParameter(TOKEN_PARAMETER) != null) {
			loginByToken(req, resp);
		} else if (req.getParameter("additional") != null) {
			reauthenticate(req, resp);
		} else {
			initiate(req, resp);
		}
	}

	/**
	 * The ACS is this servlet's own absolute URL, so Responses posted back reach processRequest
	 * and are dispatched by their SAMLResponse parameter.
	 */
	private String getAcsUrl() {
		return samlSsoService.getAbsoluteSsoURL();
	}

	/**
	 * The SLO URL put into the metadata is the ACS URL plus /logout.
	 */
	private String getSloUrl() {
		return samlSsoService.getAbsoluteSsoURL() + "/logout";
	}

	private void sendMetadata(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Without ?idp the default IdP's id is looked up. findById compares ids as strings, so
		// ?idp=03 does not find IdP 3.
		CommonRunningIdpConfiguration idp = req.getParameter("idp") != null ? findById(req.getParameter("idp"))
				: findById(String.valueOf(defaultIdpSelector.getDefaultIdPId()));
		// An unknown id (null) and a non-SAML IdP both give 404; for example, ?idp=5 naming an
		// OIDC IdP reports "There is no SAML IdP 5".
		if (!(idp instanceof SamlRunningIdPConfiguration)) {
			sendGeneralError(resp, HttpServletResponse.SC_NOT_FOUND, "There is no SAML IdP " + (idp == null ? "configured" : idp.getId()));
			return;
		}
		String metadata = samlWrapper.createMetadata(runningConfiguration, (SamlRunningIdPConfiguration) idp, getAcsUrl(), getSloUrl());
		resp.setContentType("application/samlmetadata+xml;charset=utf-8");
		resp.setHeader("Content-Disposition", "inline; filename=\"metadata.xml\"");
		resp.getWriter().write(metadata);
	}

	private void initiate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String redirectTo = req.getParameter("redirectTo");
		// Throwaway in-memory tracker for the header selector, which takes a tracker before any
		// stored tracker exists; it is created even when no header selection runs.
		AuthenticationTracker selectionTracker = AuthenticationTracker.createDummy();
		CommonRunningIdpConfiguration idp;
		String selectionMethod;
		List<CommonRunningIdpConfiguration> idps = runningConfiguration.getRunningIdPConfigurations();
		// An explicit ?idp wins over the configured method; a request that also carries email is
		// recorded as EMAIL, and a bare ?idp as PARAMETER.
		if (req.getParameter("idp") != null) {
			idp = findById(req.getParameter("idp"));
			selectionMethod = req.getParameter("email") != null ? "EMAIL" : "PARAMETER";
		} else {
			RunningConfiguration.IdpSelectionMethod method = runningConfiguration.getConfigurationData().idpSelectionMethod;
			selectionMethod = method == null ? "DEFAULT" : method.name();
			// The selection and email pages appear only with more than one IdP; with one IdP or
			// none the code falls through to the default IdP.
			if (method == RunningConfiguration.IdpSelectionMethod.SELECTION_PAGE && idps.size() > 1) {
				sendSelectionPage(resp, idps, redirectTo);
				return;
			}
			if (method == RunningConfiguration.IdpSelectionMethod.EMAIL && idps.size() > 1) {
				sendEmailPage(resp, redirectTo);
				return;
			}
			// Only the REQUEST_HEADER method consults the header. A result of 0 or less, such as
			// the -1 set for every other method, falls back to the default IdP id.
			int id = method == RunningConfiguration.IdpSelectionMethod.REQUEST_HEADER
					? idpByRequestHeaderSelector.selectIdpByRequestHeader(req, selectionTracker) : -1;
			idp = findById(String.valueOf(id > 0 ? id : defaultIdpSelector.getDefaultIdPId()));
		}
		// Null when the id matches no configured IdP, which includes an empty IdP list.
		if (idp == null) {
			sendGeneralError(resp, HttpServletResponse.SC_NOT_FOUND, "No identity provider is configured for this login");
			return;
		}
		// The OIDC test sits inside this branch, so OIDC configurations are handled as a kind of
		// OAuth 2 configuration. The helper sends the authorization request itself, so no SAML
		// request ID is stored on these trackers.
		if (idp instanceof OAuth2RunningIdpConfiguration) {
			AuthenticationTracker tracker = trackerRepository.create();
			tracker.setProtocolType(idp.getProtocolType());
			tracker.setSelectionMethod(selectionMethod);
			tracker.setOriginalUrl(redirectTo);
			if (idp instanceof OidcRunningIdpConfiguration) {
				OidcSpecificHelpers.initiateLogin((OidcRunningIdpConfiguration) idp, resp, samlSsoService.getAbsoluteBaseUrl(), tracker,
						req.getParameter("email"));
			} else {
				OAuth2SpecificHelpers.initiateLogin((OAuth2RunningIdpConfiguration) idp, resp, samlSsoService.getAbsoluteBaseUrl(), tracker);
			}
			return;
		}
		// Any other protocol type is refused with 501.
		if (!(idp instanceof SamlRunningIdPConfiguration)) {
			sendGeneralError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, "The login with " + idp.getName() + " (" + idp.getProtocolType() + ") is not available");
			return;
		}
		// The tracker is set IN_PROGRESS before the AuthnRequest goes out, because takeResponse
		// treats a Response to a tracker in any other status as repeated.
		AuthenticationTracker tracker = trackerRepository.create();
		tracker.setProtocolType(ProtocolType.SAML);
		tracker.setSelectionMethod(selectionMethod);
		tracker.setOriginalUrl(redirectTo);
		tracker.setStatus(SAMLAuthenticationTracker.Status.IN_PROGRESS);
		try {
			// sendAuthnRequest answers the browser and returns the AuthnRequest ID. redirectTo
			// goes into the RelayState only when the IdP allows it, and null is passed otherwise;
			// false leaves ForceAuthn off, which reauthenticate sets from the IdP.
			String requestId = samlWrapper.sendAuthnRequest(req, resp, runningConfiguration, (SamlRunningIdPConfiguration) idp,
					getAcsUrl(), ((SamlRunningIdPConfiguration) idp).isIncludeUrlInRelayState() ? redirectTo : null, false, tracker);
			// Stored so that takeResponse can find this tracker by the Response's InResponseTo.
			tracker.setSamlRequestId(requestId);
			// In read-only mode the ID is also kept in the session, where takeResponse reads it
			// back when no tracker matches InResponseTo.
			if (tracker instanceof ReadOnlyModeAuthenticationTracker) {
				req.getSession(true).setAttribute(READ_ONLY_REQUEST_ID, requestId);
			}
		} catch (SamlAuthenticationException e) {
			fail(tracker, e);
			sendErrorWithTracker(resp, null, e.getMessage(), tracker);
		}
	}

	/** Sends the session's user to the session's IdP to authenticate again, for the tracker of the request. */
	private void reauthenticate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String trackerId = req.getParameter("tracker");
		AuthenticationTracker tracker = trackerId == null ? null : trackerRepository.get(trackerId, false);
		// Only a NEW tracker may start. This method then sets IN_PROGRESS, so a second request
		// with the same tracker id gets 404.
		if (tracker == null || tracker.getStatus() != SAMLAuthenticationTracker.Status.NEW) {
			sendGeneralError(resp, HttpServletResponse.SC_NOT_FOUND, "There is no open additional authentication of this id");
			return;
		}
		HttpSession session = req.getSession(false);
		// The IdP comes from the session, not from the request, so the additional authentication
		// always goes to the IdP that opened the session.
		String idpId = session == null ? null : (String) session.getAttribute("identityProvider");
		CommonRunningIdpConfiguration idp = runningConfiguration.getRunningIdpConfiguration(idpId);
		// The tracker itself is failed, not just the request, so its record shows why.
		if (idp == null || !idp.isEnableAdditionalAuthentication()) {
			tracker.setStatusMessage("The session was not opened by an IdP with additional authentication");
			tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
			sendErrorWithTracker(resp, null, tracker.getStatusMessage(), tracker);
			return;
		}
		tracker.setProtocolType(idp.getProtocolType());
		tracker.setSelectionMethod(ADDITIONAL_AUTHENTICATION);
		tracker.setStatus(SAMLAuthenticationTracker.Status.IN_PROGRESS);
		// Only OIDC and SAML IdPs can authenticate again; a plain OAuth 2 IdP fails in the last
		// branch.
		if (idp instanceof OidcRunningIdpConfiguration) {
			OidcSpecificHelpers.initiateLogin((OidcRunningIdpConfiguration) idp, resp, samlSsoService.getAbsoluteBaseUrl(), tracker, true, null);
		} else if (idp instanceof SamlRunningIdPConfiguration) {
			try {
				// No RelayState URL is sent and ForceAuthn follows the IdP's setting. The stored
				// request ID lets takeResponse find this tracker, whose ADDITIONAL_AUTHENTICATION
				// method routes the Response to takeReauthentication.
				tracker.setSamlRequestId(samlWrapper.sendAuthnRequest(req, resp, runningConfiguration, (SamlRunningIdPConfiguration) idp,
						getAcsUrl(), null, ((SamlRunningIdPConfiguration) idp).isForceAuthenticationForAdditionalAuthentication(), tracker));
			} catch (SamlAuthenticationException e) {
				fail(tracker, e);
				sendErrorWithTracker(resp, null, e.getMessage(), tracker);
			}
		} else {
			tracker.setStatusMessage("OAuth 2 IdPs cannot authenticate a user again");
			tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
			sendErrorWithTracker(resp, null, tracker.getStatusMessage(), tracker);
		}
	}

	/** Checks the IdP's Response to an additional authentication: the session's user, authenticated again. */
	private void takeReauthentication(HttpServletRequest req, HttpServletResponse resp, SamlMessage message,
			SamlRunningIdPConfiguration idp, AuthenticationTracker tracker) throws SamlAuthenticationException, IOException {
		// Unlike processResponse, no login handler is passed, so the check ends with the
		// LoginInformation, which is compared with the session below.
		LoginInformation info = samlWrapper.validateResponse(req, message, runningConfiguration, idp, getAcsUrl(),
				tracker.getSamlRequestId(), responseIdStore, tracker);
		HttpSession session = req.getSession(false);
		Object sessionNameId = session == null ? null : session.getAttribute("samlNameID");
		// The Response must name the session's NameID and come from the session's IdP. A missing
		// session or NameID fails too, and the exception reaches takeResponse's catch.
		if (sessionNameId == null || !Objects.equals(sessionNameId, info.getNameId())
				|| !idp.getIdpId().equals(session.getAttribute("identityProvider"))) {
			throw new SamlAuthenticationException("The user authenticated again is not the session's user", tracker);
		}
		tracker.setStatusMessage("Re-Authentication was successful");
		tracker.setStatus(SAMLAuthenticationTracker.Status.REAUTHENTICATED);
		((AbstractLoginHandler) loginHandler).showAdditionalAuthenticationResult(tracker, req, resp);
	}

	private void takeResponse(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		AuthenticationTracker tracker = null;
		try {
			// The message is read with a dummy tracker because the stored tracker is only known
			// once InResponseTo has been read.
			SamlMessage message = samlWrapper.readMessage(req, AuthenticationTracker.createDummy());
			String requestId = null;
			// An unsolicited Response has no InResponseTo and leaves requestId null; when no
			// tracker matches, the ID comes from the session, which is how read-only mode works.
			if (message.getInResponseTo() != null) {
				tracker = trackerRepository.getBySamlRequestId(message.getInResponseTo());
				HttpSession session = req.getSession(false);
				requestId = tracker != null ? tracker.getSamlRequestId()
						: session == null ? null : (String) session.getAttribute(READ_ONLY_REQUEST_ID);
			}
			// requestId keeps the answered tracker's ID, so the Response is still checked against
			// the request it names, but the outcome goes to a new tracker and the old record is
			// left as it was.
			if (tracker != null && tracker.getStatus() != SAMLAuthenticationTracker.Status.IN_PROGRESS) {
				// the request was answered before: this Response (a replay?) gets a tracker of its own
				tracker = trackerRepository.create();
				tracker.setProtocolType(ProtocolType.SAML);
				tracker.setSelectionMethod("REPEATED_RESPONSE");
			}
			// No tracker matched, or there was no InResponseTo, so the login is recorded as
			// IDP_INITIATED.
			if (tracker == null) {
				tracker = trackerRepository.create();
				tracker.setProtocolType(ProtocolType.SAML);
				tracker.setSelectionMethod("IDP_INITIATED");
			}
			tracker.setSamlStatus(SAMLAuthenticationTracker.SamlStatus.RECEIVED_RESPONSE);
			// The IdP is chosen by the Response's Issuer, not by the tracker.
			CommonRunningIdpConfiguration idp = runningConfiguration.getRunningIdpConfiguration(message.getIssuer());
			if (!(idp instanceof SamlRunningIdPConfiguration)) {
				throw new SamlAuthenticationException("The Response is from " + message.getIssuer() + ", which is no configured SAML IdP", tracker);
			}
			// A Response to a reauthenticate request is checked against the session's user instead
			// of logging anyone in.
			if (ADDITIONAL_AUTHENTICATION.equals(tracker.getSelectionMethod())) {
				takeReauthentication(req, resp, message, (SamlRunningIdPConfiguration) idp, tracker);
				return;
			}
			samlWrapper.processResponse(req, resp, message, runningConfiguration, (SamlRunningIdPConfiguration) idp, getAcsUrl(),
					requestId, responseIdStore, loginHandler, tracker);
		} catch (SamlAuthenticationException e) {
			// tracker is still null when readMessage failed, so a new tracker records that
			// failure.
			AuthenticationTracker failed = tracker != null ? tracker : trackerRepository.create();
			fail(failed, e);
			// The redirect URL set during the login is preferred to the URL asked for at its
			// start; a Service Desk target gets the Service Desk error page instead of the tracker
			// page.
			String redirectUrl = failed.getFullRedirectUrl() != null ? failed.getFullRedirectUrl() : failed.getOriginalUrl();
			if (redirectUrl != null && loginHandler.isServiceDeskLogin(redirectUrl)) {
				sendServiceDeskError(resp, e.getMessage());
			} else {
				sendErrorWithTracker(resp, failed.getUserId(), e.getMessage(), failed);
			}
		}
	}

	private void loginByToken(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String token = req.getParameter(TOKEN_PARAMETER);
		// The token maps to the tracker of the first pass; an unknown token still gets a new
		// tracker, so a failure is recorded somewhere.
		String trackerId = SSOTokenStore.getInstance().getTrackerId(token);
		AuthenticationTracker tracker = trackerId == null ? trackerRepository.create() : trackerRepository.getOrCreateNewTracker(trackerId);
		try {
			// Whether the remember-me cookie is set comes from the running configuration.
			loginHandler.authenticateByToken(req, resp, token, runningConfiguration.isSetRememberMeCookie(), tracker);
		} catch (SamlAuthenticationException e) {
			fail(tracker, e);
			sendErrorWithTracker(resp, tracker.getUserId(), e.getMessage(), tracker);
		}
	}

	/**
	 * Logs the failure through the tracker and stores its message. It sets FAILED only when the
	 * status differs, so a tracker that is already FAILED gets no second setStatus call.
	 */
	private void fail(AuthenticationTracker tracker, Exception e) {
		tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "SSO login failed: {}", e.getMessage());
		tracker.setStatusMessage(e.getMessage());
		if (tracker.getStatus() != SAMLAuthenticationTracker.Status.FAILED) {
			tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
		}
	}

	/**
	 * Linear search that compares each IdP's id as a string; a null or unknown id returns null,
	 * and the first IdP with a matching id wins.
	 */
	@Nullable
	private CommonRunningIdpConfiguration findById(@Nullable String id) {
		for (CommonRunningIdpConfiguration idp : runningConfiguration.getRunningIdPConfigurations()) {
			if (String.valueOf(idp.getId()).equals(id)) {
				return idp;
			}
		}
		return null;
	}

	/**
	 * Example: IdP 2 with redirectTo /browse/X-1 gives the initiate URL plus
	 * ?idp=2&redirectTo=%2Fbrowse%2FX-1; the encoding stops & or ? in the target from breaking the
	 * query.
	 */
	private String ssoUrl(CommonRunningIdpConfiguration idp, @Nullable String redirectTo) {
		return samlSsoService.getRelativeInitiateSSOUrl() + "?idp=" + idp.getId()
				+ (redirectTo == null ? "" : "&redirectTo=" + URLEncoder.encode(redirectTo, StandardCharsets.UTF_8));
	}

	private void sendSelectionPage(HttpServletResponse resp, List<CommonRunningIdpConfiguration> idps, @Nullable String redirectTo)
			throws IOException {
		List<Map<String, Object>> entries = new ArrayList<>();
		for (CommonRunningIdpConfiguration idp : idps) {
			Map<String, Object> entry = new HashMap<>();
			// An IdP without a name is listed by its IdP id.
			entry.put("name", idp.getName() == null ? idp.getIdpId() : idp.getName());
			entry.put("ssoUrl", ssoUrl(idp, redirectTo));
			entries.add(entry);
		}
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("idps", entries);
		sendPage(resp, runningConfiguration.getIdpSelectionPageTemplate(), ctx);
	}

	private void sendEmailPage(HttpServletResponse resp, @Nullable String redirectTo) throws IOException {
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("baseurl", samlSsoService.getRelativeBaseUrl());
		ctx.put("ssourl", samlSsoService.getRelativeInitiateSSOUrl());
		// redirectTo is an empty string, not null, for the templates.
		ctx.put("redirectTo", redirectTo == null ? "" : redirectTo);
		// The script is rendered first from the same context, so it sees baseurl, ssourl and
		// redirectTo; its output then goes into the page context.
		ctx.put("javascript", renderer.renderFragment(runningConfiguration.getIdpByEmailPageJavaScript(), ctx));
		sendPage(resp, runningConfiguration.getIdpByEmailPageTemplate(), ctx);
	}

	private void sendPage(HttpServletResponse resp, String template, Map<String, Object> ctx) throws IOException {
		resp.setContentType("text/html;charset=utf-8");
		// No caching, so each visit renders the page from the current configuration.
		resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
		resp.getWriter().write(renderer.renderFragment(template, ctx));
	}
}
