/*
 * Holds the editable settings for the built-in connector, gives every field a default, and
 * supplies the default attribute mappings. Jackson fills an instance from JSON and ignores unknown
 * properties. The copy constructor takes each setting from any AzureConnectorConfiguration, and
 * sanitize relies on it to build a copy with the client secret replaced. Most setters that accept
 * null substitute a fallback so that the @Nonnull getters keep returning a value.
 */
package de.priritor.usersync.builtin.azure;

import static de.priritor.retransform.config.Source.createSingle;
import static de.priritor.retransform.config.Target.Type.CROWD;
import static de.priritor.retransform.config.Target.Type.SYSTEM;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.commons.util.Elvis;
import de.priritor.commons.util.SetUtil;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.spi.AbstractOAuthConnectorConfiguration;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureConnectorConfigurationImpl extends AbstractOAuthConnectorConfiguration implements AzureConnectorConfiguration {
    /**
     * This name is also the target attribute of the default id mapping, which keeps the find-by
     * attribute and that mapping in step.
     */
    static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = "azure_ID";
    private static final String DEFAULT_AZURE_ENDPOINT = "https://login.microsoftonline.com";
    private static final String DEFAULT_GRAPH_ENDPOINT = "https://graph.microsoft.com";
    private static final APIVersion DEFAULT_API_VERSION = APIVersion.V1_0;

    /**
     * The static block below fills this list once, and createDefaultAttributeTransformationConfigs
     * returns this same instance.
     */
    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();

    @Nonnull
    private GrantType grantType = GrantType.CLIENT_CREDENTIALS;
    @Nonnull
    private String azureEndpoint = DEFAULT_AZURE_ENDPOINT;
    @Nonnull
    private String graphEndpoint = DEFAULT_GRAPH_ENDPOINT;
    @Nonnull
    private String directoryTenantId = "";
    /**
     * Two default scopes; the only setter is private and is used by the copy constructor.
     */
    @Nonnull
    private Set<String> scope = SetUtil.of("user.read.all", "directory.read.all");
    @Nonnull
    private APIVersion apiVersion = DEFAULT_API_VERSION;
    /**
     * By default, security, mail-enabled security and security-enabled Office 365 groups are
     * fetched. Memberships, distribution groups, other Office 365 groups, the manager and the
     * profile picture are not.
     */
    private boolean fetchGroupMemberships = false;
    private boolean fetchSecurityGroups = true;
    private boolean fetchMailEnabledSecurityGroups = true;
    private boolean fetchDistributionGroups = false;
    private boolean fetchOffice365GroupsSecurityEnabled = true;
    private boolean fetchOffice365GroupsNonSecurityEnabled = false;
    private boolean fetchManager = false;
    private boolean fetchProfilePicture = false;
    /**
     * Width-by-height text; setProfilePictureSize stores it exactly as given.
     */
    private String profilePictureSize = "96x96";
    @Nonnull
    private List<String> additionalAzureAttributes = new ArrayList<>();
    private boolean isAddGroupOnPremisesSamAccountNameToUser = false;

    /**
     * Maps the source attribute accountEnabled to the system target ATTR_ACTIVE. It is kept as its
     * own constant and is also added to the defaults.
     */
    static final AttributeTransformationConfig ACTIVE_TRANSFORMATION = new AttributeTransformationConfig(createSingle("accountEnabled"), new Target(SYSTEM, "ATTR_ACTIVE"), false, true);

    static {
        // The six defaults, in order, are: id, userPrincipalName as name, displayName as full
        // name, userPrincipalName again as email, the active flag, and GROUP_TRANSFORMATION.
        // userPrincipalName therefore feeds two targets.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(createSingle("id"), new Target(CROWD, DEFAULT_FIND_BY_ATTRIBUTE_NAME), true, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(createSingle("userPrincipalName"), new Target(SYSTEM, "ATTR_NAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(createSingle("displayName"), new Target(SYSTEM, "ATTR_FULLNAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(createSingle("userPrincipalName"), new Target(SYSTEM, "ATTR_EMAIL"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(ACTIVE_TRANSFORMATION);
        DEFAULT_TRANSFORMATION_CONFIGS.add(GROUP_TRANSFORMATION);
    }

    /**
     * Leaves every field at its declared default; Jackson needs this no-argument constructor to
     * create instances.
     */
    public AzureConnectorConfigurationImpl() {
    }

    public AzureConnectorConfigurationImpl(final AzureConnectorConfiguration other) {
        // super copies the inherited settings, and the rest go through the setters, so nulls from
        // other get the same fallbacks. The scope set is shared with other, while the additional
        // attributes are copied into a new list.
        super(other);
        setGrantType(other.getGrantType());
        setAzureEndpoint(other.getAzureEndpoint());
        setGraphEndpoint(other.getGraphEndpoint());
        setDirectoryTenantId(other.getDirectoryTenantId());
        setScope(other.getScope());
        setApiVersion(other.getApiVersion());
        setFetchGroupMemberships(other.isFetchGroupMemberships());
        setFetchSecurityGroups(other.isFetchSecurityGroups());
        setFetchMailEnabledSecurityGroups(other.isFetchMailEnabledSecurityGroups());
        setFetchDistributionGroups(other.isFetchDistributionGroups());
        setFetchOffice365GroupsSecurityEnabled(other.isFetchOffice365GroupsSecurityEnabled());
        setFetchOffice365GroupsNonSecurityEnabled(other.isFetchOffice365GroupsNonSecurityEnabled());
        setFetchManager(other.isFetchManager());
        setFetchProfilePicture(other.isFetchProfilePicture());
        setAdditionalAzureAttributes(new ArrayList<>(other.getAdditionalAzureAttributes()));
        setProfilePictureSize(other.getProfilePictureSize());
        setAddGroupOnPremisesSamAccountNameToUser(other.isAddGroupOnPremisesSamAccountNameToUser());
    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        // Every instance returns the same static list, so a change made to it is seen by all
        // configurations.
        return DEFAULT_TRANSFORMATION_CONFIGS;
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
    }

    @Nonnull
    @Override
    public ConnectorConfiguration sanitize() {
        // Works on a copy, so this instance keeps its client secret and only the returned copy
        // carries the placeholder text.
        final AzureConnectorConfigurationImpl ret = new AzureConnectorConfigurationImpl(this);

        ret.setClientSecret("<<SENSITIVE DATA REMOVED>>");
        return ret;
    }

    @Nonnull
    @Override
    public GrantType getGrantType() {
        return grantType;
    }

    public void setGrantType(@Nonnull final GrantType grantType) {
        this.grantType = grantType;
    }

    @Nonnull
    @Override
    public String getAzureEndpoint() {
        return azureEndpoint;
    }

    public void setAzureEndpoint(@Nullable final String azureEndpoint) {
        // Null becomes an empty string here, not DEFAULT_AZURE_ENDPOINT.
        this.azureEndpoint = Elvis.ifNull(azureEndpoint, "");
    }

    @Nonnull
    @Override
    public String getGraphEndpoint() {
        return graphEndpoint;
    }

    public void setGraphEndpoint(@Nullable final String graphEndpoint) {
        // As with the login endpoint, null becomes an empty string, not the default.
        this.graphEndpoint = Elvis.ifNull(graphEndpoint, "");
    }

    @Nonnull
    @Override
    public String getDirectoryTenantId() {
        return directoryTenantId;
    }

    /**
     * Private to this class; the copy constructor uses it to take over the other configuration's
     * set as it is.
     */
    private void setScope(@Nonnull final Set<String> scope) {
        this.scope = scope;
    }

    @Override
    @Nonnull
    public Set<String> getScope() {
        return scope;
    }

    public void setDirectoryTenantId(@Nullable final String directoryTenantId) {
        this.directoryTenantId = Elvis.ifNull(directoryTenantId, "");
    }

    @Nonnull
    @Override
    public APIVersion getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(@Nullable final APIVersion apiVersion) {
        // Unlike the endpoint setters, null here falls back to the default version, V1_0.
        this.apiVersion = Elvis.ifNull(apiVersion, DEFAULT_API_VERSION);
    }

    @Override
    public boolean isFetchGroupMemberships() {
        return fetchGroupMemberships;
    }

    public void setFetchGroupMemberships(final boolean fetchGroupMemberships) {
        this.fetchGroupMemberships = fetchGroupMemberships;
    }

    @Override
    public boolean isFetchSecurityGroups() {
        return fetchSecurityGroups;
    }

    public void setFetchSecurityGroups(final boolean fetchSecurityGroups) {
        this.fetchSecurityGroups = fetchSecurityGroups;
    }

    @Override
    public boolean isFetchMailEnabledSecurityGroups() {
        return fetchMailEnabledSecurityGroups;
    }

    public void setFetchMailEnabledSecurityGroups(final boolean fetchMailEnabledSecurityGroups) {
        this.fetchMailEnabledSecurityGroups = fetchMailEnabledSecurityGroups;
    }

    @Override
    public boolean isFetchDistributionGroups() {
        return fetchDistributionGroups;
    }

    public void setFetchDistributionGroups(final boolean fetchDistributionGroups) {
        this.fetchDistributionGroups = fetchDistributionGroups;
    }

    @Override
    public boolean isFetchOffice365GroupsSecurityEnabled() {
        return fetchOffice365GroupsSecurityEnabled;
    }

    public void setFetchOffice365GroupsSecurityEnabled(final boolean fetchOffice365GroupsSecurityEnabled) {
        this.fetchOffice365GroupsSecurityEnabled = fetchOffice365GroupsSecurityEnabled;
    }

    @Override
    public boolean isFetchOffice365GroupsNonSecurityEnabled() {
        return fetchOffice365GroupsNonSecurityEnabled;
    }

    public void setFetchManager(final boolean fetchManager) {
        this.fetchManager = fetchManager;
    }

    @Override
    public boolean isFetchManager() {
        return fetchManager;
    }

    public void setFetchProfilePicture(final boolean fetchProfilePicture) {
        this.fetchProfilePicture = fetchProfilePicture;
    }

    @Override
    public boolean isFetchProfilePicture() {
        return fetchProfilePicture;
    }

    @Override
    @Nonnull
    public String getProfilePictureSize() {
        return profilePictureSize;
    }

    public void setProfilePictureSize(final String profilePictureSize) {
        this.profilePictureSize = profilePictureSize;
    }

    public void setFetchOffice365GroupsNonSecurityEnabled(final boolean fetchOffice365GroupsNonSecurityEnabled) {
        this.fetchOffice365GroupsNonSecurityEnabled = fetchOffice365GroupsNonSecurityEnabled;
    }

    @Nonnull
    @Override
    public List<String> getAdditionalAzureAttributes() {
        return additionalAzureAttributes;
    }

    public void setAdditionalAzureAttributes(@Nullable final List<String> additionalAzureAttributes) {
        // Null becomes a new empty list, so the getter never returns null.
        this.additionalAzureAttributes = Elvis.ifNull(additionalAzureAttributes, new ArrayList<>());
    }

    @Override
    @JsonIgnore
    public boolean isGroupSyncDisabled() {
        // True only when all five group-kind flags are false; with the defaults it is false,
        // because three of them start as true. fetchGroupMemberships, fetchManager and the profile
        // picture flag play no part. @JsonIgnore keeps this derived value out of JSON.
        return !isFetchSecurityGroups()
                && !isFetchMailEnabledSecurityGroups()
                && !isFetchDistributionGroups()
                && !isFetchOffice365GroupsSecurityEnabled()
                && !isFetchOffice365GroupsNonSecurityEnabled();
    }

    @Override
    public boolean isAddGroupOnPremisesSamAccountNameToUser() {
        return isAddGroupOnPremisesSamAccountNameToUser;
    }

    public void setAddGroupOnPremisesSamAccountNameToUser(boolean addGroupOnPremisesSamAccountNameToUser) {
        isAddGroupOnPremisesSamAccountNameToUser = addGroupOnPremisesSamAccountNameToUser;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        // Returns the connector class that is paired with this configuration type.
        return AzureConnector.class;
    }
}
