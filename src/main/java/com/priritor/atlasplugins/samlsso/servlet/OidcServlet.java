/*
 * Redirect endpoint for OpenID Connect logins, filling in the same hooks of
 * AbstractOidcAndOAuthServlet as the OAuth 2 servlet. It accepts OIDC configurations only, runs
 * the code flow through OidcSpecificHelpers, and takes the HTTP method from the configured
 * response mode. A failure to read the claims becomes a failed result rather than an exception.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OAuthFlowResult;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OidcSpecificHelpers;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLoginHandler;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code /plugins/servlet/samlsso/oidc}: the redirect URI of OpenID Connect logins. Takes the authorization code
 * by POST ({@code form_post}) or GET ({@code query}), as the IdP's configured response mode says.
 */
public class OidcServlet extends AbstractOidcAndOAuthServlet {

  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(OidcServlet.class);

  @Inject
  public OidcServlet(AuthenticationTrackerRepository trackerRepository, SamlSsoService samlSsoService,
      @ComponentImport TemplateRenderer renderer, AbstractLoginHandler loginHandler) {
    super(trackerRepository, samlSsoService, renderer, loginHandler);
  }

  @Override
  protected boolean configClassMatchesConfigClassForChildServlet(
      CommonRunningIdpConfiguration runningIdpConfiguration, AuthenticationTracker tracker) {
    // Every OIDC configuration is accepted; anything else is logged on the tracker and refused.
    if (runningIdpConfiguration instanceof OidcRunningIdpConfiguration) {
      return true;
    }
    tracker.add(logger, Level.ERROR, "IdP {} is no OIDC IdP, but its response came to the OIDC servlet",
        runningIdpConfiguration.getIdpId());
    return false;
  }

  @Override
  protected OAuthFlowResult handleSpecificCodeFlow(OAuth2RunningIdpConfiguration config, String code,
      AuthenticationTracker tracker, String absoluteBaseUrl) {
    try {
      // The cast needs an OIDC configuration, which is what
      // configClassMatchesConfigClassForChildServlet admits; the running configuration is passed
      // along with the login's data.
      return OidcSpecificHelpers.handleCodeFlow((OidcRunningIdpConfiguration) config, code, tracker,
          samlSsoService.getRunningConfiguration(), absoluteBaseUrl);
    } catch (JsonProcessingException e) {
      // A JSON error while reading claims becomes a failed result carrying its message, so the
      // caller deals with one result type.
      return new OAuthFlowResult("Could not read the claims: " + e.getMessage());
    }
  }

  @Override
  protected boolean expectsPost(@Nonnull CommonRunningIdpConfiguration config) {
    // A configuration that is not OIDC counts as POST; an OIDC one counts as POST only with
    // response mode form_post, so query or an unset mode gives false.
    return !(config instanceof OidcRunningIdpConfiguration)
        || "form_post".equals(((OidcRunningIdpConfiguration) config).getResponseMode());
  }
}
