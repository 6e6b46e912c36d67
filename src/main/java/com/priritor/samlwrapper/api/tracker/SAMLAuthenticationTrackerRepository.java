package com.priritor.samlwrapper.api.tracker;

/**
 * Keeps the {@link SAMLAuthenticationTracker}s of the logins.
 */
public interface SAMLAuthenticationTrackerRepository {

    /** The order trackers are found in. */
    enum OrderBy {
        LAST_MODIFIED, CREATED
    }
}
