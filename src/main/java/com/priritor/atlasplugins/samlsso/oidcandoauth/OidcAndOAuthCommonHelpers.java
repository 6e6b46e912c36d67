/*
 * Static helpers shared by the OIDC and OAuth2 login flows. addPkceToRequest stores a fresh code
 * verifier in the AuthenticationTracker while the authorization URL is being built.
 * exchangeCodeWithIdp later posts the returned code, plus that stored verifier, to the token
 * endpoint, and getInformationFromUserInfoEndpoints uses an access token to gather user data from
 * the configured endpoints. All methods share one static HTTPWrapper and one SHA-256
 * MessageDigest. Network and parse failures are written to the tracker and produce empty
 * StructuredData instead of exceptions. The remaining methods validate IdP configuration and pull
 * the "sub" claim.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth;

import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.CodeVerifier;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.PkceType;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OAuthFlow;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.HTTPWrapper;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.Elvis;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.UrlUtil;
import de.priritor.commons.validate.api.ValidationResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OidcAndOAuthCommonHelpers
{
    /**
     * A single HTTP client is shared by every request made from these helpers.
     */
    private static final HTTPWrapper httpWrapper = new HTTPWrapper();
    private static final Logger logger = LoggerFactory.getLogger(OidcAndOAuthCommonHelpers.class);

    /**
     * User-facing error texts: one for when no tracker id is available, one that points the user
     * to a shown tracker id.
     */
    public static final String GENERAL_ERROR_WITHOUT_TRACKER = "Cannot process with login, please ask your administrator to check the logs";
    public static final String GENERAL_ERROR_WITH_TRACKER = "Cannot process with login, please ask your administrator to check with the given authentication tracker id (from above) and/or see the logs";

    /**
     * Stays null when the runtime offers no SHA-256 implementation.
     * generateSHA256PkceCodeChallenge checks for that case.
     */
    private static MessageDigest messageDigest;

    static
    {
        try
        {
            messageDigest = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            messageDigest = null;
        }
    }

    /**
     * Prevents instantiation, since every member is static.
     */
    private OidcAndOAuthCommonHelpers()
    {
    }

    /**
     * A null token returns empty data without any request. The headers are built once for all
     * endpoints: configured headers go in first, then Authorization and Accept overwrite any
     * same-named configured entries. For example, scheme "Bearer" with token "abc" sends "Bearer
     * abc".
     */
    @Nonnull
    public static StructuredData getInformationFromUserInfoEndpoints(@Nullable String accessToken, @Nonnull OAuth2RunningIdpConfiguration config, @Nonnull AuthenticationTracker tracker)
    {
        if(accessToken == null)
        {
            logger.error("Access Token is null");
            return StructuredData.create();
        }

        StructuredData result = StructuredData.create();

        Map<String, String> headers = new HashMap<>();
        config.getUserInfoEndpointRequestHeaders().forEach(kv -> headers.put(kv.getKey(), kv.getValue()));
        headers.put("Authorization", config.getAuthScheme() + " " + accessToken);
        headers.put("Accept","application/json");

        // Endpoints are queried in configuration order. An unparsable URL, an empty success body
        // or a failed request skips only that endpoint, so the result holds whatever the other
        // endpoints returned.
        for (String endpoint : config.getUserInfoEndpoints())
        {
            tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Request to {}", endpoint);
            HttpUrl endpointUrl = HttpUrl.parse(endpoint);
            if(endpointUrl == null)
            {
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not parse endpoint url.");
                continue;
            }
            HttpUrl.Builder urlBuilder = endpointUrl.newBuilder();
            // The configured extra query parameters are added to every endpoint's URL.
            config.getAdditionalUserInfoEndpointRequestParameters().forEach(keyValue -> urlBuilder.addQueryParameter(keyValue.getKey(), keyValue.getValue()));
            ResponseWrapper resp = httpWrapper.get(urlBuilder.build(), headers);
            if(resp.isSuccess())
            {
                StructuredData endpointData = resp.getBodyAsStructuredData();
                if(endpointData.isEmpty())
                {
                    tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Did not get response despite a success");
                    continue;
                }

                // List responses cannot be merged, so they are stored under their endpoint
                if(endpointData.isList()) {
                    result.put(endpoint, endpointData);
                    continue;
                }

                // Map responses are combined into the running result. The return value is
                // reassigned because mergeInto hands back the merged data.
                result = endpointData.mergeInto(result);
            }
            else
            {
                // A failed request logs its status code and exception, and the loop carries on
                // with the next endpoint.
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Got an error during fetching. Error Code={}", resp.getCode());
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR,"Exception is {}", resp.getException());
            }
        }

        return result;
    }

    /**
     * Performs the authorization-code grant as a form POST, with the client credentials in the
     * body. Configured extra parameters are put after the standard fields, so they replace
     * same-named ones. When PKCE is on, the verifier is read from the tracker, so the same tracker
     * that went through addPkceToRequest has to be passed in.
     */
    @Nonnull
    public static StructuredData exchangeCodeWithIdp(@Nonnull OAuth2RunningIdpConfiguration config, @Nonnull String code, @Nonnull AuthenticationTracker tracker, @Nonnull String baseUrl, @Nonnull String redirectUri)
    {
        HttpUrl url = HttpUrl.parse(config.getTokenEndpoint());
        if(url == null)
        {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not parse url to get access/id token");
            return StructuredData.create();
        }

        Map<Object, Object> formFields = new HashMap<>();
        formFields.put("client_id", config.getClientId());
        formFields.put("client_secret", config.getClientSecret());
        formFields.put("grant_type", "authorization_code");
        formFields.put("redirect_uri", redirectUri);
        formFields.put("code", code);

        config.getAdditionalTokenEndpointRequestParameters().forEach(kv -> formFields.put(kv.getKey(), kv.getValue()));
        if (config.usePkce())
        {
            formFields.put("code_verifier", tracker.getCodeVerifier());
        }

        Map<String, String> headers = new HashMap<>();
        config.getTokenEndpointRequestHeaders().forEach(keyValue -> headers.put(keyValue.getKey(), keyValue.getValue()));
        headers.put("Accept", "application/json");

        ResponseWrapper response = httpWrapper.postAsForm(url.toString(), formFields, headers);

        // On a non-success status, the code, body and message are logged and empty data is
        // returned.
        if(!response.isSuccess())
        {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not trade code for id/access token because: {}\n{}\n{}", response.getCode(), response.getBody(), response.getMessage());
            return StructuredData.create();
        }
        // A null parsed body is turned into empty data, so callers always get a non-null result.
        return Elvis.ifNull(response.getBodyAsStructuredData(), StructuredData.create());
    }
    /**
     * Synchronized because the shared MessageDigest keeps state between update and digest, and
     * digest() resets it for the next caller. The 32-byte hash of the ASCII verifier is
     * base64url-encoded without padding, which always gives 43 characters, the S256 challenge
     * form.
     */
    @Nullable
    private static synchronized String generateSHA256PkceCodeChallenge(@Nonnull String codeVerifier) {
        if(messageDigest == null)
        {
            logger.error("Do not have access to SHA-256");
            return null;
        }

        byte[] bytes = codeVerifier.getBytes(StandardCharsets.US_ASCII);
        messageDigest.update(bytes, 0, bytes.length);

        byte[] digest = messageDigest.digest();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    /**
     * The verifier is created and stored before the method check, so it is kept in the tracker
     * even when no challenge is added: for a PKCE type other than S256 or PLAIN, or when SHA-256
     * is unavailable. In that last case the error is logged and the URL is left without challenge
     * parameters.
     */
    public static void addPkceToRequest(@Nonnull HttpUrl.Builder urlBuilder, @Nonnull OAuth2RunningIdpConfiguration oauthConfig, @Nonnull AuthenticationTracker tracker)
    {
        String codeVerifier = CodeVerifier.create();
        tracker.setCodeVerifier(codeVerifier);

        if(oauthConfig.getPkceMethod() == PkceType.S256)
        {
            String pkceValue = generateSHA256PkceCodeChallenge(codeVerifier);
            if (pkceValue == null)
            {
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Config-wise, SHA-256 should be used to generate the code challenge. However, we cannot get the SHA-256 instance on your system");
                return;
            }
            urlBuilder.addQueryParameter("code_challenge", pkceValue);
            urlBuilder.addQueryParameter("code_challenge_method", "S256");
        }
        else if(oauthConfig.getPkceMethod() == PkceType.PLAIN)
        {
            // With the plain method, the challenge is the verifier itself.
            urlBuilder.addQueryParameter("code_challenge", codeVerifier);
            urlBuilder.addQueryParameter("code_challenge_method", "plain");
        }
    }

    /**
     * Performs validation on OIDC + OAuth specific fields and do not check specific fields associated with OAuth or user defined userinfo endpoints
     */
    public static void validateOAuth2Basics(@Nonnull OAuth2IdpConfigurationData oauthConfig, @Nonnull ConfigurationData configurationData, @Nonnull ValidationResult result)
    {
        // Every failing field adds its own entry under its field name, so one call reports all
        // problems, not just the first.
        if (StringUtil.isNullOrEmpty(oauthConfig.clientId))
        {
            result.add("clientId", "ClientId must not be empty");
        }

        if (StringUtil.isNullOrEmpty(oauthConfig.clientSecret))
        {
            result.add("clientSecret", "ClientSecret must not be empty");
        }

        if (StringUtil.isNullOrEmpty(oauthConfig.authEndpoint))
        {
            result.add("authEndpoint", "AuthEndpoint must not be empty");
        }

        if (StringUtil.isNullOrEmpty(oauthConfig.tokenEndpoint))
        {
            result.add("tokenEndpoint", "TokenEndpoint must not be empty");
        }

        // A missing flow and an unsupported flow get different messages. Only AUTHN_CODE passes.
        if (oauthConfig.oAuthFlow == null)
        {
            result.add("oAuthFlow", "You must choose an OAuth2 flow");
        }
        else if (oauthConfig.oAuthFlow != OAuthFlow.AUTHN_CODE)
        {
            result.add("oAuthFlow", "This app currently only supports the auth code flow");
        }

        // The end-session endpoint is checked only while single logout is enabled: first for
        // presence, then for URL validity.
        if (oauthConfig.doSingleLogout)
        {
            if (StringUtil.isNullOrEmpty(oauthConfig.endSessionEndpoint))
            {
                result.add("endSessionEndpoint", "When single logout is active, you must add an url here");
            }
            else if (!UrlUtil.isValid(oauthConfig.endSessionEndpoint))
            {
                result.add("endSessionEndpoint", "Enter a valid url");
            }
        }
    }

    /**
     * Returns a fresh result whose errors are keyed by list index. Null or empty entries are
     * flagged, while whitespace-only entries pass. An empty list produces a result with no
     * entries.
     */
    public static ValidationResult validateUserInfoEndpoints(OAuth2IdpConfigurationData oauthConfig)
    {
        ValidationResult userInfoEndpointsResult = ValidationResult.create();
        for (int i = 0; i < oauthConfig.userInfoEndpoints.size(); i++)
        {
            String userInfoEndpoint = oauthConfig.userInfoEndpoints.get(i);
            if (userInfoEndpoint == null || userInfoEndpoint.isEmpty())
            {
                userInfoEndpointsResult.add(i, "You must enter something", null);
            }
        }
        return userInfoEndpointsResult;
    }

    /**
     * Returns the "sub" value only when it is present and is a string. Null input, empty data, a
     * missing or non-string sub, and any exception thrown while reading the claims all give null.
     */
    @Nullable
    public static String getSubClaimOrNull(StructuredData userClaims)
    {
        if (userClaims == null)
        {
            return null;
        }

        if(userClaims.isEmpty())
        {
            return null;
        }

        try
        {
            StructuredData sub = userClaims.asMap().get("sub");
            if(sub == null)
            {
                return null;
            }
            if(!sub.isString())
            {
                return null;
            }
            return sub.asString();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
