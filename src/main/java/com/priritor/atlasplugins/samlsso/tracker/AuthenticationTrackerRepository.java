package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import java.util.List;

import javax.annotation.Nullable;

/** The stored trackers of the SSO logins. */
public interface AuthenticationTrackerRepository extends SAMLAuthenticationTrackerRepository {

    /** A new tracker with a fresh ID. */
    AuthenticationTracker create();

    /** The tracker of the ID; if there is none a new one with that ID if {@code create}, else null. */
    @Nullable
    AuthenticationTracker get(String trackerId, boolean create);

    /** The tracker of the ID, or a new one (with a fresh ID) if there is none. */
    AuthenticationTracker getOrCreateNewTracker(@Nullable String trackerId);

    boolean has(String trackerId);

    /** The tracker that sent the AuthnRequest of that ID, or null. */
    @Nullable
    AuthenticationTracker getBySamlRequestId(String requestId);

    /** The tracker that sent the LogoutRequest of that ID, or null. */
    @Nullable
    AuthenticationTracker getBySamlLogoutRequestId(String logoutRequestId);

    /** The trackers created and last modified in the ranges (0: open), in the SAML states (empty: all), one page. */
    List<AuthenticationTracker> find(long fromCreated, long untilCreated, long fromLastModified, long untilLastModified,
                                     List<SAMLAuthenticationTracker.SamlStatus> desiredStates, OrderBy orderBy,
                                     int offset, int count, boolean desc);

    /** As above, also by login status (null or empty: all) and a part of the user or tracker ID (empty: all). */
    List<AuthenticationTracker> find(long fromCreated, long untilCreated, long fromLastModified, long untilLastModified,
                                     @Nullable List<SAMLAuthenticationTracker.Status> desiredStatus,
                                     @Nullable List<SAMLAuthenticationTracker.SamlStatus> desiredSamlStates,
                                     OrderBy orderBy, int offset, int count, boolean desc, @Nullable String userIdOrTrackerId);

    /** How many trackers {@link #find(long, long, long, long, List, List, OrderBy, int, int, boolean, String)} finds in all. */
    int count(long fromCreated, long untilCreated, long fromLastModified, long untilLastModified,
              @Nullable List<SAMLAuthenticationTracker.Status> desiredStatus,
              @Nullable List<SAMLAuthenticationTracker.SamlStatus> desiredSamlStates, @Nullable String userIdOrTrackerId);

    /** Deletes the trackers last modified longer ago than that; returns how many. */
    int cleanup(long maxAgeInSeconds);

    boolean isAddDebugMessages();

    /** Called when a tracker changed. */
    void changed(SAMLAuthenticationTracker tracker);
}
