package de.priritor.usersync.builtin.keycloak;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.data.StructuredDataException;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.ConnectorStorageWrapper;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.UserRelatedSyncException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckFailedException;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerHolder;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.AbstractOAuthConnector;
import de.priritor.usersync.spi.oauth.OAuthClientCredentialsFlow;
import de.priritor.usersync.spi.oauth.OAuthFlowFactory;

import groovy.lang.Script;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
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
 * Connects users from a Keycloak directory instance.
 */
public class KeycloakConnector extends AbstractOAuthConnector<KeycloakConnectorConfiguration> implements OAuthClientCredentialsFlow {

    static final String NAME = "Keycloak";
    private static final Logger logger = LoggerFactory.getLogger(KeycloakConnector.class);

    // intrinsic attributes, i.e. responded in the connector API
    public static final String KEYCLOAK_ATTRIBUTE_ID = "id";
    static final String KEYCLOAK_ATTRIBUTE_ENABLED = "enabled";
    static final String KEYCLOAK_ATTRIBUTE_USERNAME = "username";
    static final String KEYCLOAK_ATTRIBUTE_FIRSTNAME = "firstName";
    static final String KEYCLOAK_ATTRIBUTE_LASTNAME = "lastName";
    static final String KEYCLOAK_ATTRIBUTE_EMAIL = "email";
    private static final String PATH_SEGMENT_USERS = "users";
    private static final String PATH_SEGMENT_GROUPS = "groups";
    private static final String PATH_SEGMENT_MEMBERS = "members";
    private static final String QUERY_PARAMETER_FIRST = "first";
    private static final String QUERY_PARAMETER_MAX = "max";

    private static final String MESSAGE_INVALID_BASE_URL = "Invalid base url, please check your settings";

    /**
     * Expression to find the id attribute within group or user data.
     */
    private static final Script ID_EXPRESSION = StructuredData.prepareFind(KEYCLOAK_ATTRIBUTE_ID);
    /**
     * Expression to find the name attribute within group data.
     */
    private static final Script NAME_EXPRESSION = StructuredData.prepareFind("name");
    /**
     * Expression to find the group path within group data.
     */
    private static final Script PATH_EXPRESSION = StructuredData.prepareFind("path");
    /**
     * Expression to find the username within user data.
     */
    private static final Script KEYCLOAK_ATTRIBUTE_USERNAME_EXPRESSION = StructuredData.prepareFind(KEYCLOAK_ATTRIBUTE_USERNAME);

    private final OAuthClientCredentialsFlow oAuthClientCredentialsFlow;

    /**
     * Instantiates a new KeycloakConnector together with an embedded oAuth flow.
     *
     * @param connectorService    connectorService the connector is part of
     * @param atlasUserAdapter    the AtlasUser User Adapter
     * @param configuration       the configuration parsed from the serialized json holder
     * @param newConnector        true if this connector has just been created
     * @param lastUpdated         the last update timestamp
     * @throws ConfigurationFailedException configuration parsing failed
     */
    protected KeycloakConnector(@Nonnull ConnectorService connectorService, @Nonnull AtlasUserAdapter atlasUserAdapter, @Nonnull KeycloakConnectorConfiguration configuration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/KeycloakConnector.json");
        // The OAuth flow reuses the superclass HTTP wrapper and keeps its token state in connector
        // storage keyed by this connector's unique id.
        oAuthClientCredentialsFlow = OAuthFlowFactory.createClientCredentialsFlow(httpWrapper, connectorService.getBaseUrl(), getTokenUrl(), getConfiguration().getClientId(),
                getConfiguration().getClientSecret(), getScope(), new ConnectorStorageWrapper(getUniqueId(), connectorService.getConnectorStorageManager()));
    }

