package com.priritor.atlasplugins.samlsso.oidcandoauth.oidc;

import java.security.SecureRandom;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * Creates the OIDC {@code nonce} sent with an authentication request and expected back in the ID token.
 */
public final class Nonce {

    private static final SecureRandom random = new SecureRandom();

    private Nonce() {
    }

    /** A new random nonce (32 random bytes, base64url). */
    @Nonnull
    public static String create() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
