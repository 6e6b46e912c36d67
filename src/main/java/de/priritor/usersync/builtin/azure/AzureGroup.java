package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A group (or other directory object) as Microsoft Graph lists it in {@code /groups}, {@code memberOf} and
 * {@code transitiveMemberOf}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class AzureGroup {
    static final String GROUP_TYPE = "#microsoft.graph.group";
    private static final String UNIFIED = "Unified";

    @Nullable
    @JsonProperty("id")
    private String id;
    @Nullable
    @JsonProperty("displayName")
    private String displayName;
    @JsonProperty("securityEnabled")
    private boolean securityEnabled;
    @JsonProperty("mailEnabled")
    private boolean mailEnabled;
    @Nullable
    @JsonProperty("groupTypes")
    private List<String> groupTypes;
    @Nullable
    @JsonProperty("onPremisesSamAccountName")
    private String onPremisesSamAccountName;
    @Nullable
    @JsonProperty("@odata.type")
    private String odataType;
    /** Every other property Graph sent, kept for the group data. */
    @Nonnull
    private final Map<String, Object> otherProperties = new LinkedHashMap<>();

    @JsonAnySetter
    void setOtherProperty(String name, Object value) {
        otherProperties.put(name, value);
    }

    @Nullable
    String getId() {
        return id;
    }

    @Nullable
    String getDisplayName() {
        return displayName;
    }

    /** Whether Graph marked the object as a group; objects without a type (the /groups list) count as groups. */
    boolean isGroup() {
        return odataType == null || GROUP_TYPE.equals(odataType);
    }

    /** Whether the group is of a type the configuration fetches (security, mail-enabled security, distribution, Microsoft 365). */
    boolean isOfEnabledType(@Nonnull AzureConnectorConfiguration configuration) {
        boolean unified = groupTypes != null && groupTypes.contains(UNIFIED);
        if (unified) {
            return securityEnabled ? configuration.isFetchOffice365GroupsSecurityEnabled() : configuration.isFetchOffice365GroupsNonSecurityEnabled();
        }
        if (securityEnabled) {
            return mailEnabled ? configuration.isFetchMailEnabledSecurityGroups() : configuration.isFetchSecurityGroups();
        }
        return mailEnabled && configuration.isFetchDistributionGroups();
    }

    /** The group for User Sync: id, display name and the group's JSON (with onPremisesSamAccountName). */
    @Nonnull
    ConnectorGroup asConnectorGroup() {
        Map<String, Object> data = new LinkedHashMap<>(otherProperties);
        data.put("id", id);
        data.put("displayName", displayName);
        data.put("securityEnabled", securityEnabled);
        data.put("mailEnabled", mailEnabled);
        data.put("groupTypes", groupTypes == null ? new ArrayList<>() : groupTypes);
        data.put("onPremisesSamAccountName", onPremisesSamAccountName);
        data.put("@odata.type", odataType);
        String name = displayName == null ? String.valueOf(id) : displayName;
        return new ConnectorGroup(String.valueOf(id), name, JSONUtil.asJson(data));
    }
}
