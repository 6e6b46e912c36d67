/*
 * Mirrors users from an Okta organization into the sync framework over its REST API. doSync picks
 * one of two paths. With required groups configured, it first resolves the matching group ids
 * through RequiredConnectorGroupsIterator and then pages through each group's members. Without
 * them, it pages through every user. In both paths, syncUsersPage fetches a page, skips
 * deprovisioned users, attaches each user's group names under "GROUPS" and hands the attributes to
 * the SyncFunction. Pagination follows the next link in the Link response headers, and
 * applyRateLimitRulesAndWait pauses requests based on the rate limit headers. findUser and
 * doConnectionTest reuse the same URL builders for single lookups and endpoint checks.
 */
package de.priritor.usersync.builtin.okta;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.HTTPRequestFailedException;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncStatusFacade.LogLevel;
import de.priritor.usersync.api.exception.RequestFailedException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckFailedException;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerHolder;
import de.priritor.usersync.impl.requiredgroups.ServerFilterBasedRequiredGroupChecker;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.AbstractHTTPConnector;

import groovy.lang.Script;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP connector whose requests and retries are driven by AbstractHTTPConnector; this class
 * supplies the URLs, paging, group resolution, rate limit waiting and the authorization header.
 */
public class OktaConnector extends AbstractHTTPConnector<OktaConnectorConfiguration> {

    private static final Logger logger = LoggerFactory.getLogger(OktaConnector.class);

    /**
     * Attribute key for the Okta user id, exposed for other code; the lookups here use
     * OKTA_ATTRIBUTE_ID_EXPRESSION on the plain "id" field.
     */
    public static final String OKTA_ATTRIBUTE_ID = "okta_ID";
    public static final int HTTP_STATUS_TOO_MANY_REQUESTS = 429;

    public static final String PATH_SEGMENT_USERS = "users";
    public static final String PATH_SEGMENT_GROUPS = "groups";
    public static final String PARAMETER_LIMIT = "limit";

    public static final String STATUS = "status";
    /**
     * The find scripts are prepared once as constants so that each user on every page can reuse
     * them instead of compiling a new expression.
     */
    public static final Script STATUS_EXPRESSION = StructuredData.prepareFind(STATUS);
    public static final Script OKTA_ATTRIBUTE_ID_EXPRESSION = StructuredData.prepareFind("id");

    /**
     * Matches a whole Link header value of the form <url>; rel="next" and captures the url. Link
     * headers marked with any other rel do not match.
     */
    public static final Pattern HEADER_LINK_REGEX = Pattern.compile("<(.*)>; rel=\"next\"");

    /**
     * Users with this status are never handed to the sync function, and findUser reports them as
     * not found.
     */
    public static final String STATUS_DEPROVISIONED = "DEPROVISIONED";

    /**
     * Source of the random jitter added to the rate limit reset time, so that waiting syncs do not
     * all resume in the same millisecond.
     */
    private static final Random RANDOM = new SecureRandom();

    /**
     * Attribute paths offered for mapping: dotted paths into the Okta user JSON, plus "GROUPS",
     * which is the key where this class stores the user's group names.
     */
    private static final List<String> CONNECTOR_ATTRIBUTES = Collections.unmodifiableList(
        Arrays.asList(
            "id",
            STATUS,
            "activated",
            "statusChanged",
            "lastLogin",
            "lastUpdated",
            "passwordChanged",
            "profile.login",
            "profile.firstName",
            "profile.lastName",
            "profile.nickName",
            "profile.displayName",
            "profile.email",
            "profile.secondEmail",
            "profile.profileUrl",
            "profile.preferredLanguage",
            "profile.userType",
            "profile.organization",
            "profile.title",
            "profile.division",
            "profile.department",
            "profile.costCenter",
            "profile.employeeNumber",
            "profile.mobilePhone",
            "profile.primaryPhone",
            "profile.streetAddress",
            "profile.city",
            "profile.state",
            "profile.zipCode",
            "profile.countryCode",
            "GROUPS"
        )
    );

    OktaConnector(
        final ConnectorService connectorService,
        final AtlasUserAdapter atlasUserAdapter,
        final OktaConnectorConfiguration configuration,
        final boolean newConnector,
        final long lastUpdated
    ) throws ConfigurationFailedException {
        // The last argument is the classpath location of the JSON template that supplies the
        // default attribute mappings for this connector type.
        super(
            connectorService,
            atlasUserAdapter,
            configuration,
            newConnector,
            lastUpdated,
            "/data/usersyncAttributeMappingTemplates/OktaConnector.json"
        );
    }

