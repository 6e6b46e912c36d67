package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.ExtractedTrackerIdResult;
import com.priritor.atlasplugins.samlsso.oidcandoauth.OidcAndOAuthCommonHelpers;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OAuthFlow;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OAuthFlowResult;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.LoginInformationImpl;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.StringUtil;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the general logic for a common superclass for OIDC and OAuth.
 */
public abstract class AbstractOidcAndOAuthServlet extends BasicServlet {
  private final AbstractLoginHandler loginHandler;
  private final Logger logger = LoggerFactory.getLogger(AbstractOidcAndOAuthServlet.class);

  protected final AuthenticationTrackerRepository trackerRepository;

  @Inject
  protected AbstractOidcAndOAuthServlet(
      AuthenticationTrackerRepository trackerRepository,
      SamlSsoService samlSsoService,
      TemplateRenderer renderer,
      AbstractLoginHandler loginHandler) {
    super(samlSsoService, renderer);
    this.loginHandler = loginHandler;
    this.trackerRepository = trackerRepository;
  }

  /**
   * We must override this but OIDC and OAuth currently do not need this.
   *
   * @param req the request
   * @param resp the response
   */
  public void processRequest(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp) {
    // do nothing
  }

  /** The IdP's answer by GET (response mode {@code query}). */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // This override and doPost replace BasicServlet's routing to processRequest, which is a no-op
    // in this class. Without them, answers from the IdP would not be handled.
    takeAnswer(req, resp, false);
  }

  /** The IdP's answer by POST (response mode {@code form_post}). */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    takeAnswer(req, resp, true);
  }

  /**
   * Resolves the tracker and IdP configuration from "state" only to check the HTTP method against
   * the IdP's response mode. If either cannot be found, the check is skipped and
   * handleCommonRequest reports that failure itself.
   */
  private void takeAnswer(HttpServletRequest req, HttpServletResponse resp, boolean post) throws IOException {
    AuthenticationTracker tracker = extractTrackerFromRequest(req)
        .map(result -> trackerRepository.get(result.getTrackerId(), false)).orElse(null);
    // No tracker means no configuration, so the method check below is skipped.
    CommonRunningIdpConfiguration config = tracker == null ? null
        : samlSsoService.getRunningConfiguration().getRunningIdpConfiguration(tracker.getClientId());
    // config is only non-null when tracker is, so tracker can be written to here. A method that
    // does not match the response mode ends the request with tracker status ERROR.
    if (config != null && expectsPost(config) != post) {
      tracker.add(logger, Level.ERROR, "The IdP answered by {}, which its response mode does not allow",
          post ? "POST" : "GET");
      tracker.setStatus(Status.ERROR);
      sendError(resp, null, "This servlet does not accept " + (post ? "POST" : "GET") + " requests here", null);
      return;
    }
    handleCommonRequest(req, resp);
  }

  /**
   * @param config the IdP's configuration
   * @return true if the IdP is to send its answer by POST ({@code form_post}), false if by GET
   */
  protected abstract boolean expectsPost(@Nonnull CommonRunningIdpConfiguration config);

  protected void handleLogin(
      HttpServletRequest req,
      HttpServletResponse resp,
      AuthenticationTracker tracker,
      OAuth2RunningIdpConfiguration oauthRunningIdpConfiguration,
      StructuredData userClaims) {
    // Creates a session if none exists. The attributes set below are read later by
    // handleReauthentication.
    HttpSession session = req.getSession(true);

    String subClaim = OidcAndOAuthCommonHelpers.getSubClaimOrNull(userClaims);

    LoginInformation loginInformation =
        new LoginInformationImpl(
            subClaim, userClaims, oauthRunningIdpConfiguration.getClientId(), tracker.getOriginalUrl(), null);
    tracker.setLoginInformation(loginInformation);

    // "samlNameID" holds the sub claim. A later reauthentication compares its own sub claim
    // against this value.
    session.setAttribute("samlSessionIndex", loginInformation.getSessionIndex());
    session.setAttribute("identityProvider", oauthRunningIdpConfiguration.getIdpId());
    session.setAttribute("samlNameID", subClaim);

    // A failed login does not propagate. The tracker is set to ERROR and the user gets the general
    // error page.
    try {
      // now handle the login exactly like in the SAML case
      loginHandler.login(
          req,
          resp,
          loginInformation,
          tracker,
          loginInformation.getSessionIndex(),
          loginInformation.getNameId(),
              oauthRunningIdpConfiguration.getId().toString());
    } catch (SamlAuthenticationException | IOException e) {
      tracker.setStatus(Status.ERROR);
      tracker.add(logger, Level.ERROR, "Could not login user because: {}", e.getMessage());
      showGeneralErrorToUser(resp, tracker);
    }
  }

  /**
   * An IOException while writing the error page is only logged, because no other way of reporting
   * to the user is left.
   */
  private void showGeneralErrorToUser(HttpServletResponse resp, AuthenticationTracker tracker) {
    // if something goes wrong we just return that the login failed
    try {
      sendErrorWithTracker(
          resp,
          null,
          "Cannot process with login, please ask your administrator to check with the given authentication tracker id (from above) and/or see the logs",
          tracker);
    } catch (IOException ex) {
      logger.error("Something went wrong when trying to send an error message to the user", ex);
    }
  }

  /**
   * Answers a reauthentication request. It succeeds only if the IdP returns the same sub as the
   * one stored in the session at login. Every rejection sets status FAILED rather than ERROR.
   */
  protected void handleReauthentication(
      HttpServletRequest req,
      HttpServletResponse resp,
      AuthenticationTracker tracker,
      OAuth2RunningIdpConfiguration oauthRunningIdpConfiguration,
      StructuredData userClaims) {
    LoginInformation loginInformation =
        new LoginInformationImpl(
            OidcAndOAuthCommonHelpers.getSubClaimOrNull(userClaims),
            userClaims,
            oauthRunningIdpConfiguration.getClientId(), tracker.getOriginalUrl(), null);
    tracker.setLoginInformation(loginInformation);

    tracker.add(
        logger, Level.INFO, "This is the response for an additional authentication request");

    // Does not create a session. Without an existing session there is no logged-in sub to compare
    // against.
    HttpSession session = req.getSession(false);
    // check if we have a session
    if (session == null) {
      tracker.add(logger, Level.ERROR, "No session present");
      tracker.setStatusMessage("No session present");
      tracker.setStatus(Status.FAILED);
      showGeneralErrorToUser(resp, tracker);
      return;
    }
    // get user from session - we need this as we compare it with the subClaim below
    String loggedInSubValue = (String) session.getAttribute("samlNameID");
    if (loggedInSubValue == null || loggedInSubValue.isEmpty()) {
      tracker.add(logger, Level.ERROR, "Attribute {} is not present in session", "samlNameID");
      tracker.setStatusMessage("Attribute samlNameID is not present in session");
      tracker.setStatus(Status.FAILED);
      showGeneralErrorToUser(resp, tracker);
      return;
    }

    // now check the sub value
    String currentSubValue = loginInformation.getNameId();

    // A null or empty sub from the IdP is rejected in the same way as a different sub.
    if (currentSubValue == null
        || currentSubValue.isEmpty()
        || !Objects.equals(loggedInSubValue, currentSubValue)) {
      tracker.add(
          logger,
          Level.WARNING,
          "Sub value {} from ID token does not match the sub value {} in the session",
          currentSubValue,
          loggedInSubValue);
      tracker.setStatusMessage(
          "Sub value "
              + currentSubValue
              + " from ID Token does not match the Sub value "
              + loggedInSubValue
              + " in the session");
      tracker.setStatus(Status.FAILED);
      showGeneralErrorToUser(resp, tracker);
      return;
    }

    // The status is set before the result page is shown. If showing it throws, the status is
    // overwritten with ERROR.
    tracker.setStatusMessage("Re-Authentication was successful");
    tracker.setStatus(Status.REAUTHENTICATED);

    try {
      loginHandler.showAdditionalAuthenticationResult(tracker, req, resp);
    } catch (IOException e) {
      tracker.setStatus(Status.ERROR);
      tracker.add(logger,Level.ERROR, "Could not perform Re-Authentication because: {}",  e.getMessage());
      showGeneralErrorToUser(resp, tracker);
    }
  }

  /**
   * "state" is either "trackerId" or "trackerId:REAUTHENTICATE". For example, "t1:REAUTHENTICATE"
   * yields ("t1", reauth) and "t1" yields ("t1"). Missing or blank state, or two parts whose
   * second is not REAUTHENTICATE, yield empty.
   */
  @Nonnull
  protected Optional<ExtractedTrackerIdResult> extractTrackerFromRequest(HttpServletRequest req) {

    String trackerIdAndMaybeReauthFlag = req.getParameter("state");

    if (trackerIdAndMaybeReauthFlag == null || trackerIdAndMaybeReauthFlag.trim().isEmpty()) {
      logger.error("Cannot process with login since there is no state");
      return Optional.empty();
    }
    // String.split drops trailing empty parts. So "t1:" gives one part and is taken whole as the
    // tracker ID, and "a:b:c" gives three parts and is taken whole too.
    String[] splitted = trackerIdAndMaybeReauthFlag.split(":");
    if (splitted.length == 2) {
      String trackerId = splitted[0];
      String reauth = splitted[1];
      if (trackerId != null
          && !trackerId.isEmpty()
          && reauth != null
          && reauth.trim().equals("REAUTHENTICATE")) {
        return Optional.of(new ExtractedTrackerIdResult(trackerId.trim(), true));
      } else {
        // state comes from the request and is sanitized before logging.
        logger.error(
            "Something is wrong for reauth with the paramenters: trackerId='{}' and reauth='{}'",
            StringUtil.sanitize(trackerIdAndMaybeReauthFlag),
            StringUtil.sanitize(reauth));
        return Optional.empty();
      }
    } else {
      return Optional.of(new ExtractedTrackerIdResult(trackerIdAndMaybeReauthFlag.trim()));
    }
  }

  @Nonnull
  protected Optional<String> extractCodeFromRequest(
      HttpServletRequest req, AuthenticationTracker tracker) {
    // A missing or blank code is logged on the tracker. The caller sets the status and answers.
    String code = req.getParameter("code");
    if (code == null || code.trim().isEmpty()) {
      tracker.add(logger, Level.ERROR, "Could not find a code token in response, cannot continue");
      return Optional.empty();
    }
    code = code.trim();
    tracker.add(logger, Level.DEBUG, "Extracted code from request successfully");

    // Only the length of the code is logged.
    if (logger.isDebugEnabled()) {
      // the code itself is a credential and is not written to the log
      logger.debug("Got a code of length {} from the request", code.length());
    }
    return Optional.of(code);
  }

  /**
   * Returns null, with tracker status ERROR, if the tracker has no client ID or no running IdP
   * configuration matches it. The caller sends the response.
   */
  @Nullable
  protected CommonRunningIdpConfiguration findRunningConfig(
      @Nonnull AuthenticationTracker tracker) {
    String clientId = tracker.getClientId();
    if (clientId == null) {
      tracker.setStatus(Status.ERROR);
      tracker.add(logger, Level.ERROR, "Retrieved clientId from tracker is null, cannot continue");
      return null;
    }
    CommonRunningIdpConfiguration idpConfig =
        samlSsoService.getRunningConfiguration().getRunningIdpConfiguration(clientId);
    if (idpConfig == null) {
      tracker.add(logger, Level.ERROR, "Did not found a config. Cannot continue");
      tracker.setStatus(Status.ERROR);
      return null;
    }

    return idpConfig;
  }

  /** Extract the userclaims. returns null if something goes wrong. */
  @Nullable
  protected StructuredData getUserClaimsFromOAuthFlowResult(
      AuthenticationTracker tracker, OAuthFlowResult result) {
    // check success of calls
    if (!result.isSuccess()) {
      tracker.setStatus(Status.ERROR);
      tracker.add(logger, Level.ERROR, "Error during OAuthFlow: {}", result.getErrorMessage());
      return null;
    }

    StructuredData userClaims = result.getUserClaims();
    // A successful flow that yields no claims is still treated as an error, with status ERROR.
    if (userClaims.isEmpty()) {
      // without any claims the user cannot be logged in
      tracker.add(
          logger,
          Level.ERROR,
          "No claims in id_token or user endpoint. Cannot continue with log in.");
      tracker.setStatus(Status.ERROR);
      return null;
    }
    return userClaims;
  }

  /**
   * @param runningIdpConfiguration in currently running configuration.
   * @param tracker the authentication tracker.
   * @return true if the configuration is of the type expected in the calling servlet.
   */
  protected abstract boolean configClassMatchesConfigClassForChildServlet(
      CommonRunningIdpConfiguration runningIdpConfiguration, AuthenticationTracker tracker);

  /**
   * Extracted since the flow for the authentication code is different between OAuth and OIDC
   * specification.
   *
   * @param oauthRunningIdpConfiguration the configuration
   * @param code the code to be evaluated against the wanted flow
   * @param tracker the tracker
   * @param absoluteBaseUrl the absolute base url of this application
   * @return the result of the flow
   */
  protected abstract OAuthFlowResult handleSpecificCodeFlow(
      OAuth2RunningIdpConfiguration oauthRunningIdpConfiguration,
      String code,
      AuthenticationTracker tracker,
      String absoluteBaseUrl);

  /**
   * The steps must run in this order. Until a tracker is found, errors are sent without one. After
   * that, every error page carries the tracker so its ID can be shown to the user.
   */
  protected void handleCommonRequest(HttpServletRequest req, HttpServletResponse resp)
      throws IOException {
    // this is the start of requests coming in, they could be either reauthentication,
    // authenticationrequests or errors

    // 1. check if there is a state in the request
    Optional<ExtractedTrackerIdResult> trackerIdAndReauthResultOptional =
        extractTrackerFromRequest(req);
    // Otherwise send a general error
    if (!trackerIdAndReauthResultOptional.isPresent()) {
      sendError(
          resp,
          null,
          "Cannot process with login, please ask your administrator to check the logs",
          null);
      return;
    }

    ExtractedTrackerIdResult extractedTrackerIdResult = trackerIdAndReauthResultOptional.get();
    String trackerId = extractedTrackerIdResult.getTrackerId();

    // 2. check in tracker repository if we find a tracker

    AuthenticationTracker tracker = trackerRepository.get(trackerId,false);
    if (tracker == null) {
      logger.error("Could not find tracker in tracker repository, trackerId={}", trackerId);
      // tracker is null, there is nothing we can do here,
      sendError(
          resp,
          null,
          "Cannot process with login, please ask your administrator to check the logs",
          null);
      return;
    }

    CommonRunningIdpConfiguration idpConfig = findRunningConfig(tracker);
    if (idpConfig == null) {
      sendErrorWithTracker(
          resp,
          null,
          "Cannot process with login, please ask your administrator to check with the given authentication tracker id (from above) and/or see the logs",
          tracker);
      return;
    }

    // This check must pass before the cast below. The subclass decides which configuration type is
    // accepted.
    if (!configClassMatchesConfigClassForChildServlet(
        idpConfig, tracker)) {
      sendErrorWithTracker(
          resp,
          null,
          "Cannot process with login, please ask your administrator to check with the given authentication tracker id (from above) and/or see the logs",
          tracker);
      return;
    }

    OAuth2RunningIdpConfiguration oauthRunningIdpConfiguration =
        (OAuth2RunningIdpConfiguration) idpConfig;

    // Only the authorization code flow can log a user in. Any other configured flow ends here with
    // status ERROR.
    if (oauthRunningIdpConfiguration.getOauthFlow() != OAuthFlow.AUTHN_CODE) {
      // to log in we need the authn code flow
      tracker.add(
          logger,
          Level.ERROR,
          "Unsupported OAuth Flow: {}",
          oauthRunningIdpConfiguration.getOauthFlow());
      tracker.setStatus(Status.ERROR);
      sendErrorWithTracker(
          resp,
          null,
          "Cannot process with login, please ask your administrator to check with the given authentication tracker id (from above) and/or see the logs",
          tracker);
      return;
    }

    // 3. Check for a code inside the response
    Optional<String> codeOptional = extractCodeFromRequest(req, tracker);
    if (!codeOptional.isPresent()) {
      tracker.setStatus(Status.ERROR);
      sendErrorWithTracker(
          resp,
          null,
          "Cannot process with login, please ask your administrator to check with the given authentication tracker id (from above) and/or see the logs",
          tracker);
      return;
    }
    String code = codeOptional.get();

    // 4. Start the flow. This can be either the one for OIDC or for OAuth.
    OAuthFlowResult result =
        handleSpecificCodeFlow(
            oauthRunningIdpConfiguration, code, tracker, samlSsoService.getAbsoluteBaseUrl());

    // 5. Check the result
    StructuredData userClaims = getUserClaimsFromOAuthFlowResult(tracker, result);
    if (userClaims == null) {
      // something went wrong extracting the claims
      sendErrorWithTracker(
          resp,
          null,
          "Cannot process with login, please ask your administrator to check with the given authentication tracker id (from above) and/or see the logs",
          tracker);
      return;
    }

    // 6. Either handle reauthentication
    if (extractedTrackerIdResult.isReauthentication()) {
      // in this case we only have to check if the same "sub" was returned as already logged in
      tracker.add(logger, Level.DEBUG, "Handling response for reauthentication");
      handleReauthentication(req, resp, tracker, oauthRunningIdpConfiguration, userClaims);
    } else {
      // 7. Or handle the login case
      handleLogin(req, resp, tracker, oauthRunningIdpConfiguration, userClaims);
    }
  }
}
