/*
 * Verifies an OpenID Connect ID token and reads its claims. decodeAndVerifyIdToken first decodes
 * the token without checking it, only to read the alg and kid header values. verifyIdToken then
 * fetches the public key for that kid from the IdP configuration, turns alg into an auth0
 * Algorithm only if the configuration lists it, and checks signature, issuer, audience, time
 * claims with leeway and, optionally, the nonce. Each failure returns null with a message to the
 * tracker or logger. extractClaimsFromIdToken maps null to empty data, so callers must test the
 * decoded token itself to tell a failure from an empty claim set.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import com.auth0.jwk.InvalidPublicKeyException;
import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.Verification;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.commons.data.StructuredData;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdTokenHelper
{
    private static final Logger logger = LoggerFactory.getLogger(IdTokenHelper.class);

    /**
     * Only these three algorithm names are mapped; any other name yields null even when the
     * configuration lists it.
     */
    private static final String RS256 = "RS256";
    private static final String ES256 = "ES256";
    private static final String RS512 = "RS512";

    private IdTokenHelper()
    {

    }

    @Nullable
    public static DecodedJWT decodeAndVerifyIdToken(@Nonnull String idToken, @Nonnull OidcRunningIdpConfiguration oidcConfig, @Nonnull AuthenticationTracker tracker, @Nonnull RunningConfiguration config)
    {
        DecodedJWT decodedButNOTverifiedJWT;
        try
        {
            // JWT.decode only parses; the header values read below are unverified until verify
            // succeeds.
            decodedButNOTverifiedJWT = JWT.decode(idToken);
        }
        catch(JWTDecodeException e)
        {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not decode the ID token. Cannot continue.");
            // Of the failure paths in this class, only a decode failure marks the tracker FAILED;
            // the other null returns leave the status to the caller.
            tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
            return null;
        }

        String algo = decodedButNOTverifiedJWT.getAlgorithm();
        if(algo == null)
        {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not read algorithm from id_token. Cannot continue.");
            return null;
        }
        // Values are trimmed first, so a header value of only spaces counts as empty.
        algo = algo.trim();
        if(algo.isEmpty())
        {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Algorithm from id_token is empty. Cannot continue.");
            return null;
        }
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Algo from id_token is {}", algo);

        String kid = decodedButNOTverifiedJWT.getKeyId();
        if(kid == null)
        {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Cannot find a kid in id_token. Cannot continue.");
            return null;
        }
        kid = kid.trim();
        if(kid.isEmpty())
        {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Kid in id_token is empty. Cannot continue.");
            return null;
        }
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Kid from id_token is {}", kid);

        // Per the leeway comment below, the clock skew from the running configuration is in
        // seconds.
        return verifyIdToken(idToken, oidcConfig, tracker, algo, kid, config.getClockSkew());
    }


    @Nullable
    private static DecodedJWT verifyIdToken(@Nonnull String idToken,
                                            @Nonnull OidcRunningIdpConfiguration config,
                                            @Nonnull AuthenticationTracker tracker,
                                            @Nonnull String alg,
                                            @Nonnull String kid,
                                            int clockSkew)
    {
        // A negative skew ends verification before any key is fetched, and it is reported only to
        // the logger, not the tracker.
        if(clockSkew < 0)
        {
            logger.error("clockskew is not valid");
            return null;
        }

        // The key is looked up before the algorithm is checked, so an unlisted alg still costs a
        // key store lookup.
        PublicKey publicKey = getPublicKey(tracker, config, kid);
        if(publicKey == null) return null;

        Algorithm algorithm = checkAndRetrieveAlgorithm(tracker, alg, publicKey, config);
        if(algorithm == null) return null;

        try
        {
            // The issuer must equal the configured issuer, and the audience must contain the
            // configured client id.
            Verification verification = JWT.require(algorithm)
                    .withIssuer(config.getIssuer())
                    .withAudience(config.getClientId())
                    .acceptLeeway(clockSkew); // clock skew, that we allow in seconds

            // The expected nonce is the one OidcSpecificHelpers.initiateLogin stored on the
            // tracker, which it does only when this same setting is on.
            if(config.sendAndVerifyNonce())
            {
                verification.withClaim("nonce", tracker.getNonce());
            }

            // Besides the signature and the claims above, auth0's verify also checks time claims
            // such as exp against the leeway.
            DecodedJWT decodedAndVerified = verification.build().verify(idToken);
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Found a valid signature.");
            return decodedAndVerified;

        }
        catch(JWTVerificationException e)
        {
            // Every verification failure lands here, including wrong issuer, wrong audience,
            // expiry and nonce mismatch, not only bad signatures.
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not validate signature of id token because:\n{}", e.getMessage());
            return null;
        }
    }

    @Nullable
    private static PublicKey getPublicKey(@Nonnull AuthenticationTracker tracker, @Nonnull OidcRunningIdpConfiguration config, @Nonnull String kid)
    {
        Jwk key;
        try
        {
            // A JwkException from the key store, such as no match for the kid, is converted into a
            // null result.
            key = config.getKeyFromKeyStore(kid);
        }
        catch(JwkException e)
        {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Could not retrieve public key from key store because {}", e.getMessage());
            return null;
        }

        if(key == null)
        {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Cannot find a public key for kid={} . Cannot proceed", kid);
            return null;
        }
        tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Found a public key");

        try
        {
            // InvalidPublicKeyException is thrown when the JWK's fields cannot be turned into a
            // Java public key.
            return key.getPublicKey();
        }
        catch(InvalidPublicKeyException e)
        {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Something went terribly wrong with loading the public key", e);
            return null;
        }
    }

    @Nullable
    private static Algorithm checkAndRetrieveAlgorithm(@Nonnull AuthenticationTracker tracker, @Nonnull String alg, @Nonnull PublicKey publicKey, @Nonnull OidcRunningIdpConfiguration config)
    {
        // The alg must appear among the configured signing algorithms, so the token header alone
        // cannot choose the algorithm.
        if(!config.getSupportedSigningAlgorithms().contains(alg))
        {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "The sign Alg from id_token is not given via the metadata. alg={}", alg);
            return null;
        }

        Algorithm algorithm = null;
        if(alg.equals(RS256))
        {
            // The key from the key store is cast to the type the alg implies, and the private key
            // is null because only verification is done.
            algorithm = Algorithm.RSA256((RSAPublicKey) publicKey, null);
        }
        else if(alg.equals(ES256))
        {
            algorithm = Algorithm.ECDSA256((ECPublicKey) publicKey, null);
        }
        else if(alg.equals(RS512))
        {
            algorithm = Algorithm.RSA512((RSAPublicKey) publicKey, null);
        }
        else
        {
            // An alg that the configuration lists but that is not mapped above leaves algorithm
            // null, which ends verification.
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR,
                    "Given alg is currently not supported. Please contact our support and include this message. Found alg={}",
                    alg
            );
        }
        return algorithm;
    }

    @Nonnull
    public static StructuredData extractClaimsFromIdToken(@Nullable DecodedJWT decodedToken)
    {
        // Null gives empty data, so the nullable result of decodeAndVerifyIdToken can be passed in
        // directly.
        if(decodedToken == null) return StructuredData.create();

        // The payload is base64url-encoded JSON; it is decoded to UTF-8 text and parsed without
        // any further checks.
        String claimsJson = new String(Base64.getUrlDecoder().decode(decodedToken.getPayload()), StandardCharsets.UTF_8);
        if(logger.isDebugEnabled())
        {
            logger.debug("DecodedJWT as Json:\n{}", claimsJson);
        }

        return StructuredData.parseJson(claimsJson);
    }

}
