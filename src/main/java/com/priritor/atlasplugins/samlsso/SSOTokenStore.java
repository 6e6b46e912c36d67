package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One-time tokens that log a user in once more ({@code /plugins/servlet/samlsso?ssoservlettoken=...}), e.g. after
 * the login changed the user so that the host must read it anew. A token is valid for one minute and one use.
 */
public final class SSOTokenStore {

    private static final SSOTokenStore INSTANCE = new SSOTokenStore();
    private final AgingMap<String, Entry> tokens = new AgingMap<>(60 * 1000L);

    /** The user and the tracker of a token. */
    public static final class Entry {
        private final String userName;
        private final String trackerId;

        Entry(String userName, String trackerId) {
            this.userName = userName;
            this.trackerId = trackerId;
        }

        @Nonnull
        public String getUserName() {
            return userName;
        }

        @Nullable
        public String getTrackerId() {
            return trackerId;
        }
    }

    private SSOTokenStore() {
    }

    @Nonnull
    public static SSOTokenStore getInstance() {
        return INSTANCE;
    }

    /** A new token for the user's login of the tracker. */
    @Nonnull
    public String getSsoToken(@Nonnull String userName, @Nonnull AuthenticationTracker tracker) {
        String token = TokenGenerator.create();
        tokens.put(token, new Entry(userName, tracker.getTrackerId()));
        return token;
    }

    /** The tracker ID of the token without using it up; null if the token is unknown or expired. */
    @Nullable
    public String getTrackerId(@Nullable String token) {
        Entry entry = token == null ? null : tokens.get(token);
        return entry == null ? null : entry.getTrackerId();
    }

    /** The entry of the token, which is used up; null if it is unknown or expired. */
    @Nullable
    public Entry redeem(@Nullable String token) {
        return token == null ? null : tokens.remove(token);
    }
}
