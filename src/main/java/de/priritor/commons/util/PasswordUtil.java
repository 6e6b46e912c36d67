/*
 * Generates random strings from one shared SecureRandom. One form is 32 random bytes in URL-safe
 * Base64. The other is a token with given counts of lower-case letters, special characters and
 * digits, mixed into random order.
 */
package de.priritor.commons.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Random tokens from a {@link SecureRandom}.
 */
public final class PasswordUtil {

    private static final SecureRandom random = new SecureRandom();
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
    private static final String SPECIAL_CHARACTERS = "!#$%&*+-=?@_~";
    private static final String DIGITS = "0123456789";

    private PasswordUtil() {
    }

    /**
     * @return 32 random bytes, URL-safe Base64 without padding
     */
    public static String generateSecureRandomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        // 32 bytes without padding encode to 43 characters, each from A-Z, a-z, 0-9, '-' or '_'.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * @return the given numbers of random lower-case letters, special characters and digits, in random order
     */
    public static String generateSecureRandomToken(int letters, int specialCharacters, int digits) {
        List<Character> characters = new ArrayList<>();
        addRandom(characters, LETTERS, letters);
        addRandom(characters, SPECIAL_CHARACTERS, specialCharacters);
        addRandom(characters, DIGITS, digits);
        // Characters are drawn one class after another, so without this shuffle every token would
        // start with its letters and end with its digits. For example, (2, 1, 1) gives four
        // characters in random order.
        Collections.shuffle(characters, random);
        StringBuilder token = new StringBuilder();
        characters.forEach(token::append);
        return token.toString();
    }

    private static void addRandom(List<Character> characters, String alphabet, int count) {
        // A count of zero or below adds nothing, so all-zero counts give an empty string.
        for (int i = 0; i < count; i++) {
            characters.add(alphabet.charAt(random.nextInt(alphabet.length())));
        }
    }
}
