/*
 * Persists authentication trackers as rows of the ActiveObjects TRACKER entity and hands callers
 * proxies built from a tracker id and this repository. Creation, lookup by id, lookup by SAML
 * request id or logout request id, filtered paging, counting and age-based cleanup all go through
 * the injected ActiveObjects. In read-only mode, create returns a placeholder instead of writing.
 * Failures inside create, get, the request-id lookups, find and cleanup become an error tracker
 * (or -1 from cleanup) while catchExceptions is true, and are rethrown wrapped in
 * AoTrackerRepoRuntimeException when it is false. has always swallows failures, and count lets
 * them propagate.
 */
package com.priritor.atlasplugins.samlsso.tracker.activeobjects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.SendEmailService;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.tracker.ErrorAuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.ReadOnlyModeAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.TrackerIdGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class ActiveObjectAuthenticationTrackerRepository implements AuthenticationTrackerRepository {

    private static final Logger logger = LoggerFactory.getLogger(ActiveObjectAuthenticationTrackerRepository.class);
    private final ActiveObjects activeObjects;
    /**
     * Same object as this; create and get hand it to each new proxy.
     */
    private final ActiveObjectAuthenticationTrackerRepository thisRepo;
    private final ReadOnlyModeDetector readOnlyModeDetector;
    private final SendEmailService sendEmailService;

    public boolean isReadOnlyMode() {
        return readOnlyModeDetector.isReadOnlyMode();
    }

    /**
     * Defaults to true, so failures come back as error trackers unless a caller turns this off.
     */
    private boolean catchExceptions = true;
    private boolean addDebugMessages = false;

    public boolean isCatchExceptions() {
        return catchExceptions;
    }

    @Override
    public boolean isAddDebugMessages() {
        return addDebugMessages;
    }

    public void setAddDebugMessages(boolean addDebugMessages) {
        this.addDebugMessages = addDebugMessages;
    }

    public void setCatchExceptions(boolean catchExceptions) {
        this.catchExceptions = catchExceptions;
    }

    @Inject
    public ActiveObjectAuthenticationTrackerRepository(final ReadOnlyModeDetector readOnlyModeDetector, final @ComponentImport ActiveObjects activeObjects, SendEmailService sendEmailService) {
        this.activeObjects = activeObjects;
        thisRepo = this;
        this.sendEmailService = sendEmailService;
        this.readOnlyModeDetector = readOnlyModeDetector;
    }

    public AuthenticationTracker create() {
        return create(null);
    }

    /**
     * A null or blank id gets a freshly generated id. Any other id is used exactly as given,
     * without checking whether a row with it already exists.
     */
    private AuthenticationTracker create(String id) {

        // Checked before any database work, so read-only mode never reaches ActiveObjects and
        // yields a placeholder whose status is ERROR.
        if (isReadOnlyMode()) {
            logger.debug("Read-only mode, the tracker is not stored");
            return new ReadOnlyModeAuthenticationTracker();
        }
        try {
            // The existence check for a generated id and the insert run inside one transaction.
            return activeObjects.executeInTransaction(() -> {

                String trackerId;

                if (id == null || id.trim().length() == 0) {
                    trackerId = TrackerIdGenerator.createId();

                    // Regenerates the id until ActiveObjects finds no row holding it.
                    while (activeObjects.get(AoAuthenticationTracker.class, trackerId) != null) {
                        logger.debug("Tracker id {} is already there, creating a new one", trackerId);
                        trackerId = TrackerIdGenerator.createId();
                    }
                    logger.debug("Created new tracker id {}", trackerId);
                } else {
                    trackerId = id;
                    logger.debug("Using tracker id {}", trackerId);
                }

                // The same millisecond timestamp goes into both CREATED and LAST_MODIFIED, so a
                // new row starts with the two equal; cleanup and the date filters compare against
                // these values.
                long created = new Date().getTime();


                // Supplies all five columns that AoAuthenticationTracker declares @NotNull; every
                // other column starts empty.
                activeObjects.create(AoAuthenticationTracker.class,
                        new DBParam("TRACKERID", trackerId),
                        new DBParam("CREATED", created),
                        new DBParam("LAST_MODIFIED", created),
                        new DBParam("STATUS", SAMLAuthenticationTracker.Status.NEW),
                        new DBParam("SAML_STATUS", SAMLAuthenticationTracker.SamlStatus.NEW));

                // The proxy is built from the id and the repository, not from the entity that
                // activeObjects.create returned.
                AuthenticationTrackerActiveObjectsProxy tracker = new AuthenticationTrackerActiveObjectsProxy(trackerId, thisRepo);

                logger.debug("Created tracker {}", tracker);
                return tracker;
            });
        } catch (Exception e) {
            // With catchExceptions false the failure is rethrown wrapped; otherwise the caller
            // gets a tracker carrying the exception.
            if (!catchExceptions) {
                throw new AoTrackerRepoRuntimeException(e);
            }
            return new ErrorAuthenticationTracker(e);
        }
    }


    /**
     * Returns a proxy when a row with this id exists. When none exists, it returns null if create
     * is false, or inserts a row under this exact id if create is true. A null or blank id yields
     * an error tracker, never null.
     */
    public AuthenticationTracker get(String trackerId, boolean create) {

        if (trackerId == null || trackerId.trim().length() == 0) {
            logger.warn("Tracker Id is null or empty");
            return new ErrorAuthenticationTracker("Tracker Id is null or empty");
        }
        try {

            final AoAuthenticationTracker aoTracker = activeObjects.get(AoAuthenticationTracker.class, trackerId);
            if (aoTracker != null) {

                return new AuthenticationTrackerActiveObjectsProxy(trackerId, thisRepo);
            } else {

                if(!create){
                    return null;
                }

                // Goes through create(id), so read-only mode still yields the placeholder rather
                // than a new row.
                return create(trackerId);

            }
        } catch (Exception e) {
            if (!catchExceptions) {
                throw new AoTrackerRepoRuntimeException(e);
            }
            return new ErrorAuthenticationTracker(e);
        }
    }

    @Override
    public AuthenticationTracker getOrCreateNewTracker(@Nullable String trackerId) {

        if (trackerId == null || trackerId.isEmpty()) {
            logger.debug("trackerId is null or empty, creating new tracker");
            return create();
        }

        AuthenticationTracker tracker = get(trackerId, false);
        if (tracker == null) {
            logger.debug("trackerId {} is not in repository, creating new tracker.", trackerId);
            return create();
        }

        return tracker;
    }


    @Override
    public boolean has(String trackerId) {
        try {
            final AoAuthenticationTracker aoTracker = activeObjects.get(AoAuthenticationTracker.class, trackerId);
            return aoTracker != null;
        } catch (Exception e) {
            logger.error("Something bad happended in method has()", e);
            return false;
        }
    }


    @Override
    public AuthenticationTracker getBySamlRequestId(String requestId) {
        if (requestId == null || requestId.trim().isEmpty()) {
            return new ErrorAuthenticationTracker("SAMLRequestId is null or empty!");
        }

        try {
            // Matches against the value passed through Utils.truncate with 255, the declared
            // length of that column.
            AoAuthenticationTracker[] trackers = activeObjects.find(AoAuthenticationTracker.class, "SAML_REQUEST_ID = ?", Utils.truncate(requestId, 255));
            if (trackers == null || trackers.length == 0) {
                return null;
            }
            // If several rows share the request id, the first one returned by the query is used.
            // No match gives null, whereas a blank id gives an error tracker.
            String trackerId = trackers[0].getTrackerId();

            return new AuthenticationTrackerActiveObjectsProxy(trackerId, this);
        } catch (Exception e) {
            if (!catchExceptions) {
                throw new AoTrackerRepoRuntimeException(e);
            }
            return new ErrorAuthenticationTracker(e);
        }
    }

    @Override
    public AuthenticationTracker getBySamlLogoutRequestId(String logoutRequestId) {
        if (logoutRequestId == null || logoutRequestId.trim().isEmpty()) {
            return new ErrorAuthenticationTracker("SAMLLogoutRequestId is null or empty!");
        }

        try {
            // Same pattern as getBySamlRequestId, run against the logout request id column.
            AoAuthenticationTracker[] trackers = activeObjects.find(AoAuthenticationTracker.class, "SAML_LOGOUT_REQUEST_ID = ?", Utils.truncate(logoutRequestId, 255));
            if (trackers == null || trackers.length == 0) {
                return null;
            }
            String trackerId = trackers[0].getTrackerId();

            return new AuthenticationTrackerActiveObjectsProxy(trackerId, this);
        } catch (Exception e) {
            if (!catchExceptions) {
                throw new AoTrackerRepoRuntimeException(e);
            }
            return new ErrorAuthenticationTracker(e);
        }
    }

    public List<AuthenticationTracker> find(long fromCreated, long untilCreated, long fromLastModified, long untilLastModified,
                                            List<SAMLAuthenticationTracker.SamlStatus> desiredStates,
                                            SAMLAuthenticationTrackerRepository.OrderBy orderBy, int offset, int count, boolean desc) {
        // Passes null for the status list and an empty search string, so only the date bounds and
        // the SAML states filter the result.
        return find(fromCreated, untilCreated, fromLastModified, untilLastModified, null, desiredStates, orderBy, offset, count, desc, "");
    }

    /**
     * Builds a Query whose where clause ANDs together only the filters that are set. A bound of
     * zero or less, a null or all-null state list, and a null or empty search string are each
     * skipped; with nothing set, the query selects every row. Example: fromCreated 1000 with
     * untilCreated 2000 gives "CREATED >= ?  AND CREATED < ? " with parameters [1000, 2000].
     */
    private Query createQuery(long fromCreated, long untilCreated, long fromLastModified, long untilLastModified,
                              List<SAMLAuthenticationTracker.Status> desiredStatus,
                              List<SAMLAuthenticationTracker.SamlStatus> desiredSamlStates,
                              String userIdOrTrackerId) {

        List<String> whereParts = new ArrayList<>();
        List<Object> queryParams = new ArrayList<>();
        // Lower bounds are inclusive and upper bounds exclusive, so adjacent ranges do not
        // overlap.
        if (fromCreated > 0) {
            whereParts.add("CREATED >= ? ");
            queryParams.add(fromCreated);
        }
        if (untilCreated > 0) {
            whereParts.add("CREATED < ? ");
            queryParams.add(untilCreated);
        }

        if (fromLastModified > 0) {
            whereParts.add("LAST_MODIFIED >= ? ");
            queryParams.add(fromLastModified);
        }
        if (untilLastModified > 0) {
            whereParts.add("LAST_MODIFIED < ? ");
            queryParams.add(untilLastModified);
        }


        if (desiredStatus != null) {
            // Null entries are dropped first, so a list holding only nulls adds no condition
            // instead of an empty IN.
            desiredStatus = desiredStatus.stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (!desiredStatus.isEmpty()) {
                // The state values are joined into the clause text itself and add no entry to
                // queryParams, which keeps the placeholder count and the parameter order aligned.
                String states = "STATUS IN ( " + Utils.join(desiredStatus, ",", "'") + " )";
                whereParts.add(states);
            }
        }

        if (desiredSamlStates != null) {
            desiredSamlStates = desiredSamlStates.stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (!desiredSamlStates.isEmpty()) {
                String states = "SAML_STATUS IN ( " + Utils.join(desiredSamlStates, ",", "'") + " )";
                whereParts.add(states);
            }
        }

        if (userIdOrTrackerId != null && !userIdOrTrackerId.isEmpty()) {
            // The same %term% pattern is added twice, once for each placeholder, so the term
            // matches a substring of either the user id or the tracker id.
            whereParts.add("(USER_ID LIKE ? or TRACKERID LIKE ?)");

            queryParams.add("%" + userIdOrTrackerId + "%");
            queryParams.add("%" + userIdOrTrackerId + "%");
        }


        Query query = Query.select();


        // queryParams holds values in the order their placeholders were appended, which is the
        // order where() binds them.
        if (!whereParts.isEmpty()) {
            String whereClauseString = Utils.join(whereParts, " AND ", null);
            query.where(whereClauseString, queryParams.toArray());
        }

        return query;
    }

    /**
     * Applies the same filters as find but no ordering or paging. It has no catch, so database
     * errors reach the caller unwrapped.
     */
    @Override
    public int count(long fromCreated, long untilCreated, long fromLastModified, long untilLastModified,
                     List<SAMLAuthenticationTracker.Status> desiredStatus,
                     List<SAMLAuthenticationTracker.SamlStatus> desiredSamlStates,
                     String userIdOrTrackerId) {
        Query query = createQuery(fromCreated, untilCreated, fromLastModified, untilLastModified, desiredStatus, desiredSamlStates, userIdOrTrackerId);
        return activeObjects.count(AoAuthenticationTracker.class, query);
    }

    public List<AuthenticationTracker> find(long fromCreated, long untilCreated, long fromLastModified, long untilLastModified,
                                            List<SAMLAuthenticationTracker.Status> desiredStatus,
                                            List<SAMLAuthenticationTracker.SamlStatus> desiredSamlStates,
                                            SAMLAuthenticationTrackerRepository.OrderBy orderBy,
                                            int offset, int count, boolean desc, String userIdOrTrackerId) {

        try {

            Query query = createQuery(fromCreated, untilCreated, fromLastModified, untilLastModified, desiredStatus, desiredSamlStates, userIdOrTrackerId);

            // Only LAST_MODIFIED and CREATED set an order; any other OrderBy leaves the database's
            // order. A null orderBy makes the switch throw, and the catch below handles that like
            // any other failure.
            switch (orderBy) {
                case LAST_MODIFIED:
                    query.order("LAST_MODIFIED" + (desc ? " DESC" : " ASC"));
                    break;
                case CREATED:
                    query.order("CREATED" + (desc ? " DESC" : " ASC"));
                    break;
            }
            // An offset or count of zero or less is left off, so a count of 0 returns every
            // matching row.
            if (offset > 0) {
                query.offset(offset);
            }
            if (count > 0) {
                query.limit(count);
            }

            AoAuthenticationTracker[] trackersFound = activeObjects.find(AoAuthenticationTracker.class, query);

            logger.debug("Found {} trackers", trackersFound.length);

            List<AuthenticationTracker> ret = new ArrayList<>();
            for (AoAuthenticationTracker aoAuthenticationTracker : trackersFound) {
                AuthenticationTracker tracker = new AuthenticationTrackerActiveObjectsProxy(aoAuthenticationTracker.getTrackerId(), this);
                ret.add(tracker);
            }
            return ret;
        } catch (Exception e) {
            if (!catchExceptions) {
                throw new AoTrackerRepoRuntimeException(e);
            }
            // A caught failure yields a one-element list holding an error tracker, not an empty
            // list.
            return Collections.singletonList(new ErrorAuthenticationTracker(e));
        }
    }


    /**
     * Deletes rows by LAST_MODIFIED age and returns the number deleted, or -1 after a caught
     * failure.
     */
    @Override
    public int cleanup(long maxAgeInSeconds) {

        try {
            return activeObjects.executeInTransaction(() -> {

                int deletedCount;
                if (maxAgeInSeconds > 0) {

                    long now = new Date().getTime();

                    // Example: maxAgeInSeconds 3600 removes rows last modified more than 3,600,000
                    // ms before now.
                    long deletebefore = now - (maxAgeInSeconds * 1000);

                    deletedCount = activeObjects.deleteWithSQL(AoAuthenticationTracker.class, "LAST_MODIFIED < ?", deletebefore);


                } else {
                    // A zero or negative age deletes every row with a positive LAST_MODIFIED,
                    // which covers every row written by create.
                    logger.warn("maxAgeInSeconds is {} all entries will be deleted", maxAgeInSeconds);
                    deletedCount = activeObjects.deleteWithSQL(AoAuthenticationTracker.class, "LAST_MODIFIED > 0");
                }

                logger.debug("deleted {} Trackers", deletedCount);
                return deletedCount;
            });

        } catch (Exception e) {
            logger.error("Something bad happened during cleanup()", e);
            if (!catchExceptions) {
                throw new AoTrackerRepoRuntimeException(e);
            }
            return -1;
        }


    }

    /**
     * Takes no action for any tracker passed in.
     */
    public void changed(SAMLAuthenticationTracker tracker) {

    }


    /**
     * Unchecked wrapper used when catchExceptions is false; it keeps the original exception as its
     * cause.
     */
    public static class AoTrackerRepoRuntimeException extends RuntimeException {
        public AoTrackerRepoRuntimeException(Throwable cause) {
            super(cause);
        }
    }

    protected ActiveObjects getActiveObjects() {
        return activeObjects;
    }

    /**
     * Sends nothing when the tracker has no notification address. Otherwise the subject names the
     * tracker id and its new status, and the body is the tracker serialized to indented JSON by a
     * fresh Jackson ObjectMapper.
     */
    public void notifiyStatusChange(AuthenticationTracker tracker) {

        if (tracker.getNotificationMail() != null) {

            // getStatus must not return null here, since toString is called on its result.
            String subject = "Authentication Tracker " + tracker.getTrackerId() + " status changed to " + tracker.getStatus().toString();


            try {

                ObjectMapper objectMapper = new ObjectMapper();
                ObjectWriter jsonWriter = objectMapper.writerWithDefaultPrettyPrinter();
                String body = jsonWriter.writeValueAsString(tracker);

                sendEmailService.sendEmail(tracker.getNotificationMail(), subject, body);
            } catch (IOException e) {
                logger.error("Generating JSON from tracker failed", e);
            }

        }
    }
}
