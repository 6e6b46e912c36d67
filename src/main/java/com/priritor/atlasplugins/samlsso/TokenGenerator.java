/*
 * Produces unguessable single-use tokens from a shared SecureRandom; 32 random bytes give 43
 * URL-safe characters without padding.
 */
package com.priritor.atlasplugins.samlsso;

import java.security.SecureRandom;
import java.util.Base64;

import javax.annotation.Nonnull;

/** Random one-time tokens (256 bits, URL-safe Base64). */
public final class TokenGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private TokenGenerator() {
    }

    @Nonnull
    public static String create() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
