/*
 * Redirect endpoint for plain OAuth 2 logins, filling in three hooks of
 * AbstractOidcAndOAuthServlet: which IdP configurations it accepts, how the authorization code is
 * exchanged, and whether the code is expected by POST. The code exchange itself is left to
 * OAuth2SpecificHelpers; this class only picks the IdP type and the HTTP method.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.OAuth2SpecificHelpers;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OAuthFlowResult;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLoginHandler;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code /plugins/servlet/samlsso/oauth2}: the redirect URI of OAuth 2 logins (no OIDC). Takes the authorization
 * code by GET, or by POST when the IdP is asked for {@code response_mode=form_post} among the additional
 * authorization request parameters.
 */
public class OAuth2Servlet extends AbstractOidcAndOAuthServlet {

  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(OAuth2Servlet.class);

  @Inject
  public OAuth2Servlet(AuthenticationTrackerRepository trackerRepository, SamlSsoService samlSsoService,
      @ComponentImport TemplateRenderer renderer, AbstractLoginHandler loginHandler) {
    super(trackerRepository, samlSsoService, renderer, loginHandler);
  }

  @Override
  protected boolean configClassMatchesConfigClassForChildServlet(
      CommonRunningIdpConfiguration runningIdpConfiguration, AuthenticationTracker tracker) {
    // Both tests are needed: an OIDC configuration is turned away here, so only plain OAuth 2 IdPs
    // pass.
    if (runningIdpConfiguration instanceof OAuth2RunningIdpConfiguration
        && !(runningIdpConfiguration instanceof OidcRunningIdpConfiguration)) {
      return true;
    }
    // A mismatch is recorded on the login's tracker as an error and answered with false.
    tracker.add(logger, Level.ERROR, "IdP {} is no OAuth 2 IdP, but its response came to the OAuth 2 servlet",
        runningIdpConfiguration.getIdpId());
    return false;
  }

  @Override
  protected OAuthFlowResult handleSpecificCodeFlow(OAuth2RunningIdpConfiguration config, String code,
      AuthenticationTracker tracker, String absoluteBaseUrl) {
    // Hands the code, configuration, tracker and base URL to the helper and returns its result
    // unchanged.
    return OAuth2SpecificHelpers.handleCodeFlow(config, code, tracker, absoluteBaseUrl);
  }

  @Override
  protected boolean expectsPost(@Nonnull CommonRunningIdpConfiguration config) {
    // True only if the additional authorization request parameters hold response_mode=form_post,
    // compared case-sensitively; response_mode=query, no such parameter, or a configuration that
    // is not OAuth 2 all give false.
    return config instanceof OAuth2RunningIdpConfiguration
        && ((OAuth2RunningIdpConfiguration) config).getAdditionalAuthRequestParameters().stream()
            .anyMatch(kv -> "response_mode".equals(kv.getKey()) && "form_post".equals(kv.getValue()));
  }
}