    @Override
    protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        try {
            // With required groups configured, only members of matching groups are synced.
            // Otherwise every user in the realm is paged through.
            if (getRequiredGroupCheckerHolder().hasRequiredGroupsConfigured()) {
                fetchUsersFromRequiredGroups(syncFunction, syncStatusFacade);
            } else {
                fetchAllUsers(syncFunction, syncStatusFacade);
            }
        } catch (GeneralSyncException e) {
            // A general failure aborts the whole sync and is recorded on the facade instead of
            // propagating.
            syncStatusFacade.fail(e.getMessage(), e, logger);
        }
    }

    /**
     * Fetches all required connector groups by paging of the groups available on the connector side
     * and filtering them by running the local required group checker against every result.
     *
     * @param requiredGroupCheckerHolder the required group checker holder
     * @param syncStatusFacade           sync status facade
     * @return set of required connector groups, never null
     * @throws GeneralSyncException If connector-side API calls are failing
     */
    @Nonnull
    @Override
    public Set<ConnectorGroup> fetchRequiredConnectorGroups(@Nonnull RequiredGroupCheckerHolder requiredGroupCheckerHolder, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        syncStatusFacade.add("Started processing required groups, please wait...", null, SyncStatusFacade.LogLevel.DEBUG, logger);
        int totalGroupCount = 0;
        int pageGroupCount;
        final Set<ConnectorGroup> requiredConnectorGroups = new HashSet<>();
        do {
            // Cancellation is checked before every page request, so a cancelled sync stops between
            // pages.
            syncStatusFacade.checkCancel();
            HttpUrl url = getUrlBuilderForRealm()
                    .addPathSegment(PATH_SEGMENT_GROUPS)
                    .addQueryParameter(QUERY_PARAMETER_FIRST, String.valueOf(totalGroupCount))
                    .addQueryParameter(QUERY_PARAMETER_MAX, String.valueOf(configuration.getBatchSize()))
                    .build();
            ResponseWrapper responseWrapper = performGetRequest(url.toString(), syncStatusFacade);
            if (!responseWrapper.isSuccess()) {
                throw new RequiredGroupCheckFailedException("Fetching required groups failed: " + responseWrapper.getCode() + ": " + responseWrapper.getMessage());
            }
            JsonNode groups = responseWrapper.getBodyAsJsonNode();
            if (!groups.isArray()) {
                throw new RequiredGroupCheckFailedException("Group result is no list");
            }
            // find required connector groups on this page (and subGroups)
            pageGroupCount = parseRequiredGroups(groups, requiredGroupCheckerHolder, requiredConnectorGroups);
            totalGroupCount += pageGroupCount;
            // The status message updates only when the running total lands exactly on a multiple
            // of 100. With a batch size of 50 it updates every second page, and with a batch size
            // of 30 it first updates at 300.
            if (totalGroupCount % 100 == 0) {
                syncStatusFacade.setStatusMessage("Processed " + totalGroupCount + " groups, please wait...");
            }
        } while (pageGroupCount == configuration.getBatchSize());
        syncStatusFacade.add("Finished processing " + totalGroupCount + " groups.", null, SyncStatusFacade.LogLevel.DEBUG, logger);
        return requiredConnectorGroups;
    }

    /**
     * Recursively extracts all required connector groups from a parsed result set of known groups.
     *
     * @param groups                   all available/fetched groups from the connector
     * @param requiredGroupCheckerHolder the required group checker holder
     * @param requiredConnectorGroups    target set for all required connector groups
     * @return the number of groups parsed
     */
    private static int parseRequiredGroups(@Nonnull JsonNode groups, @Nonnull RequiredGroupCheckerHolder requiredGroupCheckerHolder, @Nonnull Set<ConnectorGroup> requiredConnectorGroups) {
        StreamSupport.stream(groups.spliterator(), false)
                     .map(KeycloakConnector::createConnectorGroup)
                     .filter(Objects::nonNull)
                     .filter(connectorGroup -> matchesLocalRequiredGroupChecker(connectorGroup, requiredGroupCheckerHolder))
                     .forEach(requiredConnectorGroups::add);
        StreamSupport.stream(groups.spliterator(), false)
                     .forEach(jsonNode -> {
                         // path() yields a missing node rather than null when subGroups is absent.
                         // Iterating a missing node yields nothing, so the recursion ends at leaf
                         // groups without a null check.
                         JsonNode subGroups = jsonNode.path("subGroups");
                         parseRequiredGroups(subGroups, requiredGroupCheckerHolder, requiredConnectorGroups);
                     });
        // Only the top-level entries of this page are counted, never the nested subGroups. The
        // caller uses this count as the paging offset, so counting subgroups would skip top-level
        // groups on the next request.
        return groups.size();
    }

    /**
     * Fetches only the users from groups matching the configured `required connector groups` setting on the connector.
     *
     * @param syncFunction     the consumer to which all users are reported
     * @param syncStatusFacade sync status facade
     * @throws GeneralSyncException if fetching required groups or group members failed
     */
    private void fetchUsersFromRequiredGroups(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        Set<ConnectorGroup> requiredConnectorGroups = fetchRequiredConnectorGroups(getRequiredGroupCheckerHolder(), syncStatusFacade);
        // When required groups are configured but none match, nothing is synced. The connector
        // does not fall back to fetching all users.
        if (requiredConnectorGroups.isEmpty()) {
            syncStatusFacade.add("No matching required groups found. No users will be synced.", null, SyncStatusFacade.LogLevel.DEBUG, logger);
            return;
        }
        // Groups without a name are left out of the log text but are still synced.
        String namesOfRequiredGroups = requiredConnectorGroups.stream()
                                                              .map(ConnectorGroup::getName)
                                                              .filter(Objects::nonNull)
                                                              .collect(Collectors.joining(", "));
        syncStatusFacade.add("Fetch users of " + requiredConnectorGroups.size() + " required groups: " + namesOfRequiredGroups, null, SyncStatusFacade.LogLevel.DEBUG, logger);
        final Set<String> seenUserIdentifiers = new HashSet<>();
        for (ConnectorGroup requiredGroup : requiredConnectorGroups) {
            int fetchedUserCountTotal = 0;
            int fetchedUserCountPage;
            do {
                syncStatusFacade.checkCancel();
                HttpUrl url = getUrlBuilderForRealm()
                        .addPathSegment(PATH_SEGMENT_GROUPS)
                        .addPathSegment(requiredGroup.getId())
                        .addPathSegment(PATH_SEGMENT_MEMBERS)
                        .addQueryParameter(QUERY_PARAMETER_FIRST, String.valueOf(fetchedUserCountTotal))
                        .addQueryParameter(QUERY_PARAMETER_MAX, String.valueOf(configuration.getBatchSize()))
                        .build();
                // A failed page returns -1, which never equals the batch size, so the loop for
                // this group stops. The failure has already been reported through the facade. The
                // seen-set is shared across all required groups, so a user who is a member of
                // several of them is reported only once.
                fetchedUserCountPage = fetchUsersPage(syncFunction, syncStatusFacade, url.toString(), seenUserIdentifiers);
                fetchedUserCountTotal += fetchedUserCountPage;
            } while (fetchedUserCountPage == configuration.getBatchSize());
        }
    }

    /**
     * Fetches all users without any group filtering by paging of the users available on the connector side
     *
     * @param syncFunction     the consumer to which all users are reported
     * @param syncStatusFacade sync status facade
     * @throws GeneralSyncException connector-side API calls are failing
     */
    private void fetchAllUsers(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        syncStatusFacade.add("Fetching users", SyncStatusFacade.LogLevel.DEBUG, logger);
        int fetchedUserCountTotal = 0;
        int fetchedUserCountPage;
        do {
            syncStatusFacade.checkCancel();
            HttpUrl url = getUrlBuilderForRealm()
                    .addPathSegment(PATH_SEGMENT_USERS)
                    .addQueryParameter(QUERY_PARAMETER_FIRST, String.valueOf(fetchedUserCountTotal))
                    .addQueryParameter(QUERY_PARAMETER_MAX, String.valueOf(configuration.getBatchSize()))
                    .build();
            // A fresh set per page means duplicates are suppressed only within one page. Users are
            // not tracked across pages in this mode.
            fetchedUserCountPage = fetchUsersPage(syncFunction, syncStatusFacade, url.toString(), new HashSet<>());
            fetchedUserCountTotal += fetchedUserCountPage;
        } while (fetchedUserCountPage == configuration.getBatchSize());
    }

    /**
     * Fetches a single page from a user result set by the provided url, for each user, the groups (again paged) are fetched.
     * <p>
     * The sync function is called for each received user.
     *
     * @param syncFunction        the consumer to which all users are reported
     * @param syncStatusFacade    sync status facade
     * @param url                 the paged user result url
     * @param seenUserIdentifiers a set of user uids previously seen, contains all users on this page
     * @return the number of users on this page, or -1 if fetching the page failed
     * @throws GeneralSyncException if fetching the user page or group sets failed
     */
    private int fetchUsersPage(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade, @Nonnull String url, @Nonnull Set<String> seenUserIdentifiers) throws GeneralSyncException {
        ResponseWrapper responseWrapper = performGetRequest(url, syncStatusFacade);
        if (!responseWrapper.isSuccess()) {
            syncStatusFacade.fail("Fetching users failed", responseWrapper.getCode(), responseWrapper.getMessage(), responseWrapper.getBody(), logger);
            // -1 ends every caller's paging loop because it can never match the batch size.
            return -1;
        }
        StructuredData responseData = responseWrapper.getBodyAsStructuredData();
        List<StructuredData> userList = responseData.asList();
        for (StructuredData userData : userList) {
            syncStatusFacade.checkCancel();
            // Users without an id cannot be deduplicated or have their groups fetched, so they are
            // skipped.
            String userid = userData.findString(ID_EXPRESSION);
            if (userid == null) {
                // The guard keeps skipped users from producing status entries when debug logging
                // is off.
                if (logger.isDebugEnabled()) {
                    syncStatusFacade.add("Skipping user with empty id", SyncStatusFacade.LogLevel.DEBUG, logger);
                }
                continue;
            }
            if (seenUserIdentifiers.contains(userid)) {
                logger.debug("Skipping already seen user {}", userid);
                continue;
            }
            // a user may be a member of several required groups
            seenUserIdentifiers.add(userid);
            try {
                MapStructuredData userMap = userData.asMap();
                Set<ConnectorGroup> groups = fetchGroupsForUser(userid, syncStatusFacade);
                // The key must stay identical to the "GROUPS" entry in CONNECTOR_ATTRIBUTES,
                // because that is how the synthetic group attribute is offered for mapping.
                userMap.put("GROUPS", extractGroupNamesFromGroup(groups));
                syncFunction.accept(userMap);
            } catch (UserRelatedSyncException e) {
                logger.error("Fetching groups for user {} failed, user attributes: {}", userid, JSONUtil.asJson(userData), e);
                syncStatusFacade.failPartially("Fetching groups for user " + userid + " failed", e, logger);
            }
        }
        // The count includes users skipped for a missing id or as already seen. The next offset
        // must advance by what the server returned, not by what was reported.
        return userList.size();
    }

    /**
     * Fetches the list of connector groups and its group-data for every group to which the provided user is assigned.
     *
     * @param identifier       the user id
     * @param syncStatusFacade sync status facade
     * @return set of connector groups, containing the complete set of group data fetched
     * @throws GeneralSyncException         failing connector-side API calls
     * @throws UserRelatedSyncException if fetching the groups of the user failed
     */
    @Nonnull
    private Set<ConnectorGroup> fetchGroupsForUser(@Nonnull String identifier, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException, UserRelatedSyncException {
        final Set<ConnectorGroup> allGroups = new HashSet<>();
        int fetchedGroupsCount;
        do {
            syncStatusFacade.checkCancel();
            // The offset is the number of distinct groups collected so far. The loop ends once a
            // page yields fewer groups than the batch size.
            Set<ConnectorGroup> groupsPage = fetchGroupsForUserPage(identifier, allGroups.size(), syncStatusFacade);
            fetchedGroupsCount = groupsPage.size();
            allGroups.addAll(groupsPage);
        } while (fetchedGroupsCount == configuration.getBatchSize());
        return allGroups;
    }

    /**
     * Fetches a single page of the groups result set
     *
     * @param identifier       the user id
     * @param offset           the page start offset
     * @param syncStatusFacade sync status facade
     * @return set of connector groups fetched
     * @throws GeneralSyncException    failing connector-side API calls
     * @throws UserRelatedSyncException if fetching the groups of the user failed
     */
    @Nonnull
    private Set<ConnectorGroup> fetchGroupsForUserPage(@Nonnull String identifier, int offset, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException, UserRelatedSyncException {
        HttpUrl url = getUrlBuilderForRealm()
                .addPathSegment(PATH_SEGMENT_USERS)
                .addPathSegment(identifier)
                .addPathSegment(PATH_SEGMENT_GROUPS)
                .addQueryParameter(QUERY_PARAMETER_FIRST, String.valueOf(offset))
                .addQueryParameter(QUERY_PARAMETER_MAX, String.valueOf(configuration.getBatchSize()))
                .build();
        ResponseWrapper responseWrapper = performGetRequest(url.toString(), syncStatusFacade);
        if (!responseWrapper.isSuccess()) {
            throw new UserRelatedSyncException("Fetching groups failed for user <" + identifier + "> " + responseWrapper.getMessage());
        }
        JsonNode groups = responseWrapper.getBodyAsJsonNode();
        return StreamSupport.stream(groups.spliterator(), false)
                            .map(KeycloakConnector::createConnectorGroup)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toSet());
    }

    /**
     * Creates a new connector group based on the group data json node by extracting `id` and `name`.
     * <p>
     * Groups won't be created if `id` is empty.
     *
     * @param group the single group json node
     * @return connector group or null if id is empty
     */
    @Nullable
    private static ConnectorGroup createConnectorGroup(@Nonnull JsonNode group) {
        // asText() on a missing field yields an empty string, not null. A group without an id is
        // therefore caught by the emptiness check below, and a group without a name gets an empty
        // name.
        String id = group.path(KEYCLOAK_ATTRIBUTE_ID).asText();
        String name = group.path("name").asText();
        if (StringUtil.isNullOrEmpty(id)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Invalid group, id is null or empty: {}", JSONUtil.asJson(group));
            }
            return null;
        }
        return new ConnectorGroup(id, name, JSONUtil.asJson(group));
    }

    /**
     * Extracts the group names from the details of a group, using all segments of the group path (if nested groups are configured).
     *
     * @param groups the set of connector groups to extract the group name information from, never null
     * @return set of group names, never null
     */
    @Nonnull
    private Set<String> extractGroupNamesFromGroup(@Nonnull Set<ConnectorGroup> groups) {
        return groups.stream()
                     .map(ConnectorGroup::getGroupDataAsStructuredData)
                     .map(groupData -> {
                         Set<String> groupNames = new HashSet<>();
                         if (configuration.isFetchNestedGroups()) {
                             String path = groupData.findString(PATH_EXPRESSION);
                             if (!StringUtil.isNullOrEmpty(path)) {
                                 // With nested groups, every path segment becomes a group name.
                                 // For example, "/Staff/Berlin" splits into "", "Staff" and
                                 // "Berlin", the leading empty segment is dropped, and the user
                                 // gets both "Staff" and "Berlin".
                                 String[] pathSegments = path.split("/");
                                 for (String groupName : pathSegments) {
                                     if (!StringUtil.isNullOrEmpty(groupName)) {
                                         groupNames.add(groupName);
                                     }
                                 }
                             }
                         } else {
                             // Without nested groups, only the group's own name is used, and
                             // groups with an empty name contribute nothing.
                             String name = groupData.findString(NAME_EXPRESSION);
                             if (!StringUtil.isNullOrEmpty(name)) {
                                 groupNames.add(name);
                             }
                         }
                         return groupNames;
                     })
                     .flatMap(Collection::stream)
                     .collect(Collectors.toSet());
    }

    /**
     * Preconfigures a new url builder that points to the configured realm.
     *
     * @return url builder for the keycloak realm
     * @throws GeneralSyncException if the base url could not be parsed
     */
    @Nonnull
    private HttpUrl.Builder getUrlBuilderForRealm() throws GeneralSyncException {
        // The base URL is parsed on every call, and an unparsable value aborts the current
        // operation with a general sync exception. addPathSegment percent-encodes the realm, so
        // characters such as "/" in it stay within a single path segment.
        HttpUrl url = HttpUrl.parse(configuration.getBaseUrl());
        if (url == null) {
            throw new GeneralSyncException(MESSAGE_INVALID_BASE_URL);
        }
        return url.newBuilder()
                  .addPathSegment("admin")
                  .addPathSegment("realms")
                  .addPathSegment(configuration.getRealm());
    }

    @Nonnull
    @Override
    protected FindUserResult findUser(@Nonnull String identifier, @Nullable MapStructuredData additionalData) {
        // The token is refreshed up front because findUser can run outside a regular sync. A token
        // failure is returned as a failed result with the exception.
        try {
            refreshAccessTokenIfInvalid();
        } catch (AccessTokenException e) {
            return FindUserResult.failed(e);
        }
        // identifiers in UUID form are looked up by id, all others by username
        Pattern p = Pattern.compile("\\b[0-9a-f]{8}\\b-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-\\b[0-9a-f]{12}\\b");
        Matcher m = p.matcher(identifier);
        try {
            StructuredData userData;
            if (m.matches()) {
                userData = findUserById(identifier, SyncStatusFacade.nullFacade());
            } else {
                userData = findUserByUsername(identifier, SyncStatusFacade.nullFacade());
            }
            if (userData == null) {
                return FindUserResult.notFound();
            }
            String userIdentifier = userData.findString(ID_EXPRESSION);
            if (userIdentifier == null) {
                return FindUserResult.failed("Returned user has no attribute id");
            }
            Set<ConnectorGroup> groups = fetchGroupsForUser(userIdentifier, SyncStatusFacade.nullFacade());
            userData.put("GROUPS", extractGroupNamesFromGroup(groups));
            // Required groups are checked against the user's fetched groups unless the
            // configuration ignores them for single-user sync. A user who fails the check is still
            // returned with data, but marked as pre-filtered.
            if (configuration.isIgnoreRequiredConnectorGroupsOnSingleUserSync() || matchesLocalRequiredGroupChecker(groups)) {
                return FindUserResult.found(userData);
            } else {
                return FindUserResult.preFiltered(userData);
            }
        } catch (GeneralSyncException | UserRelatedSyncException | StructuredDataException e) {
            return FindUserResult.failed(e.getMessage());
        }
    }

    /**
     * Requests information of an user from the specified connector.
     * <p>
     * <p>url: ${baseUrl}/admin/realms/${realm}/users/<search-value>
     *
     * @param identifier     the uid of the user to be fetched
     * @param syncStatusFacade sync status facade
     * @return StructuredData containing response information of the "search-value" resource, or null if not found
     * @throws GeneralSyncException if the base url is invalid or the request could not be performed
     * @throws UserRelatedSyncException if the request was not successful
     */
    @Nullable
    private StructuredData findUserById(@Nonnull String identifier, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException, UserRelatedSyncException {
        HttpUrl url = getUrlBuilderForRealm().addPathSegment(PATH_SEGMENT_USERS).addPathSegment(identifier).build();
        ResponseWrapper responseWrapper = performGetRequest(url.toString(), syncStatusFacade);
        // A 404 becomes null, which findUser reports as notFound rather than as a failure.
        if (responseWrapper.isNotFound()) {
            return null;
        }
        if (!responseWrapper.isSuccess()) {
            throw new UserRelatedSyncException("Request failed: " + responseWrapper.getMessage());
        }
        return responseWrapper.getBodyAsStructuredData();
    }

    /**
     * Requests information of an user from the specified connector.
     * <p>
     * <p>url: ${baseUrl}/admin/realms/${realm}/users?username=<search-value>
     *
     * @param identifier     the user name of the user to be fetched.
     * @param syncStatusFacade sync status facade
     * @return StructuredData containing response information of the "search-value" resource, or null if not found
     * @throws GeneralSyncException if the base url is invalid or the request could not be performed
     * @throws UserRelatedSyncException if the request was not successful
     */
    @Nullable
    private StructuredData findUserByUsername(@Nonnull String identifier, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException, UserRelatedSyncException {
        HttpUrl url = getUrlBuilderForRealm()
                .addPathSegment(PATH_SEGMENT_USERS)
                .addQueryParameter(KEYCLOAK_ATTRIBUTE_USERNAME, identifier)
                .build();
        ResponseWrapper responseWrapper = performGetRequest(url.toString(), syncStatusFacade);
        if (responseWrapper.isNotFound()) {
            return null;
        }
        if (!responseWrapper.isSuccess()) {
            throw new UserRelatedSyncException("Request failed: " + responseWrapper.getMessage());
        }
        // A username search can return several users, so the result is checked before it is
        // accepted.
        List<StructuredData> userList = responseWrapper.getBodyAsStructuredData().asList();
        if (userList.isEmpty()) {
            return null;
        }
        // A single hit is accepted if it matches ignoring case. Among several hits, only an exact,
        // case-sensitive match counts. For example, "anna" returns the user when the result is
        // ["Anna"], but returns null when the result is ["Anna", "annabel"].
        if (userList.size() == 1 && identifier.equalsIgnoreCase(userList.get(0).findString(KEYCLOAK_ATTRIBUTE_USERNAME_EXPRESSION))) {
            return userList.get(0);
        }
        for (StructuredData current : userList) {
            if (identifier.equals(current.findString(KEYCLOAK_ATTRIBUTE_USERNAME_EXPRESSION))) {
                return current;
            }
        }
        // No exact match among several hits counts as not found, not as a failure.
        return null;

    }

    @Override
    public void refreshAccessTokenIfInvalid() throws AccessTokenException {
        oAuthClientCredentialsFlow.refreshAccessTokenIfInvalid();
    }

    @Nonnull
    @Override
    public String getTokenUrl() {
        // The token endpoint lives under realms/<realm> without the admin prefix that the API
        // calls use. Here the realm is inserted as-is rather than through the URL builder.
        return String.format("%s/realms/%s/protocol/openid-connect/token", configuration.getBaseUrl(), configuration.getRealm());
    }

    @Nonnull
    @Override
    public Set<String> getScope() {
        // The client credentials flow is requested with an empty scope set.
        return new HashSet<>();
    }

    @Override
    public boolean reauthenticateConnector() {
        return oAuthClientCredentialsFlow.reauthenticateConnector();
    }

    @Override
    public void resetAuthorization() {
        oAuthClientCredentialsFlow.resetAuthorization();
    }

    @Override
    public void refreshAccessToken() throws AccessTokenException {
        oAuthClientCredentialsFlow.refreshAccessToken();
    }

    @Override
    public boolean isTokenValid(@Nonnull String token) {
        return oAuthClientCredentialsFlow.isTokenValid(token);
    }

    @Nonnull
    @Override
    public Class<KeycloakConnectorConfiguration> getConfigurationClass() {
        return KeycloakConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return NAME;
    }

    /**
     * The list is unmodifiable because the same instance is returned to every caller. "GROUPS" is
     * not a Keycloak field; the connector adds it to each user.
     */
    private static final List<String> CONNECTOR_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(KEYCLOAK_ATTRIBUTE_ID, KEYCLOAK_ATTRIBUTE_USERNAME, KEYCLOAK_ATTRIBUTE_ENABLED,
            KEYCLOAK_ATTRIBUTE_FIRSTNAME, KEYCLOAK_ATTRIBUTE_LASTNAME, KEYCLOAK_ATTRIBUTE_EMAIL, "GROUPS"));

    @Nonnull
    @Override
    public List<String> getConnectorAttributes() {
        return CONNECTOR_ATTRIBUTES;
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        // Attributes beyond the fixed list may be mapped, since the whole user map from the
        // response is passed on.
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

    @Nonnull
    @Override
    public List<ConnectionTestResultEntity.EndpointResult> doConnectionTest() {
        // test access token
        List<ConnectionTestResultEntity.EndpointResult> tests = new ArrayList<>();
        // Later tests depend on a valid token, so they are not run when the token test fails.
        ConnectionTestResultEntity.EndpointResult accessTokenTest = doAccessTokenConnectionTest();
        tests.add(accessTokenTest);
        if (!accessTokenTest.isSuccess()) {
            return tests;
        }

        // test fetch user
        StructuredData userData = StructuredData.create();
        try {
            HttpUrl url = getUrlBuilderForRealm()
                    .addPathSegment(PATH_SEGMENT_USERS)
                    .addQueryParameter(QUERY_PARAMETER_FIRST, String.valueOf(0))
                    .addQueryParameter(QUERY_PARAMETER_MAX, String.valueOf(1))
                    .build();
            ResponseWrapper resp = performGetRequest(url.toString(), SyncStatusFacade.nullFacade());
            tests.add(ConnectionTestResultEntity.EndpointResult.create("Fetch User", url.toString(), resp.isSuccess(), String.valueOf(resp.getCode()), resp.getBody()));
            if (resp.isSuccess()) {
                userData = resp.getBodyAsStructuredData();
            }
        } catch (GeneralSyncException e) {
            // An invalid base URL ends the test run here, since every later request would fail the
            // same way.
            tests.add(ConnectionTestResultEntity.EndpointResult.create("Fetch User", "", false, "FAIL", e.getMessage()));
            return tests;
        }

        // test fetch group
        String fetchGroup = "Fetch Group";
        String identifier;
        try {
            // Any failure here, such as an empty list, a missing id or an unsuccessful previous
            // response, means there is no user to test with, so the group test is reported as
            // skipped.
            identifier = userData.asList().get(0).asMap().get(KEYCLOAK_ATTRIBUTE_ID).asString();
        } catch (Exception e) {
            tests.add(ConnectionTestResultEntity.EndpointResult.createError(fetchGroup, "", false, "SKIPPED", null,
                    "Cannot run test because we did not get a user from the previous test. There are either no users in your Keycloak or the previous test failed."));
            return tests;
        }
        try {
            HttpUrl url = getUrlBuilderForRealm()
                    .addPathSegment(PATH_SEGMENT_USERS)
                    .addPathSegment(identifier)
                    .addPathSegment(PATH_SEGMENT_GROUPS)
                    .addQueryParameter(QUERY_PARAMETER_FIRST, String.valueOf(0))
                    .addQueryParameter(QUERY_PARAMETER_MAX, String.valueOf(1))
                    .build();
            ResponseWrapper resp = performGetRequest(url.toString(), SyncStatusFacade.nullFacade());
            tests.add(ConnectionTestResultEntity.EndpointResult.create(fetchGroup, url.toString(), resp.isSuccess(), String.valueOf(resp.getCode()), resp.getBody()));
        } catch (Exception e) {
            tests.add(ConnectionTestResultEntity.EndpointResult.create(fetchGroup, "", false, "FAIL", e.getMessage()));
        }

        return tests;
    }

    @Nonnull
    @Override
    public ConnectionTestResultEntity.EndpointResult doAccessTokenConnectionTest() {
        return oAuthClientCredentialsFlow.doAccessTokenConnectionTest();
    }
}