    /**
     * Fetch users from okta and update / create entities accordingly.
     */
    @Override
    protected void doSync(
        @Nonnull final SyncFunction syncFunction,
        @Nonnull final SyncStatusFacade syncStatusFacade
    ) {
        // With required groups configured, only members of those groups are fetched. Otherwise
        // every user is fetched and any group filtering is left to later stages.
        if (getRequiredGroupCheckerHolder().hasRequiredGroupsConfigured()) {
            fetchUsersFromRequiredGroups(syncFunction, syncStatusFacade);
        } else {
            fetchAllUsers(syncFunction, syncStatusFacade);
        }
    }

    @Override
    @Nonnull
    public FindUserResult findUser(
        @Nonnull final String identifier,
        final MapStructuredData additionalData
    ) {
        // The null facade keeps a single lookup from writing into any running sync status.
        final SyncStatusFacade syncStatusFacade = SyncStatusFacade.nullFacade();
        final HttpUrl url = getUsersUrlBase().addPathSegment(identifier).build();
        final ResponseWrapper oktaResponse = performGetRequest(url.toString(), true, syncStatusFacade);

        // A 404 maps to notFound, while any other failure returns failed with the response
        // message, so callers can tell a missing user from a broken request.
        if (oktaResponse.isNotFound()) {
            return FindUserResult.notFound();
        }
        if (!oktaResponse.isSuccess()) {
            return FindUserResult.failed(oktaResponse.getMessage());
        }
        final StructuredData userAttributes = oktaResponse.getBodyAsStructuredData();
        // Deprovisioned users are treated like missing ones, which matches the bulk sync, where
        // they are skipped.
        if (STATUS_DEPROVISIONED.equals(userAttributes.findString(STATUS_EXPRESSION))) {
            return FindUserResult.notFound();
        }
        final String userIdentifier = userAttributes.findString(OKTA_ATTRIBUTE_ID_EXPRESSION);
        if (userIdentifier == null) {
            return FindUserResult.failed("userIdentifier is null, that's unexpected here.");
        }

        try {
            // The groups are fetched by the Okta id taken from the response rather than by the
            // identifier passed in, since the two can differ.
            final Set<ConnectorGroup> groupsForUser = fetchGroupsForUser(userIdentifier, syncStatusFacade);
            final Set<String> groupsNamesForUser = groupsForUser.stream()
                .map(ConnectorGroup::getName)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
            userAttributes.put("GROUPS", groupsNamesForUser);

            // The required group checks run only when the configuration does not waive them for
            // single user syncs. Otherwise the user is returned as found regardless of group
            // membership.
            if (!configuration.isIgnoreRequiredConnectorGroupsOnSingleUserSync()) {
                // With the server filter enabled and the user in none of its groups, the user is
                // pre-filtered at once. In every other case, including a server filter match, the
                // local checker still decides.
                if (
                    configuration.isUseRequiredConnectorGroupsServerFilter() &&
                    !isUserInRequiredServerGroup(groupsNamesForUser, syncStatusFacade)
                ) {
                    return FindUserResult.preFiltered(userAttributes);
                } else if (!matchesLocalRequiredGroupChecker(groupsForUser)) {
                    return FindUserResult.preFiltered(userAttributes);
                }
            }

            return FindUserResult.found(userAttributes);
        } catch (final HTTPRequestFailedException | RequiredGroupCheckFailedException e) {
            return FindUserResult.failed(e);
        }
    }

    /**
     * Asks the server-filtered group search for the required groups, and stops paging as soon as a
     * page contains one of the user's group names. It then reports whether any returned group name
     * is among the user's groups.
     */
    private boolean isUserInRequiredServerGroup(final Set<String> assignedGroups, final SyncStatusFacade syncStatusFacade) {
        final Set<ConnectorGroup> connectorGroups = fetchRequiredConnectorGroups(
            getRequiredGroupCheckerHolder(),
            syncStatusFacade,
            groupsToTest -> groupsToTest.stream().map(ConnectorGroup::getName).anyMatch(assignedGroups::contains)
        );

        return connectorGroups.stream().map(ConnectorGroup::getName).anyMatch(assignedGroups::contains);
    }

