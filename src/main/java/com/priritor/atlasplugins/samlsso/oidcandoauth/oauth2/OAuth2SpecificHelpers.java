/*
 * Runs the plain OAuth 2 login in two steps. initiateLogin sends the browser to the identity
 * provider's authorization endpoint, passing the tracker id as state. handleCodeFlow later trades
 * the returned code for an access token and uses that token to fetch user claims. Both steps
 * derive the redirect URI from getFullPathToOAuth2Servlet, so the value sent with the redirect and
 * the value sent with the code exchange are identical. The AuthenticationTracker is the shared
 * state between the steps, and a failed code flow comes back as an OAuthFlowResult holding a
 * message instead of an exception.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2;

import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.OidcAndOAuthCommonHelpers;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OAuthFlowResult;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.commons.data.StructuredData;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletResponse;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuth2SpecificHelpers
{
    private static final Logger logger = LoggerFactory.getLogger(OAuth2SpecificHelpers.class);

    private static final String PATH_TO_OAUTH2_SERVLET = "/plugins/servlet/samlsso/oauth2";

    protected OAuth2SpecificHelpers() {}

    public static void initiateLogin(@Nonnull OAuth2RunningIdpConfiguration oauthConfig, @Nonnull HttpServletResponse resp, @Nonnull String baseUrl, @Nonnull AuthenticationTracker tracker) throws IOException
    {
        // OkHttp's HttpUrl.parse returns null for anything that is not a well-formed http or https
        // URL, so a bad endpoint fails here, before anything is written to the response.
        HttpUrl url = HttpUrl.parse(oauthConfig.getAuthEndpoint());
        if(url == null)
        {
            throw new IllegalArgumentException("url is not an url");
        }

        // The state parameter carries the tracker id so the callback can be matched to this
        // attempt, and redirect_uri must equal the one handleCodeFlow later sends.
        HttpUrl.Builder urlBuilder = url.newBuilder()
            .addQueryParameter("response_type", oauthConfig.getOauthFlow().getFlowName())
            .addQueryParameter("scope", oauthConfig.getScopesAsString())
            .addQueryParameter("client_id", oauthConfig.getClientId())
            .addQueryParameter("state", tracker.getTrackerId())
            .addQueryParameter("redirect_uri", getFullPathToOAuth2Servlet(baseUrl));

        // addQueryParameter appends rather than replaces, so a configured key that repeats a
        // standard one such as scope is sent twice.
        oauthConfig.getAdditionalAuthRequestParameters().forEach(keyValue -> urlBuilder.addQueryParameter(keyValue.getKey(), keyValue.getValue()));

        if(oauthConfig.usePkce()) OidcAndOAuthCommonHelpers.addPkceToRequest(urlBuilder, oauthConfig, tracker);
        url = urlBuilder.build();

        // The client id and the IN_PROGRESS status are recorded only once the URL has been built
        // without error.
        tracker.setClientId(oauthConfig.getClientId());
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Redirecting user to {}", url);
        tracker.setStatus(SAMLAuthenticationTracker.Status.IN_PROGRESS);
        // Headers must be added before sendRedirect, because sendRedirect commits the response and
        // later headers would be dropped.
        oauthConfig.getAuthEndpointRequestHeaders().forEach(keyValue -> resp.addHeader(keyValue.getKey(), keyValue.getValue()));
        resp.sendRedirect(url.toString());
    }

    @Nonnull
    public static String getFullPathToOAuth2Servlet(@Nonnull String baseUrl)
    {
        return baseUrl + PATH_TO_OAUTH2_SERVLET;
    }

    public static OAuthFlowResult handleCodeFlow(OAuth2RunningIdpConfiguration config, String code, AuthenticationTracker tracker, String baseUrl)
    {
        // An empty result means the exchange produced nothing usable, and the flow stops before
        // the tracker's SAML status is touched.
        StructuredData accessTokenData = OidcAndOAuthCommonHelpers.exchangeCodeWithIdp(config, code, tracker, baseUrl, getFullPathToOAuth2Servlet(baseUrl));

        if(accessTokenData.isEmpty())
        {
            return new OAuthFlowResult("No access token present");
        }
        // The status is set as soon as any token response arrives, even if the access token then
        // turns out to be missing.
        tracker.setSamlStatus(SAMLAuthenticationTracker.SamlStatus.RECEIVED_RESPONSE);

        // The cast assumes the value is a String; any other JSON type would throw
        // ClassCastException.
        String accessToken = (String) accessTokenData.asStringMap().get("access_token");

        // Null, empty and whitespace-only tokens are all treated as absent.
        if(accessToken == null || accessToken.trim().isEmpty()) return new OAuthFlowResult("No access token present");

        accessToken = accessToken.trim();

        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Extracted access token successfully");

        if(logger.isDebugEnabled()) logger.debug("Got an access token");

        // OAuth 2 provides no ID token here, so the user info endpoints are the only source of
        // claims.
        StructuredData claimsFromUserEndpoint = OidcAndOAuthCommonHelpers.getInformationFromUserInfoEndpoints(accessToken, config, tracker);

        if(claimsFromUserEndpoint.isEmpty())
        {
            return new OAuthFlowResult("Could not get claims form user info endpoint");
        }
        return new OAuthFlowResult(claimsFromUserEndpoint);
    }


}
