/*
 * Syncs users with their groups and, optionally, photos from Google's Directory API. doSync
 * refreshes the access token, then pages through the customer's users; for each one, syncUser
 * copies the user JSON, and addUserDetails adds ACTIVE, the group lists from the user's paged
 * group lookup and the photo. Only users that pass the required-group check go to the
 * SyncFunction. findUser looks up a single user and enriches it the same way. All OAuth state
 * lives in oAuthFlow, which the OAuth interface methods delegate to, and the connection test
 * probes the token, one user, that user's groups and its photo, in that order.
 */
package de.priritor.usersync.builtin.gsuite;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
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
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.AbstractOAuthConnector;
import de.priritor.usersync.spi.oauth.OAuthAuthorizationCodeFlow;
import de.priritor.usersync.spi.oauth.OAuthFlowFactory;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Syncs users, their groups and photos from Google Cloud Identity / Google Workspace through the Admin SDK Directory
 * API ({@code /admin/directory/v1}). An administrator authorizes the connector with the OAuth authorization-code
 * flow; the refresh token keeps it authorized.
 */
public class GSuiteConnector extends AbstractOAuthConnector<GSuiteConnectorConfiguration> implements OAuthAuthorizationCodeFlow {
    static final String NAME = "Google Cloud Identity";
    static final String SCOPE_USERS = "https://www.googleapis.com/auth/admin.directory.user.readonly";
    static final String SCOPE_GROUPS = "https://www.googleapis.com/auth/admin.directory.group.readonly";
    private static final Logger logger = LoggerFactory.getLogger(GSuiteConnector.class);
    /**
     * Sent as maxResults only when listing users; the per-user group lookup sends no maxResults,
     * so it gets the server's default page size.
     */
    private static final String PAGE_SIZE = "500";
    /**
     * The key of the continuation token in each page body; when it is missing or empty, the paging
     * loops stop.
     */
    private static final String NEXT_PAGE_TOKEN = "nextPageToken";

    /**
     * Holds the token state for this connector; it is stored per connector through the
     * ConnectorStorageWrapper keyed by getUniqueId().
     */
    private final OAuthAuthorizationCodeFlow oAuthFlow;

    GSuiteConnector(ConnectorService connectorService, AtlasUserAdapter atlasUserAdapter, GSuiteConnectorConfiguration configuration,
                    boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/GSuiteConnector.json");
        // Built after super because it uses httpWrapper and getUniqueId() from the superclass; it
        // asks for both read-only scopes from getScope().
        this.oAuthFlow = OAuthFlowFactory.createAuthorizationCodeFlow(httpWrapper,
                connectorService.getBaseUrl(),
                configuration.getTokenUrl(),
                configuration.getAuthorizeUrl(),
                configuration.getClientId(),
                configuration.getClientSecret(),
                getScope(),
                getUniqueId(),
                new ConnectorStorageWrapper(getUniqueId(), connectorService.getConnectorStorageManager()));
    }

