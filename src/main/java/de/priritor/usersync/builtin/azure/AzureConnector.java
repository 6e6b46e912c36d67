/*
 * Synchronizes users from an Entra ID tenant through the Graph REST API into the sync framework.
 * It authenticates with an authorization-code or a client-credentials OAuth flow, chosen once in
 * the constructor. A sync run refreshes the token, then either pages through all users or first
 * collects the required groups and pages through their members, sharing one set of seen user ids
 * across those groups. Each fetched user gets group names and ids, manager data and a profile
 * picture, each behind a configuration switch, before it is handed to the sync function.
 * Single-user lookups reuse the same enrichment and then apply the required-group rules, and
 * throttled requests wait for the Retry-After delay. Request URLs are built fresh from the
 * configured Graph endpoint and API version.
 */
package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.MapUtil;
import de.priritor.commons.util.SetUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.Tuple;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.ConnectorStorageWrapper;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.RequestFailedException;
import de.priritor.usersync.api.exception.UserRelatedSyncException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.requiredgroups.LocalRequiredGroupChecker;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckFailedException;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerHolder;
import de.priritor.usersync.impl.requiredgroups.ServerFilterBasedRequiredGroupChecker;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.AbstractOAuthConnector;
import de.priritor.usersync.spi.oauth.OAuthAuthorizationCodeFlow;
import de.priritor.usersync.spi.oauth.OAuthFlow;
import de.priritor.usersync.spi.oauth.OAuthFlowFactory;

import groovy.lang.Script;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token and authorization calls are forwarded to oAuthFlow, while token URL, authorize URL and
 * scope are computed here from the configuration; the two code-specific methods,
 * requestAccessToken and getAuthorizationCodeUrl, do nothing or return null when the flow is
 * client credentials.
 */
public class AzureConnector extends AbstractOAuthConnector<AzureConnectorConfiguration> implements OAuthAuthorizationCodeFlow {
    static final String NAME = "Entra ID";
    private static final Logger logger = LoggerFactory.getLogger(AzureConnector.class);
    /**
     * Attribute name used to look up the local user by object id; addProfilePictureAttributes
     * passes it to getAttributeValueFromUser together with the id from the response.
     */
    public static final String AZURE_ATTRIBUTE_ID = "azure_ID";

    private static final String ACCOUNT_ENABLED = "accountEnabled";
    private static final String DISPLAY_NAME = "displayName";
    private static final String MANAGER = "manager";
    private static final String MEMBER_OF = "memberOf";
    private static final String ON_PREMISES_SAM_ACCOUNT_NAME = "onPremisesSamAccountName";
    /**
     * OData query option names; values are added through HttpUrl.Builder.addQueryParameter, which
     * percent-encodes them, so filter expressions and select lists can be passed as plain text.
     */
    private static final String QUERY_PARAM_COUNT = "$count";
    private static final String QUERY_PARAM_FILTER = "$filter";
    private static final String QUERY_PARAM_SELECT = "$select";
    private static final String QUERY_PARAM_TOP = "$top";
    private static final String TRANSITIVE_MEMBER_OF = "transitiveMemberOf";
    private static final String USER_PRINCIPAL_NAME = "userPrincipalName";

    /**
     * Prepared once and reused by findUser to read the top-level id from a user response; a
     * missing id turns the lookup into a failure.
     */
    private static final Script ID_EXPRESSION = StructuredData.prepareFind("id");
    /**
     * Appended to the token failure message in doSync and used unchanged as the error for a 403
     * while reading groups.
     */
    private static final String MESSAGE_PERMISSION_WARNING = "Please make sure to set the required permissions and grant admin consent in the Entra ID portal as described in the documentation.";
    private static final String MESSAGE_SKIPPING_USER_WITHOUT_ID = "Skipping user without id";

    // user attributes requested via $select when fetching users
    private static final List<String> CONNECTOR_USER_ATTRIBUTES = Arrays.asList(
            "id",
            "deletedDateTime",
            ACCOUNT_ENABLED,
            "ageGroup",
            "businessPhones",
            "city",
            "createdDateTime",
            "creationType",
            "companyName",
            "consentProvidedForMinor",
            "country",
            "department",
            DISPLAY_NAME,
            "employeeId",
            "employeeHireDate",
            "employeeOrgData",
            "employeeType",
            "faxNumber",
            "givenName",
            "imAddresses",
            "infoCatalogs",
            "isManagementRestricted",
            "isResourceAccount",
            "jobTitle",
            "legalAgeGroupClassification",
            "mail",
            "mailNickname",
            "mobilePhone",
            "onPremisesDistinguishedName",
            "officeLocation",
            "onPremisesDomainName",
            "onPremisesImmutableId",
            "onPremisesLastSyncDateTime",
            "onPremisesSecurityIdentifier",
            ON_PREMISES_SAM_ACCOUNT_NAME,
            "onPremisesSyncEnabled",
            "onPremisesUserPrincipalName",
            "otherMails",
            "passwordPolicies",
            "passwordProfile",
            "photo.etag",
            "photo.value",
            "postalCode",
            "preferredDataLocation",
            "preferredLanguage",
            "proxyAddresses",
            "refreshTokensValidFromDateTime",
            "showInAddressList",
            "signInSessionsValidFromDateTime",
            "state",
            "streetAddress",
            "surname",
            "usageLocation",
            USER_PRINCIPAL_NAME,
            "externalUserState",
            "externalUserStateChangeDateTime",
            "userType",
            "assignedLicenses",
            "assignedPlans",
            "deviceKeys",
            "identities",
            "onPremisesExtensionAttributes",
            "onPremisesProvisioningErrors",
            "provisionedPlans");

    /**
     * Assigned once in the constructor from the grant type and never replaced; doSync, the
     * connection test and the token methods of this class all delegate to it.
     */
    private final OAuthFlow oAuthFlow;