    public void fetchAllUsers(
        @Nonnull final SyncFunction syncFunction,
        @Nonnull final SyncStatusFacade syncStatusFacade
    ) {
        // Each page is given its own empty seen-set, so duplicates are only skipped within a page;
        // Okta's paging over all users is relied on not to repeat anyone.
        syncStatusFacade.add("No required groups set, syncing all users.", LogLevel.DEBUG, logger);

        //Initial url build from config, later updated from next link in response
        HttpUrl nextPageUrl = null;

        do {
            final ResponseWrapper response;
            final HttpUrl url;

            // Only the first request is built here, with the configured page size. Later requests
            // use the next link from the response as it stands, since that link already carries
            // the cursor and limit.
            if (nextPageUrl == null) {
                url =
                    getUsersUrlBase()
                        .addQueryParameter(PARAMETER_LIMIT, String.valueOf(configuration.getPageSize()))
                        .build();
            } else {
                logger.debug("Fetching next page of users.");
                url = nextPageUrl;
            }
            response = syncUsersPage(url, syncFunction, syncStatusFacade, new HashSet<>());
            // A failed page has no next link, so the loop ends after syncUsersPage has marked the
            // sync as failed.
            nextPageUrl = parseNextPageUrl(response);

            SyncStatus syncStatus = syncStatusFacade.getSyncStatus();
            if (syncStatus != null) {
                final int resultCount = syncStatus.getResultCount();
                // Memory is logged when the result count is a multiple of 100 at the end of a
                // page, zero included. With a page size of 200, for example, the count lands on a
                // multiple after every full page.
                if (resultCount % 100 == 0) {
                    trackMemoryUsage(syncStatusFacade, "after processing " + resultCount + " users");
                }
            }
        } while (syncStatusFacade.isRunning() && nextPageUrl != null);
    }

    public void fetchUsersFromRequiredGroups(
        @Nonnull final SyncFunction syncFunction,
        @Nonnull final SyncStatusFacade syncStatusFacade
    ) {
        final Set<String> requiredGroupIds;
        try {
            // Only the group ids are kept, because the member listing URL is /groups/<id>/users.
            requiredGroupIds = fetchRequiredConnectorGroups(getRequiredGroupCheckerHolder(), syncStatusFacade)
                .stream()
                .map(ConnectorGroup::getId)
                .collect(Collectors.toSet());
        } catch (final RequiredGroupCheckFailedException e) {
            // If the required groups cannot be resolved, the whole sync fails rather than syncing
            // with an incomplete set of groups.
            syncStatusFacade.fail(e, logger);
            return;
        }

        syncStatusFacade.add("Syncing members of " + requiredGroupIds.size() + " groups", LogLevel.DEBUG, logger);
        // Resolving the groups can itself end the sync, for example through a cancel while paging
        // or a non-list response, so this check stops before any member request is made.
        if (!syncStatusFacade.isRunning()) {
            return;
        }
        // Shared by all groups, so a user who belongs to several required groups is synced only
        // once.
        final Set<String> seenUserIdentifiers = new HashSet<>();

        for (String requiredGroupId : requiredGroupIds) {
            //Initial url build from config, later updated from next link in response
            HttpUrl nextPageUrl = null;

            do {
                final ResponseWrapper response;
                final HttpUrl url;
                if (nextPageUrl == null) {
                    url = getGroupsUrlBase()
                        .addPathSegment(requiredGroupId)
                        .addPathSegment(PATH_SEGMENT_USERS)
                        .addQueryParameter(PARAMETER_LIMIT, String.valueOf(configuration.getPageSize()))
                        .build();
                } else {
                    url = nextPageUrl;
                }
                response = syncUsersPage(url, syncFunction, syncStatusFacade, seenUserIdentifiers);
                nextPageUrl = parseNextPageUrl(response);

                SyncStatus syncStatus = syncStatusFacade.getSyncStatus();
                if (syncStatus != null) {
                    final int resultCount = syncStatus.getResultCount();
                    if (resultCount % 100 == 0) {
                        trackMemoryUsage(syncStatusFacade, "after processing " + resultCount + " users");
                    }
                }
            } while (syncStatusFacade.isRunning() && nextPageUrl != null);
            // Without this check, a cancel inside the inner loop would only break that loop, and
            // the outer loop would start paging the next group.
            if (!syncStatusFacade.isRunning()) {
                return;
            }
        }
    }

