package com.priritor.samlwrapper.api.tracker;

import java.security.SecureRandom;

import javax.annotation.Nonnull;

/**
 * Makes the IDs of new trackers: 20 random characters a user can read out (no 0/O, 1/l).
 */
public final class TrackerIdGenerator {

    private static final char[] ALPHABET = "abcdefghijkmnpqrstuvwxyz23456789".toCharArray();
    private static final SecureRandom random = new SecureRandom();

    private TrackerIdGenerator() {
    }

    @Nonnull
    public static String createId() {
        char[] id = new char[20];
        for (int i = 0; i < id.length; i++) {
            id[i] = ALPHABET[random.nextInt(ALPHABET.length)];
        }
        return new String(id);
    }
}