    /**
     * The super call runs first and makes configuration, httpWrapper and getUniqueId usable;
     * getTokenUrl, getAuthorizeUrl and getScope are called below before oAuthFlow is set, so they
     * may depend only on configuration.
     */
    AzureConnector(ConnectorService connectorService, AtlasUserAdapter atlasUserAdapter, AzureConnectorConfiguration configuration, boolean newConnector, long lastUpdated)
            throws ConfigurationFailedException {
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/AzureConnector.json");
        // An authorization-code flow also receives the authorize URL and the connector's unique
        // id; both flows get a ConnectorStorageWrapper keyed by that same id.
        if (configuration.getGrantType() == AzureConnectorConfiguration.GrantType.AUTHORIZATION_CODE) {
            this.oAuthFlow = OAuthFlowFactory.createAuthorizationCodeFlow(httpWrapper,
                    connectorService.getBaseUrl(),
                    getTokenUrl(),
                    getAuthorizeUrl(),
                    getConfiguration().getClientId(),
                    getConfiguration().getClientSecret(),
                    getScope(),
                    getUniqueId(),
                    new ConnectorStorageWrapper(getUniqueId(), connectorService.getConnectorStorageManager()));
        } else {
            // Any grant type other than AUTHORIZATION_CODE falls back to client credentials, which
            // needs no authorize URL; getScope then yields the single .default scope.
            this.oAuthFlow = OAuthFlowFactory.createClientCredentialsFlow(httpWrapper,
                    connectorService.getBaseUrl(),
                    getTokenUrl(),
                    getConfiguration().getClientId(),
                    getConfiguration().getClientSecret(),
                    getScope(),
                    new ConnectorStorageWrapper(getUniqueId(), connectorService.getConnectorStorageManager()));
        }
    }

