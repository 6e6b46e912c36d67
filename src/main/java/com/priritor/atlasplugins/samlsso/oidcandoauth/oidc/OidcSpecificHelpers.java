/*
 * Runs the OpenID Connect login in two steps. initiateLogin redirects the browser to the
 * authorization endpoint with an optional nonce, login hint, PKCE and reauthentication markers,
 * and records the nonce and client id on the tracker. handleCodeFlow trades the returned code for
 * tokens and verifies the ID token through IdTokenHelper against that stored nonce. It then
 * optionally merges in claims from the user info endpoints. Both steps build the redirect URI
 * through getFullPathToOidcServlet, so it is identical in the redirect and in the code exchange.
 * Any failure in the code flow comes back as an OAuthFlowResult holding a message.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.OidcAndOAuthCommonHelpers;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.StringUtil;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OidcSpecificHelpers
{
    private static final Logger logger = LoggerFactory.getLogger(OidcSpecificHelpers.class);

    private static final String PATH_TO_OIDC_SERVLET = "/plugins/servlet/samlsso/oidc";

    /**
     * Separates the tracker id from the reauthentication marker in the state value.
     */
    public static final String REAUTH_SEPARATOR = ":";

    private OidcSpecificHelpers() {}

    public static void initiateLogin(@Nonnull OidcRunningIdpConfiguration oidcConfig, @Nonnull HttpServletResponse resp, @Nonnull String baseUrl, @Nonnull AuthenticationTracker tracker) throws IOException
    {
        // Normal login without a login hint.
        initiateLogin(oidcConfig, resp, baseUrl, tracker, false, null);
    }

    public static void initiateLogin(@Nonnull OidcRunningIdpConfiguration oidcConfig, @Nonnull HttpServletResponse resp,
                                     @Nonnull String baseUrl, @Nonnull AuthenticationTracker tracker, @Nullable String loginHintValue) throws IOException
    {
        // Normal login with an optional login hint.
        initiateLogin(oidcConfig, resp, baseUrl, tracker, false, loginHintValue);
    }

    public static void initiateLogin(@Nonnull OidcRunningIdpConfiguration oidcConfig,
                                     @Nonnull HttpServletResponse resp,
                                     @Nonnull String baseUrl,
                                     @Nonnull AuthenticationTracker tracker,
                                     boolean reauthenticate,
                                     @Nullable String loginHintValue) throws IOException
    {
        // OkHttp returns null for a string that is not a valid http or https URL.
        HttpUrl url = HttpUrl.parse(oidcConfig.getAuthEndpoint());
        if(url == null)
        {
            throw new IllegalArgumentException("url is not an url");
        }

        // A nonce is always created, but it is sent and stored only when nonce checking is
        // enabled.
        String nonce = Nonce.create();

        // The redirect_uri must match the one sent in handleCodeFlow's code exchange.
        HttpUrl.Builder urlBuilder = url.newBuilder()
            .addQueryParameter("response_type", oidcConfig.getOauthFlow().getFlowName())
            .addQueryParameter("scope", oidcConfig.getScopesAsString())
            .addQueryParameter("client_id", oidcConfig.getClientId())
            .addQueryParameter("redirect_uri", getFullPathToOidcServlet(baseUrl))
            .addQueryParameter("response_mode", oidcConfig.getResponseMode());

        if(oidcConfig.sendAndVerifyNonce())
        {
            urlBuilder.addQueryParameter("nonce", nonce);
        }

        if(oidcConfig.shouldSendLoginHint())
        {
            // A missing hint is only logged as an error; the login continues without it.
            if(!StringUtil.isNullOrEmpty(loginHintValue))
            {
                urlBuilder.addQueryParameter(oidcConfig.getLoginHintParameterName(), loginHintValue);
            }
            else
            {
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Should sent email as login_hint parameter, but login hint is null or empty");
            }
        }

        // Extra parameters are appended, so a key repeating a standard one is sent twice.
        oidcConfig.getAdditionalAuthRequestParameters().forEach(keyValue -> urlBuilder.addQueryParameter(keyValue.getKey(), keyValue.getValue()));
        if(oidcConfig.usePkce()) OidcAndOAuthCommonHelpers.addPkceToRequest(urlBuilder, oidcConfig, tracker);

        // max_age=0 and prompt=login ask the provider for a fresh sign-in. For tracker id "abc",
        // state becomes "abc:REAUTHENTICATE" instead of "abc".
        if(reauthenticate)
        {
            urlBuilder.addQueryParameter("max_age", "0");
            urlBuilder.addQueryParameter("prompt", "login");
            // mark the state so the callback knows this is a reauthentication
            urlBuilder.addQueryParameter("state", tracker.getTrackerId() + REAUTH_SEPARATOR + "REAUTHENTICATE");
        }
        else
        {
            urlBuilder.addQueryParameter("state", tracker.getTrackerId());
        }

        url = urlBuilder.build();

        // The nonce is stored only after the URL has been built; IdTokenHelper later checks the
        // token's nonce claim against this value.
        if(oidcConfig.sendAndVerifyNonce())
        {
            tracker.setNonce(nonce);
        }

        tracker.setClientId(oidcConfig.getClientId());

        if(reauthenticate)
        {
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Redirecting user to for reauthentication {}", url);
        }
        else
        {
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Redirecting user to for authentication {}", url);

        }
        tracker.setStatus(SAMLAuthenticationTracker.Status.IN_PROGRESS);
        // Headers must be added before sendRedirect commits the response.
        oidcConfig.getAuthEndpointRequestHeaders().forEach(keyValue -> resp.addHeader(keyValue.getKey(), keyValue.getValue()));
        resp.sendRedirect(url.toString());
    }

    @Nonnull
    public static String getFullPathToOidcServlet(@Nonnull String baseUrl)
    {
        return baseUrl + PATH_TO_OIDC_SERVLET;
    }

    @Nonnull
    public static OAuthFlowResult handleCodeFlow(
            @Nonnull OidcRunningIdpConfiguration config,
            @Nonnull String code,
            @Nonnull AuthenticationTracker tracker,
            @Nonnull RunningConfiguration runningConfiguration,
            @Nonnull String baseUrl) throws JsonProcessingException {
        // The same servlet path must be used here as in the redirect, or the provider may reject
        // the exchange.
        StructuredData idAndAccessToken = OidcAndOAuthCommonHelpers.exchangeCodeWithIdp(config, code, tracker, baseUrl, getFullPathToOidcServlet(baseUrl));
        if(idAndAccessToken.isEmpty())
        {
            return new OAuthFlowResult("No id and access token present");
        }
        tracker.setSamlStatus(SAMLAuthenticationTracker.SamlStatus.RECEIVED_RESPONSE);

        // The cast assumes a String value; null, empty and whitespace-only tokens all fail the
        // flow.
        String idToken = (String) idAndAccessToken.asStringMap().get("id_token");
        if(idToken == null || idToken.trim().isEmpty()) return new OAuthFlowResult("No id token present");

        idToken = idToken.trim();
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Extracted id token successfully");
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Extracted access token successfully");

        if(logger.isDebugEnabled()) logger.debug("Got an id_token");

        // The token is stored on the tracker only after decoding and verification succeed.
        DecodedJWT decodedToken = IdTokenHelper.decodeAndVerifyIdToken(idToken, config, tracker, runningConfiguration);
        if(decodedToken == null)
        {
            return new OAuthFlowResult("Could not decode and verify the ID token. Please refer to the logs.");
        }
        tracker.setIdToken(idToken);

        // The decoded token is not null at this point, so the result is the parsed payload.
        StructuredData claims = IdTokenHelper.extractClaimsFromIdToken(decodedToken);
        if(logger.isDebugEnabled()) logger.debug("Got the following id token claims: \n{}", Utils.asJson(claims));

        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Got id token claims");

        // When user info is enabled, a missing access token fails the whole flow even though the
        // ID token was valid.
        if(config.isFetchUserInfo())
        {
            String accessToken = (String) idAndAccessToken.asStringMap().get("access_token");
            if(accessToken == null || accessToken.trim().isEmpty())
                return new OAuthFlowResult("No access token present, but UserInfo endpoints should be used");
            accessToken = accessToken.trim();

            if(logger.isDebugEnabled()) logger.debug("Got an access_token");

            StructuredData additionalUserInfos = OidcAndOAuthCommonHelpers.getInformationFromUserInfoEndpoints(accessToken, config, tracker);
            // If the endpoints return nothing, the ID token claims alone are returned.
            if(!additionalUserInfos.isEmpty())
            {
                tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Got the following from user endpoint token claims: \n{}", Utils.asJson(additionalUserInfos.asStringMap()));
                // mergeInto combines the endpoint data with the ID token claims, and its result
                // replaces claims.
                claims = additionalUserInfos.mergeInto(claims);
            }
        }

        return new OAuthFlowResult(claims);
    }
}
