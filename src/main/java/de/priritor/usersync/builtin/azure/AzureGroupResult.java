package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One page of groups from Microsoft Graph: {@code value} and the link to the next page, {@code @odata.nextLink}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class AzureGroupResult {
    @Nullable
    @JsonProperty("value")
    private List<AzureGroup> groups;
    @Nullable
    @JsonProperty("@odata.nextLink")
    private String nextPageUrl;

    /** All objects of the page. */
    @Nonnull
    List<AzureGroup> getGroups() {
        return groups == null ? new ArrayList<>() : groups;
    }

    /** The objects of the page that are groups of a type the configuration fetches (memberOf also lists roles). */
    @Nonnull
    List<AzureGroup> getValidGroups(@Nonnull AzureConnectorConfiguration configuration) {
        return getGroups().stream()
                .filter(group -> group.getId() != null && group.isGroup() && group.isOfEnabledType(configuration))
                .collect(Collectors.toList());
    }

    /** The URL of the next page; null on the last. */
    @Nullable
    String getNextPageUrl() {
        return nextPageUrl;
    }
}