    @Override
    protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        try {
            // On failure, the whole sync ends before any request is sent, so no user is touched.
            oAuthFlow.refreshAccessTokenIfInvalid();
        } catch (AccessTokenException e) {
            syncStatusFacade.fail("The access token is invalid and could not be refreshed. Please authorize the connector again.", e, logger);
            return;
        }
        try {
            // null means the first page, which is requested without a pageToken parameter.
            String pageToken = null;
            do {
                // The builder is rebuilt on every pass because query parameters accumulate on a
                // builder.
                HttpUrl.Builder url = usersUrl().addQueryParameter("customer", configuration.getCustomer())
                        .addQueryParameter("maxResults", PAGE_SIZE);
                if (pageToken != null) {
                    url.addQueryParameter("pageToken", pageToken);
                }
                JsonNode page = get(url.build().toString(), syncStatusFacade, "Fetching users");
                // A page without a users field iterates as empty, so paging simply continues with
                // the next token.
                for (JsonNode user : page.path("users")) {
                    // Checked before each user, so a cancellation takes effect between users, not
                    // in the middle of one.
                    syncStatusFacade.checkCancel();
                    syncUser(user, syncFunction, syncStatusFacade);
                }
                // asText(null) yields null for a missing token, which ends the loop just as an
                // empty one does.
                pageToken = page.path(NEXT_PAGE_TOKEN).asText(null);
            } while (!StringUtil.isNullOrEmpty(pageToken));
        } catch (GeneralSyncException | IllegalStateException e) {
            syncStatusFacade.fail("Fetching users failed", e, logger);
        }
    }

    private void syncUser(@Nonnull JsonNode user, @Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        // A user without id can't be looked up for groups or photo, so it only marks the sync as
        // partially failed.
        String id = user.path("id").asText("");
        if (id.isEmpty()) {
            syncStatusFacade.failPartially("Skipping user without id", logger);
            return;
        }
        // A copy made through a JSON round trip, so the attributes added below don't alter the
        // JsonNode that is still read from.
        StructuredData userAttributes = StructuredData.parseJson(JSONUtil.asJson(user));
        try {
            if (!addUserDetails(id, user, userAttributes, syncStatusFacade)) {
                // A filtered user is neither synced nor counted as a failure; it is only logged at
                // debug level.
                logger.debug("User {} is in none of the required groups", id);
                return;
            }
            syncFunction.accept(userAttributes.asMap());
        } catch (UserRelatedSyncException e) {
            syncStatusFacade.failPartially(e.getMessage(), e, logger);
        }
    }

    /**
     * Adds ACTIVE, the groups (GROUPS, GROUP_IDS, GROUP_EMAILS) and the photo to the user's attributes.
     *
     * @return whether the user is in one of the required connector groups (true if none are set)
     */
    private boolean addUserDetails(@Nonnull String id, @Nonnull JsonNode user, @Nonnull StructuredData userAttributes,
                                   @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException, UserRelatedSyncException {
        // Missing flags count as false, so a user with neither field is active; for example,
        // suspended true with archived absent gives ACTIVE false.
        userAttributes.put("ACTIVE", !user.path("suspended").asBoolean(false) && !user.path("archived").asBoolean(false));
        List<ConnectorGroup> groups = fetchGroupsOfUser(id, syncStatusFacade);
        // GROUPS and GROUP_IDS have the same order and length, taken from the same list.
        userAttributes.put("GROUPS", groups.stream().map(ConnectorGroup::getName).collect(Collectors.toList()));
        userAttributes.put("GROUP_IDS", groups.stream().map(ConnectorGroup::getId).collect(Collectors.toList()));
        // Groups without an email are dropped, so GROUP_EMAILS can be shorter than GROUP_IDS and
        // isn't index-aligned with it.
        userAttributes.put("GROUP_EMAILS", groups.stream().map(group -> JSONUtil.asJsonNode(group.getGroupData()).path("email").asText(""))
                .filter(email -> !email.isEmpty()).collect(Collectors.toList()));
        // When the setting is off, the attributes get no photo key at all.
        if (configuration.isFetchProfilePicture()) {
            userAttributes.put("photo", fetchPhoto(id, syncStatusFacade));
        }
        // Checked after every attribute is added, so findUser can still return the full attributes
        // of a pre-filtered user.
        return matchesLocalRequiredGroupChecker(groups);
    }

    @Nonnull
    private List<ConnectorGroup> fetchGroupsOfUser(@Nonnull String userKey, @Nonnull SyncStatusFacade syncStatusFacade) throws UserRelatedSyncException {
        List<ConnectorGroup> groups = new ArrayList<>();
        String pageToken = null;
        do {
            HttpUrl.Builder url = directoryUrl().addPathSegment("groups").addQueryParameter("userKey", userKey);
            if (pageToken != null) {
                url.addQueryParameter("pageToken", pageToken);
            }
            JsonNode page;
            try {
                // Turned into a user-related error so that a failing group lookup skips only this
                // user during a full sync.
                page = get(url.build().toString(), syncStatusFacade, "Fetching the groups of user " + userKey);
            } catch (GeneralSyncException e) {
                throw new UserRelatedSyncException(e.getMessage(), e);
            }
            for (JsonNode group : page.path("groups")) {
                String id = group.path("id").asText("");
                // Group entries without id are skipped; a group without a name is named by its id,
                // so a group object carrying only the id g1 becomes ConnectorGroup g1 with name
                // g1.
                if (!id.isEmpty()) {
                    groups.add(new ConnectorGroup(id, group.path("name").asText(id), JSONUtil.asJson(group)));
                }
            }
            pageToken = page.path(NEXT_PAGE_TOKEN).asText(null);
        } while (!StringUtil.isNullOrEmpty(pageToken));
        return groups;
    }

    /** The user's photo: {@code etag} and {@code value} (standard Base64); both empty if the user has none. */
    @Nonnull
    private Map<String, String> fetchPhoto(@Nonnull String userKey, @Nonnull SyncStatusFacade syncStatusFacade) throws UserRelatedSyncException {
        Map<String, String> photo = new LinkedHashMap<>();
        String url = usersUrl().addPathSegment(userKey).addPathSegments("photos/thumbnail").build().toString();
        ResponseWrapper response = performGetRequest(url, syncStatusFacade);
        // A 404 means the user has no photo, which is not an error; both keys are still present,
        // with empty values.
        if (response.isNotFound()) {
            photo.put("etag", "");
            photo.put("value", "");
            return photo;
        }
        if (!response.isSuccess()) {
            // Any other failed status makes only this user fail.
            throw new UserRelatedSyncException("Fetching the photo of user " + userKey + " failed: " + response.getCode() + " " + response.getMessage());
        }
        JsonNode body = response.getBodyAsJsonNode();
        // Google sends web-safe Base64 and may pad with '*' or '.'
        String webSafe = body.path("photoData").asText("").replace('*', '=').replace('.', '=');
        byte[] bytes;
        try {
            // An empty photoData decodes to zero bytes, giving an empty value alongside the etag.
            bytes = Base64.getUrlDecoder().decode(webSafe);
        } catch (IllegalArgumentException e) {
            throw new UserRelatedSyncException("The photo of user " + userKey + " is no Base64", e);
        }
        photo.put("etag", body.path("etag").asText(""));
        // Re-encoded in the standard alphabet; for example, the bytes 0xFB 0xFF arrive as -_8= and
        // are stored as +/8=.
        photo.put("value", Base64.getEncoder().encodeToString(bytes));
        return photo;
    }

    @Nonnull
    @Override
    protected FindUserResult findUser(@Nonnull String identifier, @Nullable MapStructuredData additionalData) {
        try {
            // Token failures become a failed result instead of an exception.
            oAuthFlow.refreshAccessTokenIfInvalid();
        } catch (AccessTokenException e) {
            return FindUserResult.failed(e);
        }
        // A single-user lookup has no running sync, so its status messages go nowhere.
        SyncStatusFacade syncStatusFacade = SyncStatusFacade.nullFacade();
        ResponseWrapper response;
        try {
            response = performGetRequest(usersUrl().addPathSegment(identifier).build().toString(), syncStatusFacade);
        } catch (IllegalStateException e) {
            return FindUserResult.failed(e);
        }
        if (response.isNotFound()) {
            return FindUserResult.notFound();
        }
        if (!response.isSuccess()) {
            return FindUserResult.failed(response.getCode() + " " + response.getMessage() + ": " + response.getBody());
        }
        JsonNode user = response.getBodyAsJsonNode();
        String id = user.path("id").asText("");
        if (id.isEmpty()) {
            return FindUserResult.failed("Google returned a user without id");
        }
        // Parsed separately from the JsonNode above, so adding attributes to it leaves that node
        // unchanged.
        StructuredData userAttributes = response.getBodyAsStructuredData();
        try {
            boolean inRequiredGroups = addUserDetails(id, user, userAttributes, syncStatusFacade);
            // A user outside the required groups is still returned, marked as pre-filtered, unless
            // the configuration ignores those groups for single-user syncs.
            if (!inRequiredGroups && !configuration.isIgnoreRequiredConnectorGroupsOnSingleUserSync()) {
                return FindUserResult.preFiltered(userAttributes);
            }
        } catch (GeneralSyncException | UserRelatedSyncException e) {
            return FindUserResult.failed(e);
        }
        return FindUserResult.found(userAttributes);
    }

    /** GETs the URL; its JSON body, or a GeneralSyncException naming what failed. */
    @Nonnull
    private JsonNode get(@Nonnull String url, @Nonnull SyncStatusFacade syncStatusFacade, @Nonnull String what) throws GeneralSyncException {
        ResponseWrapper response = performGetRequest(url, syncStatusFacade);
        // A successful response with no body counts as a failure too, since the callers need JSON.
        if (!response.isSuccess() || response.getBody() == null) {
            throw new GeneralSyncException(what + " failed: " + response.getCode() + " " + response.getMessage() + ": " + response.getBody());
        }
        return response.getBodyAsJsonNode();
    }

    /** The Directory API's base URL; an IllegalStateException if the endpoint setting is no URL. */
    @Nonnull
    private HttpUrl.Builder directoryUrl() {
        // HttpUrl.parse returns null for anything that isn't a well-formed http or https URL; the
        // API path is appended after any path the endpoint already has.
        HttpUrl base = HttpUrl.parse(configuration.getDirectoryEndpoint());
        if (base == null) {
            throw new IllegalStateException("Invalid directory endpoint configured: " + configuration.getDirectoryEndpoint());
        }
        return base.newBuilder().addPathSegments("admin/directory/v1");
    }

    @Nonnull
    private HttpUrl.Builder usersUrl() {
        return directoryUrl().addPathSegment("users");
    }

    @Nonnull
    @Override
    public List<ConnectionTestResultEntity.EndpointResult> doConnectionTest() {
        // Each step depends on the previous one; the list ends at the first failed prerequisite,
        // so it holds only the steps that were attempted.
        List<ConnectionTestResultEntity.EndpointResult> results = new ArrayList<>();
        ConnectionTestResultEntity.EndpointResult token = oAuthFlow.doAccessTokenConnectionTest();
        results.add(token);
        if (!token.isSuccess()) {
            return results;
        }
        try {
            oAuthFlow.refreshAccessTokenIfInvalid();
        } catch (AccessTokenException e) {
            results.add(ConnectionTestResultEntity.EndpointResult.createError("Refresh Access Token", getTokenUrl(), false, "FAIL", null, e.getMessage()));
            return results;
        }
        // Checked here because usersUrl() would otherwise throw an IllegalStateException out of
        // the test.
        if (HttpUrl.parse(configuration.getDirectoryEndpoint()) == null) {
            results.add(ConnectionTestResultEntity.EndpointResult.createError("Fetch Users", configuration.getDirectoryEndpoint(), false, "FAIL", null,
                    "The directory API endpoint is no URL."));
            return results;
        }
        String usersUrl = usersUrl().addQueryParameter("customer", configuration.getCustomer()).addQueryParameter("maxResults", "1").build().toString();
        ResponseWrapper users = performGetRequest(usersUrl, false, false, SyncStatusFacade.nullFacade());
        results.add(ConnectionTestResultEntity.EndpointResult.create("Fetch Users", usersUrl, users.isSuccess(), String.valueOf(users.getCode()), users.getBody()));
        // The groups and photo probes need a real user key; if the user request failed or returned
        // no users, the test ends after Fetch Users.
        String userId = users.isSuccess() ? users.getBodyAsJsonNode().path("users").path(0).path("id").asText("") : "";
        if (userId.isEmpty()) {
            return results;
        }
        String groupsUrl = directoryUrl().addPathSegment("groups").addQueryParameter("userKey", userId).addQueryParameter("maxResults", "1").build().toString();
        ResponseWrapper groups = performGetRequest(groupsUrl, false, false, SyncStatusFacade.nullFacade());
        results.add(ConnectionTestResultEntity.EndpointResult.create("Fetch Groups", groupsUrl, groups.isSuccess(), String.valueOf(groups.getCode()), groups.getBody()));
        if (configuration.isFetchProfilePicture()) {
            String photoUrl = usersUrl().addPathSegment(userId).addPathSegments("photos/thumbnail").build().toString();
            ResponseWrapper photo = performGetRequest(photoUrl, false, false, SyncStatusFacade.nullFacade());
            // A 404 counts as success because a user may have no photo; the photo body is left out
            // of the result.
            boolean ok = photo.isSuccess() || photo.isNotFound();
            results.add(ConnectionTestResultEntity.EndpointResult.create("Fetch Profile Picture", photoUrl, ok, String.valueOf(photo.getCode()), null));
        }
        return results;
    }

    /**
     * This and the other OAuth methods below hand the call to oAuthFlow, which owns the tokens.
     */
    @Override
    public void refreshAccessTokenIfInvalid() throws AccessTokenException {
        oAuthFlow.refreshAccessTokenIfInvalid();
    }

    @Nonnull
    @Override
    public String getTokenUrl() {
        return configuration.getTokenUrl();
    }

    @Nonnull
    @Override
    public Set<String> getScope() {
        // A new set on each call, users scope first, then groups; the constructor passes it to the
        // OAuth flow.
        return new LinkedHashSet<>(List.of(SCOPE_USERS, SCOPE_GROUPS));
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
    @Override
    public ConnectionTestResultEntity.EndpointResult doAccessTokenConnectionTest() {
        return oAuthFlow.doAccessTokenConnectionTest();
    }

    @Override
    public void requestAccessToken(@Nonnull String code) throws AccessTokenException {
        oAuthFlow.requestAccessToken(code);
    }

    @Nonnull
    @Override
    public String getAuthorizeUrl() {
        return configuration.getAuthorizeUrl();
    }

    @Nullable
    @Override
    public String getAuthorizationCodeUrl() {
        return oAuthFlow.getAuthorizationCodeUrl();
    }

    @Override
    public boolean isAuthorizationRequired() {
        return oAuthFlow.isAuthorizationRequired();
    }

    @Nonnull
    @Override
    public Class<GSuiteConnectorConfiguration> getConfigurationClass() {
        return GSuiteConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return NAME;
    }

    @Nonnull
    @Override
    public List<String> getConnectorAttributes() {
        // The Directory user fields, with dots for nested ones, plus the attributes that
        // addUserDetails adds; photo.etag and photo.value name the two keys of the photo map.
        return List.of("id", "primaryEmail", "name.givenName", "name.familyName", "name.fullName", "suspended", "isAdmin",
                "orgUnitPath", "ACTIVE", "GROUPS", "GROUP_IDS", "GROUP_EMAILS", "photo.etag", "photo.value");
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }
}
