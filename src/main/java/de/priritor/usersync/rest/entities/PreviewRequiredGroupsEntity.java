/*
 * Request body Jackson builds through the @JsonCreator constructor, with the property names the
 * connector configuration uses for its required-group settings. Its five values match, in order,
 * the arguments of RequiredGroupCheckerHolder.create, which picks the script if switched on and
 * non-blank, else the regular expressions, plus the server filter if switched on and non-blank.
 * Unknown properties, such as the rest of a connector configuration, are ignored rather than
 * failing deserialization.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Body of {@code POST /usersync/{connectorid}/previewrequiredgroups}: the required-group settings being edited, named
 * as in the connector configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PreviewRequiredGroupsEntity {
    @Nonnull
    private final List<String> requiredConnectorGroups;
    private final boolean useRequiredConnectorGroupsGroovy;
    @Nullable
    private final String requiredConnectorGroupsGroovy;
    private final boolean useRequiredConnectorGroupsServerFilter;
    @Nullable
    private final String requiredConnectorGroupsServerFilter;

    /**
     * A missing boolean property deserializes to false, so absent switches leave the script and
     * the server filter off.
     */
    @JsonCreator
    public PreviewRequiredGroupsEntity(@JsonProperty("requiredConnectorGroups") @Nullable List<String> requiredConnectorGroups,
                                       @JsonProperty("useRequiredConnectorGroupsGroovy") boolean useRequiredConnectorGroupsGroovy,
                                       @JsonProperty("requiredConnectorGroupsGroovy") @Nullable String requiredConnectorGroupsGroovy,
                                       @JsonProperty("useRequiredConnectorGroupsServerFilter") boolean useRequiredConnectorGroupsServerFilter,
                                       @JsonProperty("requiredConnectorGroupsServerFilter") @Nullable String requiredConnectorGroupsServerFilter) {
        // Null becomes an empty list, so callers can test isEmpty without a null check; with no
        // expressions and the script off, the holder builds no local check.
        this.requiredConnectorGroups = requiredConnectorGroups == null ? Collections.emptyList() : requiredConnectorGroups;
        this.useRequiredConnectorGroupsGroovy = useRequiredConnectorGroupsGroovy;
        this.requiredConnectorGroupsGroovy = requiredConnectorGroupsGroovy;
        this.useRequiredConnectorGroupsServerFilter = useRequiredConnectorGroupsServerFilter;
        this.requiredConnectorGroupsServerFilter = requiredConnectorGroupsServerFilter;
    }

    /** Regular expressions of the group names required. */
    @Nonnull
    public List<String> getRequiredConnectorGroups() {
        return requiredConnectorGroups;
    }

    public boolean isUseRequiredConnectorGroupsGroovy() {
        return useRequiredConnectorGroupsGroovy;
    }

    @Nullable
    public String getRequiredConnectorGroupsGroovy() {
        // With the switch on, a null or blank script makes the holder fall back to the regular
        // expressions.
        return requiredConnectorGroupsGroovy;
    }

    public boolean isUseRequiredConnectorGroupsServerFilter() {
        return useRequiredConnectorGroupsServerFilter;
    }

    @Nullable
    public String getRequiredConnectorGroupsServerFilter() {
        // Filter in the connector server's own search syntax; null or blank means no server check
        // even when switched on.
        return requiredConnectorGroupsServerFilter;
    }
}