    /**
     * Fetches one page of users, syncs each new user on it and returns the raw response, so the
     * caller can read the Link header for the next page. The seenUserIdentifiers set is updated in
     * place.
     */
    public ResponseWrapper syncUsersPage(
        @Nonnull final HttpUrl url,
        @Nonnull final SyncFunction syncFunction,
        @Nonnull final SyncStatusFacade syncStatusFacade,
        @Nonnull final Set<String> seenUserIdentifiers
    ) {
        final ResponseWrapper oktaResponse = performGetRequest(url.toString(), true, syncStatusFacade);
        // A failed page fails the entire sync through the facade. The response is still returned,
        // and since it has no next link the caller's paging ends.
        if (!oktaResponse.isSuccess()) {
            syncStatusFacade.fail(
                "This usually means that we were not able to connect to Okta or did not get a reply. " +
                "Please check your network connection and make sure that Okta's endpoints are reachable. " +
                "(see https://wiki.vendor.example/go/idpEndpoints) " +
                "Error message: " + oktaResponse.getMessage(),
                oktaResponse.getCode(),
                oktaResponse.getMessage(),
                oktaResponse.getBody(),
                logger
            );
            return oktaResponse;
        }

        // The body is expected to be a JSON array of user objects, and each element is handled as
        // its own StructuredData.
        for (StructuredData currentUserAttributes : oktaResponse.getBodyAsStructuredData().asList()) {
            // The running state is checked before each user, so a cancel takes effect within a
            // page and not only between pages.
            if (!syncStatusFacade.isRunning()) {
                return oktaResponse;
            }

            final String userIdentifier = currentUserAttributes.findString(OKTA_ATTRIBUTE_ID_EXPRESSION);
            if (userIdentifier == null) {
                // A user without an id is logged as a partial failure and skipped, while the rest
                // of the page goes on.
                syncStatusFacade.failPartially("userIdentifier is null, that's unexpected here.", logger);
                continue;
            }
            if (seenUserIdentifiers.contains(userIdentifier)) {
                logger.debug("Skipping already synced user {}", userIdentifier);
                continue;
            }
            // The id is recorded before the status check, so a deprovisioned user also counts as
            // seen and is skipped if it turns up again.
            seenUserIdentifiers.add(userIdentifier);

            if (!STATUS_DEPROVISIONED.equals(currentUserAttributes.findString(STATUS_EXPRESSION))) {
                try {
                    // The group names are stored as a list under "GROUPS", the same attribute that
                    // CONNECTOR_ATTRIBUTES offers for mapping. Groups without a name are left out.
                    currentUserAttributes.put(
                        "GROUPS",
                        fetchGroupsForUser(userIdentifier, syncStatusFacade)
                            .stream()
                            .map(ConnectorGroup::getName)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList())
                    );
                    syncFunction.accept(currentUserAttributes.asMap());
                } catch (final HTTPRequestFailedException e) {
                    // If the group lookup fails, only this user is lost: the user is not passed to
                    // the sync function and the loop moves on to the next user.
                    syncStatusFacade.failPartially(
                        "Could not retrieve groups. " +
                        "This is usually caused by networking issues when connecting to Okta.",
                        e,
                        logger
                    );
                }
            }
        }