    @Override
    protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        // The token is checked before any request; if it cannot be refreshed the run is marked
        // failed and no user is fetched at all.
        try {
            oAuthFlow.refreshAccessTokenIfInvalid();
        } catch (AccessTokenException e) {
            syncStatusFacade.fail("The access token is invalid and could not be refreshed. " + MESSAGE_PERMISSION_WARNING, e, logger);
            return;
        }
        try {
            // With required groups configured only their members are fetched, otherwise the whole
            // users collection is paged. Either path throws GeneralSyncException on an error that
            // ends the run here, while per-user errors are recorded as partial failures inside
            // fetchUsersPage.
            if (getRequiredGroupCheckerHolder().hasRequiredGroupsConfigured()) {
                fetchUsersFromRequiredGroups(syncFunction, syncStatusFacade);
            } else {
                fetchAllUsers(syncFunction, syncStatusFacade);
            }
        } catch (GeneralSyncException e) {
            syncStatusFacade.fail("Fetching users failed", e, logger);
        }
    }

    /**
     * Pages through the users collection: the first URL is built with $select, every later one is
     * the next-page link of the previous response, and the loop ends when that link is null or
     * empty. A fresh empty id set is passed for each page, so this path keeps no ids across pages.
     */
    private void fetchAllUsers(SyncFunction syncFunction, SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        trackMemoryUsage(syncStatusFacade, "before fetching all users");

        String nextPageUrl = null;
        do {
            String url;
            if (nextPageUrl == null) {
                HttpUrl.Builder urlBuilder = getUsersUrlBase()
                        .addQueryParameter(QUERY_PARAM_SELECT, getSelectString());
                url = urlBuilder.build().toString();
            } else {
                logger.debug("Fetching next page of users.");
                url = nextPageUrl;
            }

            AzureUserResult azureUserResult = fetchUsersPage(url, new HashSet<>(), syncFunction, syncStatusFacade);
            nextPageUrl = azureUserResult.getNextPageUrl();

            // Memory is logged only when the running result count sits exactly on a multiple of
            // 100 after a page: with pages of 100 users that is every page, with pages of 30 only
            // at 300, 600 and so on. A null status skips the check.
            SyncStatus syncStatus = syncStatusFacade.getSyncStatus();
            if (syncStatus != null) {
                int resultCount = syncStatus.getResultCount();
                if ((resultCount % 100) == 0) {
                    trackMemoryUsage(syncStatusFacade, String.format("after processing %d users", resultCount));
                }
            }
        } while (!StringUtil.isNullOrEmpty(nextPageUrl));

        trackMemoryUsage(syncStatusFacade, "after fetching all users");
    }

    private void fetchUsersFromRequiredGroups(SyncFunction syncFunction, SyncStatusFacade syncStatusFacade)
            throws GeneralSyncException {
        // Required groups are resolved completely before any member is fetched; a
        // RequiredGroupCheckFailedException is wrapped so doSync reports it as a failed fetch.
        trackMemoryUsage(syncStatusFacade, "before fetching users from required groups");
        Set<ConnectorGroup> requiredConnectorGroups;
        try {
            requiredConnectorGroups = fetchRequiredConnectorGroups(getRequiredGroupCheckerHolder(), syncStatusFacade);
        } catch (RequiredGroupCheckFailedException e) {
            throw new GeneralSyncException("Checking required groups failed", e);
        }
        // No matching group ends the run without fetching any user and without marking it failed;
        // only a debug entry is written.
        if (requiredConnectorGroups.isEmpty()) {
            syncStatusFacade.add("No matching required groups found. No users will be synced.", null, SyncStatusFacade.LogLevel.DEBUG, logger);
            return;
        }
        // Groups with a null name are left out of this log line only; their members are still
        // fetched by group id.
        String namesOfRequiredGroups = requiredConnectorGroups.stream()
                                                              .map(ConnectorGroup::getName)
                                                              .filter(Objects::nonNull)
                                                              .collect(Collectors.joining(", "));
        syncStatusFacade.add("Fetch users of " + requiredConnectorGroups.size() +  " required groups: " + namesOfRequiredGroups + ".", null, SyncStatusFacade.LogLevel.DEBUG, logger);
        fetchUsersForGroups(requiredConnectorGroups, syncFunction, syncStatusFacade);
    }

    @Nonnull
    @Override
    public Set<ConnectorGroup> fetchRequiredConnectorGroups(@Nonnull RequiredGroupCheckerHolder requiredGroupCheckerHolder, @Nonnull SyncStatusFacade syncStatusFacade)
            throws GeneralSyncException {
        // Groups from all pages are collected into one set; the running total counts every group
        // received, including those the local checker rejects, so the progress messages report
        // scanned groups, not matches.
        Set<ConnectorGroup> requiredConnectorGroups = new HashSet<>();
        String nextPageUrl = null;
        int totalGroupCount = 0;
        syncStatusFacade.add("Started processing required groups, please wait...", null, SyncStatusFacade.LogLevel.DEBUG, logger);
        trackMemoryUsage(syncStatusFacade, "before fetching required connector groups");

        do {
            String url;
            // Only the first request carries $filter: a configured custom server filter wins,
            // otherwise one is built from the group-type flags; later pages reuse the returned
            // next-page link as is.
            if (nextPageUrl == null) {
                HttpUrl.Builder urlBuilder = getGroupsUrlBase();
                Optional<ServerFilterBasedRequiredGroupChecker> serverFilterBasedRequiredGroupChecker = requiredGroupCheckerHolder.getServerFilterBasedRequiredGroupChecker();
                if (serverFilterBasedRequiredGroupChecker.isPresent()) {
                    urlBuilder.addQueryParameter(QUERY_PARAM_FILTER, serverFilterBasedRequiredGroupChecker.get().getCustomServerFilter());
                } else {
                    urlBuilder.addQueryParameter(QUERY_PARAM_FILTER, createGroupFilterString());
                }
                url = urlBuilder.build().toString();
            } else {
                url = nextPageUrl;
            }
            // Cancellation is polled before every page request, so a cancel takes effect between
            // pages.
            syncStatusFacade.checkCancel();
            ResponseWrapper responseWrapper = performGetRequest(url, syncStatusFacade);
            // Status codes map to specific messages: 401 points at the application credentials,
            // 403 at missing permissions or consent, 400 uses error.message from the response body
            // when present, and any other code, including no response, is reported as a
            // connectivity problem with the wrapper's message appended.
            if (!responseWrapper.isSuccess()) {
                if (responseWrapper.getCode() == 401) {
                    throw new RequiredGroupCheckFailedException("Please check if Application ID, Directory (Tenant) ID and Application Secret are valid.");
                } else if (responseWrapper.getCode() == 403) {
                    throw new RequiredGroupCheckFailedException(MESSAGE_PERMISSION_WARNING);
                } else if (responseWrapper.getCode() == 400) {
                    String message = responseWrapper.getBodyAsStructuredData().findString(StructuredData.prepareFind("error.message"));
                    String reason;
                    if (message != null) {
                        reason = message;
                    } else {
                        reason = "Entra ID returned status code 400 (Bad Request), but no reason was provided in the response.";
                    }
                    throw new RequiredGroupCheckFailedException(reason);
                } else {
                    throw new RequiredGroupCheckFailedException("Fetching groups failed. This usually means that we were not able to connect to Entra ID or did not get a reply. Please " +
                            "check your network connection and make sure that Entra ID's endpoints are reachable. (see https://wiki.priritor.de/go/idpEndpoints) Error message: " + responseWrapper.getMessage());
                }
            }
            AzureGroupResult groupResult = JSONUtil.fromJson(responseWrapper.getBody(), AzureGroupResult.class);
            List<AzureGroup> groupData = groupResult.getGroups();
            totalGroupCount += groupData.size();

            // With a local checker only the groups it accepts are kept; without one, every group
            // the server returned for the filter counts as required.
            Optional<LocalRequiredGroupChecker> localRequiredGroupCheckerOptional = requiredGroupCheckerHolder.getLocalRequiredGroupChecker();
            if (localRequiredGroupCheckerOptional.isPresent()) {
                LocalRequiredGroupChecker localRequiredGroupChecker = localRequiredGroupCheckerOptional.get();
                groupData.stream()
                         .map(AzureGroup::asConnectorGroup)
                         .filter(localRequiredGroupChecker::isRequiredGroup)
                         .forEach(requiredConnectorGroups::add);
            } else {
                groupData.stream()
                         .map(AzureGroup::asConnectorGroup)
                         .forEach(requiredConnectorGroups::add);
            }

            nextPageUrl = groupResult.getNextPageUrl();

            // Both checks use the cumulative total, so they fire only on exact multiples: pages of
            // 100 groups give a status message and a memory log after every page, while pages of
            // 30 reach a memory log at 150 but the first status message only at 300.
            if ((totalGroupCount % 100) == 0) {
                syncStatusFacade.setStatusMessage("Processed " + totalGroupCount + " groups, please wait...");
            }
            if ((totalGroupCount % 50 ) == 0) {
                trackMemoryUsage(syncStatusFacade, String.format("after processing %d groups", totalGroupCount));
            }
        } while (!StringUtil.isNullOrEmpty(nextPageUrl));
        syncStatusFacade.add("Finished processing " + totalGroupCount + " groups.", null, SyncStatusFacade.LogLevel.DEBUG, logger);
        trackMemoryUsage(syncStatusFacade, " after processing groups");
        return requiredConnectorGroups;
    }

    private void fetchUsersForGroups(Set<ConnectorGroup> requiredConnectorGroups, SyncFunction syncFunction, SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        // One id set is shared across all required groups and handed to every page request, so
        // users already seen in earlier groups are known when later groups are fetched;
        // cancellation is polled between groups.
        Set<String> alreadySyncedUserIds = new HashSet<>();
        for (ConnectorGroup requiredConnectorGroup : requiredConnectorGroups) {
            syncStatusFacade.checkCancel();
            fetchUsersForGroup(requiredConnectorGroup, alreadySyncedUserIds, syncFunction, syncStatusFacade);
        }
        trackMemoryUsage(syncStatusFacade, "after fetching users for groups");
    }

    private void fetchUsersForGroup(@Nonnull ConnectorGroup requiredConnectorGroup, Set<String> alreadySyncedUserIds, SyncFunction syncFunction, SyncStatusFacade syncStatusFacade)
            throws GeneralSyncException {
        String nextPageUrl = null;
        do {
            String url;
            if (nextPageUrl == null) {
                // The first request lists the group's transitiveMembers when
                // isFetchGroupMemberships is set, otherwise its members, with the same $select as
                // the all-users path.
                url = getGroupsUrlBase()
                        .addPathSegment(requiredConnectorGroup.getId())
                        .addPathSegment(configuration.isFetchGroupMemberships() ? "transitiveMembers" : "members")
                        .addQueryParameter(QUERY_PARAM_SELECT, getSelectString())
                        .build()
                        .toString();
            } else {
                logger.debug("Fetching next page of users.");
                url = nextPageUrl;
            }

            AzureUserResult azureUserResult = fetchUsersPage(url, alreadySyncedUserIds, syncFunction, syncStatusFacade);
            nextPageUrl = azureUserResult.getNextPageUrl();
            // Ids from this page are added only after the page has been processed, so the set
            // affects the following pages and groups, not the page itself.
            alreadySyncedUserIds.addAll(azureUserResult.getUserIds());

            SyncStatus syncStatus = syncStatusFacade.getSyncStatus();
            if (syncStatus != null) {
                int resultCount = syncStatus.getResultCount();
                if ((resultCount % 100) == 0) {
                    trackMemoryUsage(syncStatusFacade, String.format("after processing %d users", resultCount));
                }
            }
        } while (!StringUtil.isNullOrEmpty(nextPageUrl));

    }

    private String createGroupFilterString() {
        // Joins one OData clause per enabled group-type flag with or; with security and
        // distribution groups enabled the result is (securityEnabled eq true and mailEnabled eq
        // false) or (securityEnabled eq false and mailEnabled eq true), in HashSet order, which
        // leaves the meaning unchanged. With no flag set the result is an empty string.
        Set<String> queryParts = new HashSet<>();
        if (configuration.isFetchSecurityGroups()) {
            queryParts.add("(securityEnabled eq true and mailEnabled eq false)");
        }
        if (configuration.isFetchMailEnabledSecurityGroups()) {
            queryParts.add("(securityEnabled eq true and mailEnabled eq true)");
        }
        if (configuration.isFetchDistributionGroups()) {
            queryParts.add("(securityEnabled eq false and mailEnabled eq true)");
        }
        if (configuration.isFetchOffice365GroupsSecurityEnabled()) {
            // A security-enabled Unified group also satisfies the mail-enabled security clause
            // above, so enabling either of those two flags includes it.
            queryParts.add("(groupTypes/any(c:c eq 'Unified') and securityEnabled eq true and mailEnabled eq true)");
        }
        if (configuration.isFetchOffice365GroupsNonSecurityEnabled()) {
            queryParts.add("(groupTypes/any(c:c eq 'Unified') and securityEnabled eq false and mailEnabled eq true)");
        }
        return String.join(" or ", queryParts);
    }

    @Nonnull
    private AzureUserResult fetchUsersPage(@Nonnull String url, @Nonnull Set<String> seenUserIdentifiers, @Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade)
            throws GeneralSyncException {
        // An unsuccessful page response throws GeneralSyncException with the body in the message,
        // which ends the whole run in doSync rather than skipping the page.
        ResponseWrapper responseWrapper = performGetRequest(url, syncStatusFacade);
        if (!responseWrapper.isSuccess()) {
            throw new GeneralSyncException("Parsing users from response failed: " + responseWrapper.getBody());
        }
        // AzureUserResult parses the page and receives the seen ids; it supplies the users as
        // pairs of object id and attributes, the next-page link and the ids read from the page.
        AzureUserResult azureUserResult = new AzureUserResult(responseWrapper, seenUserIdentifiers, syncStatusFacade);

        for (Tuple<String, StructuredData> user : azureUserResult.getUsers()) {
            syncStatusFacade.checkCancel();
            String userIdentifier = user.left();
            StructuredData userAttributes = user.right();
            // Enrichment runs groups, manager, picture, then the attributes are handed over as a
            // map. A UserRelatedSyncException, such as a failed manager lookup, skips only this
            // user and records a partial failure; a GeneralSyncException, such as a failed group
            // fetch, leaves the loop and fails the run. The boolean from addGroupAttribute is not
            // used here.
            try {
                addGroupAttribute(userIdentifier, userAttributes, syncStatusFacade);
                addManagerAttribute(userIdentifier, userAttributes, syncStatusFacade);
                addProfilePictureAttributes(userIdentifier, userAttributes, syncStatusFacade);
                syncFunction.accept(userAttributes.asMap());
            } catch (UserRelatedSyncException e) {
                syncStatusFacade.failPartially(e.getMessage(), e, logger);
            }
        }
        return azureUserResult;
    }

    private boolean addGroupAttribute(@Nonnull String userIdentifier, @Nonnull StructuredData userData, @Nonnull SyncStatusFacade syncStatusFacade) throws
                                                                                                                                                               GeneralSyncException {
        // GROUPS holds the non-null group names and GROUP_IDS every group id, so the two lists can
        // differ in length and must not be paired by index. The returned value is the local
        // required-group check on these groups, which findUser uses for pre-filtering.
        Set<ConnectorGroup> groupsForUser = fetchGroupsForUser(userIdentifier, syncStatusFacade);
        List<String> groupsNamesForUser = groupsForUser.stream()
                                                       .map(ConnectorGroup::getName)
                                                       .filter(Objects::nonNull)
                                                       .collect(Collectors.toList());
        userData.put("GROUPS", groupsNamesForUser);

        List<String> groupIdsForUser = groupsForUser.stream()
                                                    .map(ConnectorGroup::getId)
                                                    .collect(Collectors.toList());
        userData.put("GROUP_IDS", groupIdsForUser);

        // Each group's raw JSON is parsed again to read onPremisesSamAccountName; groups whose
        // data cannot be parsed, lack the field or hold JSON null are skipped, and collecting into
        // a set drops repeated names.
        if (configuration.isAddGroupOnPremisesSamAccountNameToUser()) {
            ObjectMapper objectMapper = new ObjectMapper();
            Set<String> groupOnPremisesSamAccountNamesForUser = groupsForUser.stream()
                                                                          .map(ConnectorGroup::getGroupData)
                                                                          .map(groupData -> {
                                                                              try {
                                                                                  return objectMapper.readTree(groupData);
                                                                              } catch (JsonProcessingException e) {
                                                                                  logger.debug("Could not parse group data while trying to read onPremisesSamAccountName: {}", groupData, e);
                                                                                  return null;
                                                                              }
                                                                          })
                                                                          .filter(Objects::nonNull)
                                                                          .filter(jsonNode -> jsonNode.has(ON_PREMISES_SAM_ACCOUNT_NAME))
                                                                          .filter(jsonNode -> !jsonNode.get(ON_PREMISES_SAM_ACCOUNT_NAME).isNull())
                                                                          .map(jsonNode -> jsonNode.get(ON_PREMISES_SAM_ACCOUNT_NAME).asText())
                                                                          .collect(Collectors.toSet());
            userData.put("GROUP_ON_PREMISES_SAM_ACCOUNT_NAMES", groupOnPremisesSamAccountNamesForUser);
        }

        return matchesLocalRequiredGroupChecker(groupsForUser);
    }

    @Nonnull
    @Override
    protected FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) {
        // The null facade marks this as a single-user lookup; applyRateLimitRulesAndWait checks
        // for it and refuses to wait, so a throttled request here fails instead of sleeping.
        SyncStatusFacade syncStatusFacade = SyncStatusFacade.nullFacade();
        try {
            refreshAccessTokenIfInvalid();
        } catch (AccessTokenException e) {
            return FindUserResult.failed(e);
        }
        String url;
        try {
            // The identifier goes into the path unchanged, so it may be an object id or a user
            // principal name, the two forms checkIdentifierForSingleUserSync accepts.
            HttpUrl.Builder urlBuilder = getUsersUrlBase()
                    .addPathSegment(identifier)
                    .addQueryParameter(QUERY_PARAM_SELECT, getSelectString());
            url = urlBuilder.toString();
        } catch (GeneralSyncException e) {
            return FindUserResult.failed(e);
        }

        ResponseWrapper response = performGetRequest(url, syncStatusFacade);
        // A 404 is reported as not found rather than as a failure; other unsuccessful responses
        // fail with the wrapper's message.
        if (response.isNotFound()) {
            return FindUserResult.notFound();
        }
        if (!response.isSuccess()) {
            return FindUserResult.failed(response.getMessage());
        }
        StructuredData userAttributes = response.getBodyAsStructuredData();
        try {
            // Without an id the manager, picture and group requests cannot be built, so the user
            // is rejected; the full attributes are serialized to the log only when debug logging
            // is on.
            String userIdentifier = userAttributes.findString(ID_EXPRESSION);
            if (userIdentifier == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(MESSAGE_SKIPPING_USER_WITHOUT_ID + " {}", JSONUtil.asJson(userAttributes));
                }
                throw new UserRelatedSyncException(MESSAGE_SKIPPING_USER_WITHOUT_ID);
            }
            addManagerAttribute(userIdentifier, userAttributes, syncStatusFacade);
            addProfilePictureAttributes(userIdentifier, userAttributes, syncStatusFacade);
            // Groups come after manager and picture here, the reverse of fetchUsersPage; the
            // returned flag is kept for the required-group decision below.
            boolean matchesRequiredConnectorGroups = addGroupAttribute(userIdentifier, userAttributes, syncStatusFacade);
            // Unless required groups are ignored for single-user syncs, the user is pre-filtered
            // when the server filter is in use and the server reports no matching group, or
            // otherwise when the local check fails. Because of the else-if, a user who passes the
            // server check is still pre-filtered when the local check returned false.
            if (!configuration.isIgnoreRequiredConnectorGroupsOnSingleUserSync()) {
                // The server check uses the identifier as entered, not the id read from the
                // response, and costs one more request.
                if (configuration.isUseRequiredConnectorGroupsServerFilter() && !isUserInRequiredServerGroup(identifier)) {
                    return FindUserResult.preFiltered(userAttributes);
                } else if (!matchesRequiredConnectorGroups) {
                    return FindUserResult.preFiltered(userAttributes);
                }
            }
        } catch (UserRelatedSyncException | GeneralSyncException e) {
            // Both exception kinds end in a failed result; the stack trace is logged only at debug
            // level.
            if (logger.isDebugEnabled()) {
                logger.debug("Single user update failed", e);
            }
            return FindUserResult.failed(e);
        }
        return FindUserResult.found(userAttributes);
    }

    /**
     * Checks on the server whether the user with the identifier is in at least one of the groups matching the configured server filter.
     * @param identifier the mail address or users'id
     * @return boolean true if the user is in at least one required server group
     */
    private boolean isUserInRequiredServerGroup(String identifier) throws GeneralSyncException, UserRelatedSyncException {
        // Asks the server for the user's direct or transitive memberships, cast to groups,
        // narrowed by the configured filter, together with a count of the matches.
        HttpUrl url = getUsersUrlBase()
                .addPathSegment(identifier)
                .addPathSegment(configuration.isFetchGroupMemberships() ? TRANSITIVE_MEMBER_OF : MEMBER_OF)
                .addPathSegment("microsoft.graph.group")
                .addQueryParameter(QUERY_PARAM_COUNT, "true") // need this for the filter to work
                .addQueryParameter(QUERY_PARAM_FILTER, configuration.getRequiredConnectorGroupsServerFilter())
                .build();

        // Sent straight through httpWrapper rather than performGetRequest so it can carry
        // ConsistencyLevel eventual, which Graph requires together with $count for advanced
        // filters on directory objects.
        ResponseWrapper response = httpWrapper.get(url, MapUtil.of("Authorization", getAuthorizationHeaderValue(), "ConsistencyLevel", "eventual"));
        // A 404 and every other failure both become UserRelatedSyncException, which findUser turns
        // into a failed result.
        if (response.isNotFound()) {
            throw new UserRelatedSyncException("User with identifier <" + identifier + "> was not found");
        }
        if (!response.isSuccess()) {
            throw new UserRelatedSyncException("Checking required groups for user with identifier <" + identifier + "> failed: " + response.getMessage());
        }
        JsonNode parsedJson = response.getBodyAsJsonNode();

        // Only a numeric @odata.count decides: 2 gives true, 0 gives false, and a missing or
        // non-numeric count also gives false, so a response without the count never lets the user
        // pass.
        JsonNode odataCountNode = parsedJson.get("@odata.count");
        if (odataCountNode != null && odataCountNode.isNumber()) {
            return odataCountNode.asInt() > 0;
        }
        return false;
    }

    @Nonnull
    private Set<ConnectorGroup> fetchGroupsForUser(@Nonnull String userId, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        // With group sync disabled no request is made and an empty set is returned, which makes
        // GROUPS and GROUP_IDS empty lists.
        if(configuration.isGroupSyncDisabled()) {
            logger.debug("Group sync is disabled.");
            return Collections.emptySet();
        }
        Set<ConnectorGroup> groups = new HashSet<>();
        String nextPageUrl = null;
        ResponseWrapper responseWrapper;
        do {
            String url;
            // The first URL lists memberOf, or transitiveMemberOf when isFetchGroupMemberships is
            // set, without $select; following pages use the returned next-page link.
            if (nextPageUrl == null) {
                url = getUsersUrlBase()
                        .addPathSegment(userId)
                        .addPathSegment(configuration.isFetchGroupMemberships() ? TRANSITIVE_MEMBER_OF : MEMBER_OF)
                        .build()
                        .toString();
            } else {
                logger.debug("Fetching next page of groups.");
                url = nextPageUrl;
            }

            responseWrapper = performGetRequest(url, syncStatusFacade);
            // A failed or bodyless page leaves the loop early and the check after the loop then
            // throws, so groups from earlier pages are discarded rather than returned partially.
            if (!responseWrapper.isSuccess() || responseWrapper.getBody() == null) {
                break;
            }
            try {
                // getValidGroups filters the page's groups by the configuration before they are
                // converted and added; the next-page link comes from the same parsed result.
                AzureGroupResult groupResult = JSONUtil.fromJson(responseWrapper.getBody(), AzureGroupResult.class);
                groupResult.getValidGroups(configuration).stream()
                                                         .map(AzureGroup::asConnectorGroup)
                                                         .forEach(groups::add);
                nextPageUrl = groupResult.getNextPageUrl();
            } catch (JSONUtil.JsonDeserializationFailedException e) {
                throw new GeneralSyncException("Could not parse group response", e);
            }
        } while (!StringUtil.isNullOrEmpty(nextPageUrl));

        // The error text always starts with the generic network hint, then adds the wrapper's
        // message if there is one, then either the status code when no body came back or the body
        // itself.
        if (!responseWrapper.isSuccess() || responseWrapper.getBody() == null) {
            String errorMessage = "Could not fetch groups, because there is (most likely) a network-related issue. Please check your network connection and make sure that Entra ID's endpoints are reachable (see https://wiki.priritor.de/go/idpEndpoints).";
            if (responseWrapper.getMessage() != null) {
                errorMessage += " The result contained the following message: " + responseWrapper.getMessage() + ".";
            }
            if (responseWrapper.getBody() == null) {
                errorMessage += " There was no response by Entra ID and the return code is " + responseWrapper.getCode() + ".";
            } else {
                errorMessage += " We got the following response during the request: " + responseWrapper.getBody() + ".";
            }
            throw new GeneralSyncException(errorMessage);
        }
        return groups;
    }

    private void addManagerAttribute(@Nonnull String userIdentifier, @Nonnull StructuredData userData, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException,
                                                                                                                                                                UserRelatedSyncException {
        // Does nothing unless manager fetching is enabled, in which case it costs one extra
        // request per user.
        if (!configuration.isFetchManager()) {
            return;
        }
        String url = getUsersUrlBase()
                .addPathSegment(userIdentifier)
                .addPathSegment(MANAGER)
                .addQueryParameter(QUERY_PARAM_SELECT, getSelectString())
                .build()
                .toString();
        ResponseWrapper responseWrapper = performGetRequest(url, syncStatusFacade);
        // A 404 means the user has no manager: the manager key gets every base attribute mapped to
        // an empty string, so each manager.<attribute> path exists with an empty value. Any other
        // failure throws UserRelatedSyncException, which skips only this user during a full sync.
        if (responseWrapper.isNotFound()) {
            userData.put(MANAGER, getEmptyListOfMappedManagerAttributes());
        } else if (!responseWrapper.isSuccess()) {
            throw new UserRelatedSyncException("Fetching manager for user " + userIdentifier + " failed: " + responseWrapper.getCode() + " : " + responseWrapper.getMessage());
        } else {
            // On success the whole manager response, selected with the same attribute list as
            // users, is stored under the manager key.
            userData.put(MANAGER, responseWrapper.getBodyAsStructuredData());
        }
    }

    private void addProfilePictureAttributes(@Nonnull String userIdentifier, @Nonnull StructuredData userAttributes, @Nonnull SyncStatusFacade syncStatusFacade)
            throws GeneralSyncException {
        if (!configuration.isFetchProfilePicture()) {
            return;
        }
        Map<String, String> profilePictureAttributes = new HashMap<>();
        logger.debug("Fetching profile picture for user {}", userIdentifier);

        // A separate OkHttp client is built on each call with the configured connect and read
        // timeouts in seconds, so this request does not go through httpWrapper or
        // performGetRequest.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(configuration.getConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(configuration.getReadTimeout(), TimeUnit.SECONDS)
                .build();

        String url;
        // The size value largest, in any case, requests the default photo; any other value becomes
        // the size segment under photos, so 48x48 gives users/{id}/photos/48x48/$value.
        if ("largest".equalsIgnoreCase(configuration.getProfilePictureSize())) {
            url = getUsersUrlBase().addPathSegment(userIdentifier).addPathSegment("photo").addPathSegment("$value").toString();
        } else {
            url = getUsersUrlBase().addPathSegment(userIdentifier).addPathSegment("photos").addPathSegment(configuration.getProfilePictureSize()).addPathSegment("$value").toString();
        }

        Request.Builder request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", getAuthorizationHeaderValue());

        try (Response response = okHttpClient.newCall(request.build()).execute()) {

            // A 401 only adds an informational message and leaves the user without photo
            // attributes; no partial failure is recorded.
            if (response.code() == 401) {
                syncStatusFacade.add(
                        "Entra ID returned 401 Unauthorized. Please check if your Entra ID application does have the" +
                                " User.Read.All permission.", SyncStatusFacade.LogLevel.INFO, logger);
                return;
            }

            // A missing photo still sets the photo key, with an empty etag and value.
            if (response.code() == 404) {
                logger.debug("No profile picture returned for user {}", userIdentifier);
                profilePictureAttributes.put("etag", "");
                profilePictureAttributes.put("value", "");
                userAttributes.put("photo", profilePictureAttributes);
                return;
            }

            // Any other non-200 code, a null body or a read error records a partial failure and
            // adds no photo attributes, but the user is still synced.
            if (response.code() != 200) {
                syncStatusFacade.failPartially("Server did not return profile picture", response.code(), response.message(), null, logger);
                return;
            }

            @Nullable ResponseBody body = response.body();
            if (body == null) {
                syncStatusFacade.failPartially("Profile picture response body from Entra ID is null", response.code(), response.message(), null, logger);
                return;
            }

            byte[] bytes;
            try {
                // The whole image is read into memory and later Base64-encoded, which enlarges it
                // by about a third.
                bytes = IOUtils.toByteArray(body.byteStream());
            } catch (IOException e) {
                logger.debug("Could not parse profile picture data");
                syncStatusFacade.failPartially("Could not parse profile picture data", e, logger);
                return;
            }

            String etag = response.header("Etag");
            // Without an Etag header there is nothing to compare with the stored filename, so the
            // photo is dropped with only a debug line.
            if (StringUtil.isNullOrEmpty(etag)) {
                logger.debug("etag of profile picture is empty, cannot proceed");
                return;
            }
            // the configured picture size is part of the etag, so a changed size counts as a new picture
            String newEtag = configuration.getProfilePictureSize() + "-" + etag;

            // The stored picture filename is compared with the size-prefixed etag after replaceAll
            // unwraps a weak etag: size 48x48 and etag W/"abc" give 48x48-W/"abc", which becomes
            // 48x48-abc; if the filename contains that text, no photo attributes are added.
            String assignedProfilePictureFilename = getAttributeValueFromUser(AZURE_ATTRIBUTE_ID, userIdentifier,
                                                                              "ATTR_PROFILE_PICTURE_FILENAME");
            if (assignedProfilePictureFilename != null && assignedProfilePictureFilename.contains(newEtag.replaceAll(
                    "W/\"(.*)\"", "$1"))) {
                logger.debug("Profile picture is already assigned to the user, so the attributes are not added to the " +
                                     "user, etag: {}, existingFilename: {}", newEtag, assignedProfilePictureFilename);
                return;
            }
            String avatarBase64 = Base64.getEncoder().encodeToString(bytes);

            // The etag stored on the user keeps any W/ wrapper; only the comparison above uses the
            // unwrapped form.
            profilePictureAttributes.put("etag", newEtag);
            profilePictureAttributes.put("value", avatarBase64);
            userAttributes.put("photo", profilePictureAttributes);
        } catch (IOException e) {
            // Connection and read failures of the request itself also end as partial failures,
            // never as an aborted run.
            syncStatusFacade.failPartially("Could not fetch profile picture", e, logger);
        }
    }

    @Override
    protected void applyRateLimitRulesAndWait(@Nonnull ResponseWrapper responseWrapper, int retryCount, int maxRetries, @Nonnull SyncStatusFacade syncStatusFacade) throws
                                                                                                                                                                        RequestFailedException {
        // Single-user lookups run with the null facade and are never delayed; the request fails at
        // once.
        if (syncStatusFacade.isNullFacade()) {
            throw new RequestFailedException("Rate limit exceeded in single user update, canceling request");
        }
        // Retries stop once retryCount reaches maxRetries: with maxRetries 3 the wait happens for
        // counts 0 to 2 and the call with count 3 throws.
        if (retryCount >= maxRetries) {
            throw new RequestFailedException("The request failed as it exceeded the maximum allowed number of retry attempts due to reaching the rate limit.");
        }

        String retry = responseWrapper.getHeader("Retry-After");
        // Retry-After must be present and a whole number of seconds; a missing header or a value
        // in HTTP-date form throws instead of waiting.
        if (retry == null) {
            throw new RequestFailedException("Retry-After not found");
        }
        int retryAfter;
        try {
            retryAfter = Integer.parseInt(retry);
        } catch (NumberFormatException e) {
            throw new RequestFailedException("Could not parse rate limit headers.", e);
        }
        logger.debug("Retry-After: {}.", retryAfter);
        // Up to 9999 ms of random jitter is added: Retry-After 30 with a jitter of 4500 ms resumes
        // about 34.5 seconds later.
        Instant retryAfterTimestamp = Instant.now().plusSeconds(retryAfter).plusMillis(new SecureRandom().nextInt(10000)); // add jitter, naive approach

        syncStatusFacade.add("Rate limit threshold reached, sync will resume on " + retryAfterTimestamp, null, SyncStatusFacade.LogLevel.INFO,
                             logger);

        // Waits in one-second sleeps so cancellation is polled about once per second; the
        // remaining time is logged truncated to whole seconds, so 4.9 s shows as 4. An interrupt
        // restores the thread's flag and aborts the retry.
        while (Instant.now().isBefore(retryAfterTimestamp)) {
            syncStatusFacade.checkCancel();
            long secondsRemaining = Duration.between(Instant.now(), retryAfterTimestamp).toMillis() / 1000;
            logger.info("Rate limit threshold reached, waiting for {} more seconds.", secondsRemaining);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RequestFailedException("Interrupted during sleep", e);
            }
        }
    }

    @Override
    public void refreshAccessTokenIfInvalid() throws AccessTokenException {
        // doSync calls the flow directly; findUser goes through this method.
        oAuthFlow.refreshAccessTokenIfInvalid();
    }

    @Nonnull
    @Override
    public String getTokenUrl() {
        // Built from the configured authority endpoint and tenant id as
        // {endpoint}/{tenant}/oauth2/v2.0/token; getAuthorizeUrl follows the same pattern ending
        // in authorize.
        return String.format("%s/%s/oauth2/v2.0/token", configuration.getAzureEndpoint(), configuration.getDirectoryTenantId());
    }

    /**
     * Resources / Scopes
     */
    @Nonnull
    @Override
    public Set<String> getScope() {
        // decided by the configuration: the constructor asks before the flow exists
        if (configuration.getGrantType() == AzureConnectorConfiguration.GrantType.AUTHORIZATION_CODE) {
            // The configured scopes are copied, so adding offline_access, which requests a refresh
            // token, leaves the set returned by the configuration unmodified.
            Set<String> scope = new HashSet<>(configuration.getScope());
            scope.add("offline_access");
            return scope;
        }
        // Client credentials use the single .default scope of the configured Graph endpoint, which
        // stands for the application permissions granted to the app.
        return SetUtil.of(configuration.getGraphEndpoint() + "/.default");
    }


    @Override
    public boolean reauthenticateConnector() {
        return oAuthFlow.reauthenticateConnector();
    }

    @Override
    public void resetAuthorization() {
        oAuthFlow.resetAuthorization();
    }

    @Override
    public void refreshAccessToken() throws AccessTokenException {
        oAuthFlow.refreshAccessToken();
    }

    @Override
    public boolean isTokenValid(@Nonnull String token) {
        return oAuthFlow.isTokenValid(token);
    }

    @Nonnull
    private String getSelectString() {
        // if BETA, return all attributes
        if (configuration.getApiVersion() == AzureConnectorConfiguration.APIVersion.BETA) {
            return "";
        }
        // Base attributes come first, then the configured additional ones; distinct keeps the
        // first occurrence, so with additional attributes mail and employeeNumber the string ends
        // in provisionedPlans,employeeNumber and mail appears once.
        return Stream.of(CONNECTOR_USER_ATTRIBUTES, configuration.getAdditionalAzureAttributes())
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.joining(","));
    }

    private StructuredData getEmptyListOfMappedManagerAttributes() {
        // Keys are the base attribute names, dotted ones such as photo.etag as literal keys;
        // Collectors.toMap throws IllegalStateException on a repeated key, so
        // CONNECTOR_USER_ATTRIBUTES must stay free of duplicates. Additional attributes get no
        // placeholder.
        Map<String, String> emptyManagerAttributes = CONNECTOR_USER_ATTRIBUTES.stream()
                .collect(Collectors.toMap(userAttribute -> userAttribute, userAttribute -> ""));
        return StructuredData.create(emptyManagerAttributes);
    }

    @Nonnull
    private HttpUrl.Builder getUrlBase() throws GeneralSyncException {
        // HttpUrl.parse returns null for a value without an http or https scheme or one that is
        // otherwise malformed, which aborts with GeneralSyncException; each call returns a new
        // builder, so callers can append segments independently.
        HttpUrl url = HttpUrl.parse(configuration.getGraphEndpoint());
        if (url == null) {
            throw new GeneralSyncException("Invalid graph base endpoint configured: " + configuration.getGraphEndpoint());
        }
        // The API version adds one path segment, so every URL is endpoint, version, then users or
        // groups and whatever the caller appends.
        return url.newBuilder().addPathSegment(getConfiguration().getApiVersion().getUrlPart());
    }

    @Nonnull
    private HttpUrl.Builder getUsersUrlBase() throws GeneralSyncException {
        return getUrlBase().addPathSegment("users");
    }

    @Nonnull
    private HttpUrl.Builder getGroupsUrlBase() throws GeneralSyncException {
        return getUrlBase().addPathSegment("groups");
    }

    @Nonnull
    @Override
    public Class<AzureConnectorConfiguration> getConfigurationClass() {
        return AzureConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return NAME;
    }

    @Nonnull
    @Override
    public List<String> getConnectorAttributes() {
        // Lists the base attributes, then each again with a manager. prefix, then GROUPS, giving
        // twice the base count plus one; mail, for example, yields mail and manager.mail.
        List<String> connectorAttributes = new ArrayList<>(CONNECTOR_USER_ATTRIBUTES);
        CONNECTOR_USER_ATTRIBUTES.forEach(attribute -> connectorAttributes.add(MANAGER + "." + attribute));
        connectorAttributes.add("GROUPS");
        return Collections.unmodifiableList(connectorAttributes);
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        // Custom attributes are allowed; getSelectString appends the configured additional
        // attributes to $select so they are requested from the server.
        return true;
    }

    @Override
    public ValidationResult checkIdentifierForSingleUserSync(IdentifierForSingleUserSync identifier, @Nonnull ValidationResult result) {
        // Both patterns must match the whole string: a@b passes as an email, any value with at
        // least four hyphens between non-empty parts passes as an object id, and jdoe fails. The
        // passed result object is returned, with an error added on failure.
        if (!identifier.getIdentifier().matches(".+@.+") && !identifier.getIdentifier().matches(".+-.+-.+-.+-.+")) { // simple check if the identifier is either an email or an object id
            result.addError("You must either enter an Entra ID email address or an object id");
        }
        return result;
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
        // Runs the probes in order and returns early: a failed token test ends the test, and an
        // exception while probing groups or users adds a FAIL entry and stops, whereas a completed
        // but unsuccessful response is recorded and the next probe still runs.
        List<ConnectionTestResultEntity.EndpointResult> endpointResults = new ArrayList<>();
        ConnectionTestResultEntity.EndpointResult accessTokenTest = oAuthFlow.doAccessTokenConnectionTest();
        endpointResults.add(accessTokenTest);
        if (!accessTokenTest.isSuccess()) {
            return endpointResults;
        }
        String userId = null;
        try {
            // $top=1 keeps each probe to a single item.
            String url = getGroupsUrlBase().addQueryParameter(QUERY_PARAM_TOP, "1").build().toString();
            ResponseWrapper res = performGetRequest(url, false, false, SyncStatusFacade.nullFacade());
            endpointResults.add( // fetch one group
                    ConnectionTestResultEntity.EndpointResult.create("Fetch Groups", url, res.isSuccess(), String.valueOf(res.getCode()), res.getBody())
            );
        } catch (Exception e) {
            endpointResults.add(ConnectionTestResultEntity.EndpointResult.createError("Fetch Groups", "", false,
                    "FAIL", null, e.getMessage()));
            return endpointResults;
        }
        try {
            String url = getUsersUrlBase().addQueryParameter(QUERY_PARAM_TOP, "1").build().toString();
            ResponseWrapper res = performGetRequest(url, false, false, SyncStatusFacade.nullFacade());
            // The first user's id is kept for the picture probe; it stays null when the request
            // failed or the value array was empty.
            if (res.isSuccess() && !res.getBodyAsStructuredData().asMap().get("value").asList().isEmpty()) {
                userId = res.getBodyAsStructuredData().asMap().get("value").asList().get(0).asMap().get("id").asString();
            }
            endpointResults.add( // fetch one user
                    ConnectionTestResultEntity.EndpointResult.create("Fetch Users", url, res.isSuccess(), String.valueOf(res.getCode()), res.getBody())
            );
        } catch (Exception e) {
            endpointResults.add(ConnectionTestResultEntity.EndpointResult.createError("Fetch Users", "", false,
                    "FAIL", null, e.getMessage()));
            return endpointResults;
        }
        if (configuration.isFetchProfilePicture()) {
            String fetchProfilePicture = "Fetch Profile Picture";
            // The picture probe runs only when picture fetching is enabled and is recorded as
            // skipped when no user id is available.
            if (userId == null) {
                endpointResults.add(ConnectionTestResultEntity.EndpointResult.createError(fetchProfilePicture, "NA", false, "SKIPPED", null, "Cannot run test because we did not get a user from the previous test. There are either no users in your Azure or the previous test failed."));
            } else {
                try {
                    // Requests the photo metadata path rather than $value; 200 and 404 both count
                    // as OK, so a user without a photo does not fail the probe, 401 is recorded as
                    // an error, and any other code is recorded with its code and body.
                    String url = getUsersUrlBase().addPathSegment(userId).addPathSegment("photo").toString();
                    ResponseWrapper res = performGetRequest(url, false, false, SyncStatusFacade.nullFacade());
                    if (res.getCode() == 404 || res.getCode() == 200) {
                        endpointResults.add(
                                ConnectionTestResultEntity.EndpointResult.create(fetchProfilePicture, url, true, "OK", null)
                        );
                    } else {
                        if (res.getCode() == 401) {
                            endpointResults.add(
                                    ConnectionTestResultEntity.EndpointResult.createError(fetchProfilePicture, url, false, String.valueOf(res.getCode()), res.getBody(), "Please check the error below.")
                            );
                        } else {
                            endpointResults.add(
                                    ConnectionTestResultEntity.EndpointResult.create(fetchProfilePicture, url, true, String.valueOf(res.getCode()), res.getBody())
                            );
                        }
                    }


                } catch (Exception e) {
                    endpointResults.add(ConnectionTestResultEntity.EndpointResult.createError(fetchProfilePicture, "", false,
                            "FAIL", null, e.getMessage()));
                    return endpointResults;
                }
            }
        }
        return endpointResults;
    }

    @Override
    public boolean isCanUseRequiredConnectorGroupsServerFilter() {
        return true;
    }

    @Nonnull
    @Override
    public ConnectionTestResultEntity.EndpointResult doAccessTokenConnectionTest() {
        return oAuthFlow.doAccessTokenConnectionTest();
    }

    @Override
    public void requestAccessToken(@Nonnull String code) throws AccessTokenException {
        // Only an authorization-code flow can exchange a code; with client credentials the call
        // does nothing.
        if (oAuthFlow instanceof OAuthAuthorizationCodeFlow) {
            ((OAuthAuthorizationCodeFlow) oAuthFlow).requestAccessToken(code);
        }
    }

    @Nonnull
    @Override
    public String getAuthorizeUrl() {
        return String.format("%s/%s/oauth2/v2.0/authorize", configuration.getAzureEndpoint(), configuration.getDirectoryTenantId());
    }

    @Override
    public boolean isAuthorizationRequired() {
        return oAuthFlow.isAuthorizationRequired();
    }

    @Nullable
    @Override
    public String getAuthorizationCodeUrl() {
        // Returns null for the client-credentials flow, which has no user authorization step.
        if (oAuthFlow instanceof OAuthAuthorizationCodeFlow) {
            return ((OAuthAuthorizationCodeFlow) oAuthFlow).getAuthorizationCodeUrl();
        }
        return null;
    }
}
