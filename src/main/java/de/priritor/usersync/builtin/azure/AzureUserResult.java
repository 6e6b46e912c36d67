package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.Tuple;
import de.priritor.usersync.api.SyncStatusFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helperclass to parse JSON result
 */
class AzureUserResult {
    /**
     * Holds one page of a Graph user listing: the filtered user objects and the link to the next
     * page.
     */
    private static final Logger logger = LoggerFactory.getLogger(AzureUserResult.class);
    private static final String VALUE = "value";
    private static final String ODATA_TYPE = "@odata.type";
    private static final String ODATA_NEXT_LINK = "@odata.nextLink";

    @Nullable
    private final String nextPageUrl;
    @Nonnull
    private List<JsonNode> users = Collections.emptyList();

    /**
     * Hold the result of the list user API call to Azure. This may be paginated.
     *
     * @param responseWrapper The result of requesting all users from Azure.
     * @param seenUserIdentifiers The identifiers of users already processed
     * @param syncStatusFacade Collection of messages shown to administrator
     */
    AzureUserResult(
            @Nonnull final ResponseWrapper responseWrapper,
            @Nonnull final Set<String> seenUserIdentifiers,
            @Nonnull final SyncStatusFacade syncStatusFacade) {
        final JsonNode body = responseWrapper.getBodyAsJsonNode();

        // path() on a missing field yields a node whose text is empty. On the last page this is
        // therefore "" rather than null.
        this.nextPageUrl = body.path(ODATA_NEXT_LINK).asText();

        // get all the users and add them to the list of users
        final JsonNode valueNode = body.path(VALUE);
        // path() never returns null. A missing or non-array "value" leaves the users list empty.
        if (valueNode != null && valueNode.isArray()) {
            this.users = parseUsers(valueNode, seenUserIdentifiers, syncStatusFacade);
        }
    }

    /**
     * Filter, convert to users
     * @param usersArray list of users returned from query
     * @param seenUserIdentifiers The identifiers of users already processed
     * @param syncStatusFacade Collection of messages shown to administrator
     * @return the users that should be processed
     */
    @Nonnull
    private List<JsonNode> parseUsers(
            @Nonnull final JsonNode usersArray,
            @Nonnull final Set<String> seenUserIdentifiers,
            @Nonnull final SyncStatusFacade syncStatusFacade) {
        final List<JsonNode> filteredUsers = new ArrayList<>();
        for (final JsonNode user : usersArray) {
            if (shouldProcessUser(user, seenUserIdentifiers, syncStatusFacade)) {
                filteredUsers.add(user);
            }
        }
        return filteredUsers;
    }

    private boolean shouldProcessUser(
            @Nonnull final JsonNode user,
            @Nonnull final Set<String> seenUserIdentifiers,
            @Nonnull final SyncStatusFacade syncStatusFacade) {
        // A missing id reads as "". It is reported as a partial failure instead of aborting the
        // page.
        final String id = user.path("id").asText();

        if (StringUtil.isNullOrEmpty(id)) {
            syncStatusFacade.failPartially("id is null or empty, that's unexpected here.", logger);
            return false;
        }

        // This set is only read here. Recording ids across pages is left to the caller.
        if (seenUserIdentifiers.contains(id)) {
            logger.debug("Skipping already synced user {}", id);
            return false;
        }

        // check for the object type
        final String type = user.path(ODATA_TYPE).asText();
        // Objects without @odata.type are kept. Only an explicitly different type is dropped.
        if (type != null && !type.isEmpty() && !Objects.equals("#microsoft.graph.user", type)) {

            if (logger.isTraceEnabled()) {
                logger.trace("Object with id {} is of type {}, but #microsoft.graph.user was expected.", id, type);
            }
            return false;
        }

        return true;
    }

    /**
     * Return a user id, json attribute pair
     *
     * @return the list of users
     */
    @Nonnull
    List<Tuple<String, StructuredData>> getUsers() {
        // Each call serialises every node back to JSON and parses it again into StructuredData.
        // Entries keep the page order.
        return this.users.stream()
                .map((user) -> new Tuple<>(
                        user.path("id").asText(),
                        StructuredData.parseJson(JSONUtil.asJson(user))))
                .collect(Collectors.toList());
    }

    /**
     * Returns the user IDs
     *
     * @return the user IDs
     */
    @Nonnull
    List<String> getUserIds() {
        // Ids come back in the same order as getUsers().
        return this.users.stream()
                .map((user) -> user.path("id").asText())
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Nullable
    String getNextPageUrl() {
        return this.nextPageUrl;
    }
}