        return oktaResponse;
    }

    @Override
    protected void applyRateLimitRulesAndWait(
        @Nonnull final ResponseWrapper response,
        final int retryCount,
        final int maxRetries,
        @Nonnull final SyncStatusFacade syncStatusFacade
    ) throws RequestFailedException {
        // Rate limit handling is skipped only when the response is not a 429 and the configured
        // threshold is zero or negative. A 429 is always processed, whatever the configuration.
        if (response.getCode() != HTTP_STATUS_TOO_MANY_REQUESTS && getConfiguration().getRateLimitThreshold() <= 0) {
            syncStatusFacade.add(
                "Rate limit handling disabled in connector configuration.",
                LogLevel.DEBUG,
                logger
            );
            return;
        }
        // The retry budget is checked before the headers are read, so once retryCount reaches
        // maxRetries the request fails, even when the headers show no shortage.
        if (retryCount >= maxRetries) {
            throw new RequestFailedException(
                "The request failed as it exceeded the maximum allowed number of retry attempts due to reaching the rate limit."
            );
        }

        final int rateLimitLimit;
        final int rateLimitRemaining;
        final int rateLimitReset;
        // All three headers must be present and integer. If any is missing or malformed, rate
        // limiting is skipped for this response and the request goes on without delay.
        try {
            rateLimitLimit =
                Integer.parseInt(Objects.requireNonNull(response.getHeader("X-Rate-Limit-Limit")));
            rateLimitRemaining =
                Integer.parseInt(Objects.requireNonNull(response.getHeader("X-Rate-Limit-Remaining")));
            rateLimitReset =
                Integer.parseInt(Objects.requireNonNull(response.getHeader("X-Rate-Limit-Reset")));
        } catch (NumberFormatException | NullPointerException e) {
            syncStatusFacade.add(
                "Could not parse rate limit headers, ignoring rate limiting",
                e,
                LogLevel.ERROR,
                logger
            );
            return;
        }

        // This is the share of the quota already used, in percent. For example, a limit of 600
        // with 150 remaining gives (1 - 150/600) * 100 = 75.
        final double rateLimitRatio = (1 - (double) rateLimitRemaining / (double) rateLimitLimit) * 100;
        logger.trace(
            "X-Rate-Limit-Limit: {}, X-Rate-Limit-Remaining: {}, X-Rate-Limit-Reset: {}, Ratio: {}",
            rateLimitLimit,
            rateLimitRemaining,
            rateLimitReset,
            rateLimitRatio
        );

        // Below the threshold there is no wait. With a threshold of 80, a ratio of 75 goes on at
        // once, while a 429 waits no matter what the ratio is.
        if (response.getCode() != HTTP_STATUS_TOO_MANY_REQUESTS &&
            rateLimitRatio < configuration.getRateLimitThreshold()
        ) {
            logger.trace("Rate limit ratio is below configured rate limit threshold, continuing without delay.");
            return;
        }

        // X-Rate-Limit-Reset is read as epoch seconds. Between 0 and 9,999 ms of random jitter is
        // added, so a reset at second 1,700,000,000 resumes somewhere before second 1,700,000,010.
        final Instant rateLimitResetInstant =
            Instant.ofEpochSecond(rateLimitReset).plusMillis(RANDOM.nextInt(10_000));
        syncStatusFacade.add(
            "Rate limit threshold reached, sync will resume on " + rateLimitResetInstant,
            null,
            LogLevel.INFO,
            logger
        );

        // The loop waits until the reset instant. checkCancel runs on every pass, so a cancelled
        // sync stops waiting within about one second.
        while (Instant.now().isBefore(rateLimitResetInstant)) {
            syncStatusFacade.checkCancel();

            final long secondsRemaining = Duration.between(Instant.now(), rateLimitResetInstant)
                .toMillis() / 1000;
            logger.debug("Rate limit threshold reached, waiting for {} more seconds.", secondsRemaining);
            try {
                // Wait in one-second steps so a cancellation is noticed
                //noinspection BusyWait
                Thread.sleep(1000);
            } catch (final InterruptedException e) {
                syncStatusFacade.add("Interrupted during sleep, cancelling sync", LogLevel.WARN, logger);
                // The interrupt flag is set again so that code further up the stack can still see
                // it, and the sync is cancelled instead of resuming early.
                Thread.currentThread().interrupt();
                syncStatusFacade.cancel();
                return;
            }
        }
    }

    @Nonnull
    public HttpUrl.Builder getUrlBase() {
        // Builds the URL for every endpoint: https, the configured Okta domain as host, then the
        // path /api/v1. Each call returns a new builder, so callers may add segments without
        // affecting one another.
        return new HttpUrl.Builder()
            .scheme("https")
            .host(getConfiguration().getOktaDomain())
            .addPathSegment("api")
            .addPathSegment("v1");
    }

    @Nonnull
    public HttpUrl.Builder getUsersUrlBase() {
        return getUrlBase().addPathSegment(PATH_SEGMENT_USERS);
    }

    @Nonnull
    public HttpUrl.Builder getGroupsUrlBase() {
        return getUrlBase().addPathSegment(PATH_SEGMENT_GROUPS);
    }

    @Nullable
    public static HttpUrl parseNextPageUrl(final ResponseWrapper response) {
        // Each Link header value is checked on its own. The first value that matches in full is
        // parsed, and null means there is no next page, which ends every paging loop here.
        for (String linkHeader : response.getHeaders("Link")) {
            final Matcher m = HEADER_LINK_REGEX.matcher(linkHeader);
            if (m.matches()) {
                // HttpUrl.parse returns null for a url it cannot parse, so a malformed next link
                // also ends paging.
                return HttpUrl.parse(m.group(1));
            }
        }
        return null;
    }

    @Nonnull
    public ResponseWrapper fetchGroupsPage(
        @Nullable final HttpUrl fetchUrl,
        @Nonnull final SyncStatusFacade syncStatusFacade
    ) {
        final HttpUrl url;

        // A null URL requests the first page of all groups with the configured limit. Any other
        // URL is used as given, which lets callers pass next links or their own group URLs.
        if (fetchUrl == null) {
            url = getGroupsUrlBase()
                .addQueryParameter(PARAMETER_LIMIT, String.valueOf(configuration.getPageSize()))
                .build();
        } else {
            url = fetchUrl;
        }

        return performGetRequest(url.toString(), true, syncStatusFacade);
    }

    @Override
    public Set<ConnectorGroup> fetchRequiredConnectorGroups(
        @Nonnull final RequiredGroupCheckerHolder requiredGroupCheckerHolder,
        @Nonnull final SyncStatusFacade syncStatusFacade
    ) throws RequiredGroupCheckFailedException {
        // Without a stop condition, every page of matching groups is fetched.
        return fetchRequiredConnectorGroups(requiredGroupCheckerHolder, syncStatusFacade, null);
    }

    @Nonnull
    public Set<ConnectorGroup> fetchRequiredConnectorGroups(
        @Nonnull final RequiredGroupCheckerHolder requiredGroupCheckerHolder,
        @Nonnull final SyncStatusFacade syncStatusFacade,
        @Nullable final Predicate<Set<ConnectorGroup>> stopCondition
    ) throws RequiredGroupCheckFailedException {
        syncStatusFacade.add("Calculating required groups...", LogLevel.DEBUG, logger);

        final RequiredConnectorGroupsIterator requiredConnectorGroupsIterator = new RequiredConnectorGroupsIterator(
            requiredGroupCheckerHolder,
            syncStatusFacade,
            stopCondition
        );
        final Set<ConnectorGroup> requiredConnectorGroups = new HashSet<>();
        // Pages are combined until the iterator runs out or the sync stops running. A cancel can
        // therefore return only the groups collected so far.
        while (syncStatusFacade.isRunning() && requiredConnectorGroupsIterator.hasNext()) {
            requiredConnectorGroups.addAll(requiredConnectorGroupsIterator.next());
        }

        return requiredConnectorGroups;
    }

    @Nonnull
    public Set<ConnectorGroup> fetchGroupsForUser(
        @Nonnull final String userIdentifier,
        @Nonnull final SyncStatusFacade syncStatusFacade
    ) throws HTTPRequestFailedException {
        // Groups are gathered into a set across all pages of /users/<id>/groups.
        final Set<ConnectorGroup> groups = new HashSet<>();

        HttpUrl nextPageUrl = null;

        do {
            final HttpUrl url;

            if (nextPageUrl == null) {
                url =
                    getUsersUrlBase()
                        .addPathSegment(userIdentifier)
                        .addPathSegment(PATH_SEGMENT_GROUPS)
                        .addQueryParameter(PARAMETER_LIMIT, String.valueOf(configuration.getPageSize()))
                        .build();
            } else {
                url = nextPageUrl;
            }

            final ResponseWrapper groupResponse = fetchGroupsPage(url, syncStatusFacade);

            // Unlike the user paging, a failed group page throws instead of failing the sync, and
            // each caller decides how to handle it.
            if (!groupResponse.isSuccess()) {
                throw new HTTPRequestFailedException(groupResponse);
            }

            groups.addAll(parseGroupWithJackson(groupResponse));

            nextPageUrl = parseNextPageUrl(groupResponse);
        } while (nextPageUrl != null && syncStatusFacade.isRunning());
        return groups;
    }

    private Set<ConnectorGroup> parseGroupWithJackson(@Nonnull final ResponseWrapper groupResponse) {
        final Set<ConnectorGroup> connectorGroups = new HashSet<>();
        final JsonNode groupData = groupResponse.getBodyAsJsonNode();
        // A body that is not an array yields an empty set.
        if (groupData.isArray()) {
            for (JsonNode jsonGroup : groupData) {
                // path() returns a missing node for an absent field, and asText() turns that into
                // an empty string, so the emptiness test drops groups that have no id or no
                // profile.name.
                final String id = jsonGroup.path("id").asText();
                final String name = jsonGroup.path("profile").path("name").asText();
                if (id != null && !id.isEmpty() && name != null && !name.isEmpty()) {
                    connectorGroups.add(
                        new ConnectorGroup(
                            id,
                            name,
                            configuration.isUseRequiredConnectorGroupsGroovy() ? JSONUtil.asJson(jsonGroup) : "{}"
                        )
                    );
                }
            }
        }
        return connectorGroups;
    }

    @Override
    @Nonnull
    public Class<OktaConnectorConfiguration> getConfigurationClass() {
        return OktaConnectorConfiguration.class;
    }

    @Override
    @Nonnull
    public String getTypeDisplayName() {
        return "Okta";
    }

    @Override
    @Nonnull
    public List<String> getConnectorAttributes() {
        return CONNECTOR_ATTRIBUTES;
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }

    @Override
    public boolean isCanUseRequiredConnectorGroupsGroovy() {
        return true;
    }

    @Override
    public boolean isCanFetchRequiredConnectorGroups() {
        return true;
    }

    @Override
    protected boolean reauthenticateConnector() {
        return false;
    }

    @Override
    @Nonnull
    protected String getAuthorizationHeaderValue() {
        // Okta API tokens are sent with the SSWS authorization scheme.
        return "SSWS " + configuration.getApiToken();
    }

    @Override
    @Nonnull
    public List<ConnectionTestResultEntity.EndpointResult> doConnectionTest() {
        List<ConnectionTestResultEntity.EndpointResult> tests = new ArrayList<>();
        final SyncStatusFacade syncStatusFacade = SyncStatusFacade.nullFacade();

        // Each test requests a single record (limit=1), which checks both reachability and
        // permissions while keeping the response small.
        tests.add(
            runSpecificConnectionTest(
                getUsersUrlBase().addQueryParameter(PARAMETER_LIMIT, "1").build(),
                syncStatusFacade,
                "Fetch User"
            )
        );

        tests.add(
            runSpecificConnectionTest(
                getGroupsUrlBase().addQueryParameter(PARAMETER_LIMIT, "1").build(),
                syncStatusFacade,
                "Fetch Group"
            )
        );

        return tests;
    }

    private ConnectionTestResultEntity.EndpointResult runSpecificConnectionTest(
        @Nonnull final HttpUrl url,
        @Nonnull final SyncStatusFacade syncStatusFacade,
        @Nonnull final String testName
    ) {
        // A test counts as passed only on status 200 exactly. The code and body are returned in
        // every case, so the user can see why an endpoint failed.
        final ResponseWrapper response = performGetRequest(url.toString(), false, false, syncStatusFacade);
        return ConnectionTestResultEntity.EndpointResult.create(
            testName,
            url.toString(),
            response.getCode() == 200,
            String.valueOf(response.getCode()),
            response.getBody()
        );
    }

    @Override
    public boolean isCanUseRequiredConnectorGroupsServerFilter() {
        return true;
    }

    /**
     * Lazily pages through the Okta groups, one page per call to next(), and returns only the
     * groups that pass the local required group checker. The next link is kept between calls.
     */
    private class RequiredConnectorGroupsIterator implements Iterator<Collection<ConnectorGroup>> {

        @Nullable
        private final Predicate<Set<ConnectorGroup>> stopCondition;

        @Nonnull
        private final SyncStatusFacade syncStatusFacade;

        @Nonnull
        private final RequiredGroupCheckerHolder requiredGroupCheckerHolder;

        /**
         * Holds the URL of the next page to fetch; null means iteration is finished.
         */
        @Nullable
        private HttpUrl nextPageUrl;

        public RequiredConnectorGroupsIterator(
            @Nonnull final RequiredGroupCheckerHolder requiredGroupCheckerHolder,
            @Nonnull final SyncStatusFacade syncStatusFacade,
            @Nullable final Predicate<Set<ConnectorGroup>> stopCondition
        ) {
            this.requiredGroupCheckerHolder = requiredGroupCheckerHolder;
            this.syncStatusFacade = syncStatusFacade;
            this.stopCondition = stopCondition;
            // When a server filter checker is configured, its filter is sent as the Okta search
            // parameter, so Okta returns only matching groups. The first URL has no limit
            // parameter, because fetchGroupsPage adds one only when it is given null.
            final HttpUrl.Builder urlBuilder = getGroupsUrlBase();
            final Optional<ServerFilterBasedRequiredGroupChecker> serverFilterBasedRequiredGroupChecker =
                this.requiredGroupCheckerHolder.getServerFilterBasedRequiredGroupChecker();
            serverFilterBasedRequiredGroupChecker.ifPresent(filterBasedRequiredGroupChecker ->
                urlBuilder.addQueryParameter("search", filterBasedRequiredGroupChecker.getCustomServerFilter())
            );
            this.nextPageUrl = urlBuilder.build();
        }

        @Override
        public boolean hasNext() {
            return nextPageUrl != null;
        }

        @Override
        public Collection<ConnectorGroup> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // Each call makes exactly one HTTP request. Failures are thrown, so they end the whole
            // group resolution.
            final ResponseWrapper responseWrapper = fetchGroupsPage(nextPageUrl, syncStatusFacade);
            if (!responseWrapper.isSuccess()) {
                // 401 and 403 are reported as a token problem, 400 usually comes from an invalid
                // search filter and gets Okta's own explanation, and any other status is treated
                // as a connection failure.
                if (responseWrapper.getCode() == 401 || responseWrapper.getCode() == 403) {
                    throw new RequiredGroupCheckFailedException("Please check if the API token is valid.");
                } else if (responseWrapper.getCode() == 400) {
                    final String errorSummary = responseWrapper
                        .getBodyAsStructuredData()
                        .findString(StructuredData.prepareFind("errorSummary"));
                    // Joins the errorSummary of each entry in errorCauses with spaces. For
                    // example, a summary "Invalid search" with causes "A" and "B" gives the reason
                    // "Invalid search A B".
                    final String errorCauses = String.join(
                        " ",
                        responseWrapper
                            .getBodyAsStructuredData()
                            .findOrEmpty(
                                StructuredData.prepareFind("errorCauses.collect{it.errorSummary}")
                            )
                            .asStringList()
                    )
                        .trim();
                    String reason = errorSummary != null ?
                        errorSummary :
                        "Okta returned status code 400 (Bad Request), but no reason was provided in the response.";
                    reason = StringUtil.isNullOrEmpty(errorCauses) ? reason : reason + " " + errorCauses;
                    throw new RequiredGroupCheckFailedException(reason);
                } else {
                    throw new RequiredGroupCheckFailedException(
                        "Fetching groups failed. This usually means that we were not able to connect to Okta or did not get a reply. " +
                        "Please check your network connection and make sure that Okta's endpoints are reachable. " +
                        "(see https://wiki.vendor.example/go/idpEndpoints) " +
                        "Error message: " + responseWrapper.getMessage()
                    );
                }
            }

            final JsonNode groupData = responseWrapper.getBodyAsJsonNode();
            // A body that is not a list fails the sync and ends iteration. The empty set is
            // returned so that the caller's loop stops cleanly.
            if (!groupData.isArray()) {
                syncStatusFacade.fail("Group response is no list", logger);
                logger.warn("Unexpected group-data {}", groupData);
                nextPageUrl = null;
                return Collections.emptySet();
            }

            // Groups without an id are dropped by createConnectorGroup returning null, and the
            // rest must pass the local checker before they are kept.
            final Set<ConnectorGroup> connectorGroups = StreamSupport
                .stream(groupData.spliterator(), false)
                .map(this::createConnectorGroup)
                .filter(Objects::nonNull)
                .filter(connectorGroup -> matchesLocalRequiredGroupChecker(
                    connectorGroup,
                    requiredGroupCheckerHolder
                ))
                .collect(Collectors.toSet());

            // A stop condition that is satisfied by this page's groups ends iteration early, even
            // if Okta reports more pages. isUserInRequiredServerGroup uses this to stop at the
            // first group that matches.
            if (stopCondition != null && stopCondition.test(connectorGroups)) {
                nextPageUrl = null;
            } else {
                nextPageUrl = parseNextPageUrl(responseWrapper);
            }

            return connectorGroups;
        }

        @Nullable
        private ConnectorGroup createConnectorGroup(@Nonnull JsonNode group) {
            final String id = group.path("id").asText();
            final String name = group.path("profile").path("name").asText();
            if (StringUtil.isNullOrEmpty(id)) {
                // The check avoids serializing the group to JSON when debug logging is off.
                if (logger.isDebugEnabled()) {
                    logger.debug("Invalid group, id is null or empty: {}", JSONUtil.asJson(group));
                }
                return null;
            }
            return new ConnectorGroup(id, name, JSONUtil.asJson(group));
        }
    }
}
