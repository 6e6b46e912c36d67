package com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2;

import java.security.SecureRandom;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * Creates PKCE code verifiers (RFC 7636: 43 to 128 unreserved characters).
 */
public final class CodeVerifier {

    private static final SecureRandom random = new SecureRandom();

    private CodeVerifier() {
    }

    /** A new random code verifier of 43 characters (32 random bytes, base64url). */
    @Nonnull
    public static String create() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
