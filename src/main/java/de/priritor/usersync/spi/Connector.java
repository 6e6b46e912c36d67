/*
 * Defines what the rest of the sync code can ask of a connector: its identity and configuration,
 * full and single-user synchronization, attribute mapping and transformation, a per-connector
 * key-value store, and a long set of boolean capability queries. Two syncUser overloads differ
 * only in the lookup attribute. AbstractOAuthConnector reads its access token through
 * getConnectorStorageValue, and AbstractHTTPConnector answers
 * isCanOverrideDefaultConnectTimeoutForOkHttp.
 */
package de.priritor.usersync.spi;

import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.frontend.TargetTypeMap;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.cleanup.CleanupDecider;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerHolder;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Connector<T extends ConnectorConfiguration> {
    @Nonnull
    String getName();

    @Nonnull
    String getUniqueId();

    long getLastUpdated();

    @Nonnull
    T getConfiguration();

    @Nonnull
    Map<String, AttributeTransformer> getAttributeTransformerMap();

    /**
     * Typed as plain ConnectorConfiguration, not T, so the returned object need not be of the
     * connector's own configuration class.
     */
    @Nonnull
    ConnectorConfiguration getSanitizedConfiguration();

    @Nonnull
    Class<T> getConfigurationClass();

    /**
     * Returns nothing, so progress and outcome are reported only through syncStatus.
     */
    void sync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatus syncStatus);

    /**
     * The identifier is required, while data, attribute overrides and lookup attribute may be
     * null; no checked exception is declared, so failures must show up in the returned result.
     */
    @Nonnull
    SyncSingleUserResult syncSingleUser(@Nonnull String identifier, @Nullable MapStructuredData data, @Nullable Map<String, Set<String>> attributesToOverride, @Nullable String lookupAttribute, boolean dryRun);

    /**
     * May return null; lookup and transformation problems are signalled through the two checked
     * exceptions.
     */
    @Nullable
    MapStructuredData loadUserAttributesFromBackend(@Nonnull String identifier, MapStructuredData data) throws TransformationFailedException, UserFindFailedException;

    @Nullable
    String getAuthorizationCodeUrl();

    @Nonnull
    String getTypeDisplayName();

    @Nonnull // Should return a list of all attributes, provided by this connector, e.g. <groups> (for connectors providing group information)
    List<String> getConnectorAttributes();

    /**
     * Same as the overload below without lookupAttribute; every input record may be null, but
     * timestamp, slowdown and dryRun are always given.
     */
    @Nonnull
    SyncUserResult syncUser(@Nullable MapStructuredData connectorUser, @Nullable MapStructuredData auxAttributes, @Nullable AttributeIndex attributeIndex, @Nullable Map<String, ? extends Collection<String>> attributesToOverride, final long timestamp, boolean slowdown, boolean dryRun) throws TransformationFailedException, UserFindFailedException;

    @Nonnull
    SyncUserResult syncUser(@Nullable MapStructuredData connectorUser, @Nullable MapStructuredData auxAttributes, @Nullable AttributeIndex attributeIndex, @Nullable Map<String, ? extends Collection<String>> attributesToOverride, @Nullable String lookupAttribute, final long timestamp, boolean slowdown, boolean dryRun) throws TransformationFailedException, UserFindFailedException;

    @Nonnull
    TargetTypeMap getAttributeMappingTemplates();

    boolean isAllowCustomAttributeMapping();

    boolean isAllowSelectingFindByAttribute();

    boolean isAllowCustomConnectorAttributes();

    boolean isSelectableGroupAttribute();

    boolean isAllowGroupConfiguration();

    boolean isSelectableDirectory();

    boolean isAllowCreatingNewDirectory();

    boolean isIncludeAllDirectories();

    boolean isReadOnly();

    boolean isCanSync();

    boolean isCanSyncSingleUser();

    boolean isCanBeScheduled();

    boolean isEditable();

    boolean isCleanupConfigurable();

    boolean isCanCopyUsers();

    boolean isCanHaveRequiredGroups();

    boolean isCanUseRequiredConnectorGroupsGroovy();

    boolean isCanFetchRequiredConnectorGroups();

    boolean isCanUseRequiredConnectorGroupsServerFilter();

    boolean isCanGenerateSyncResult();

    @Nonnull
    RequiredGroupCheckerHolder getRequiredGroupCheckerHolder();

    boolean isHasProvisioningSettings();

    boolean isApplyTransformations();

    @Nonnull
    String getAttributeNameForSingleUserSearch();

    /**
     * Gives an empty Optional when the key is absent; AbstractOAuthConnector reads ACCESS_TOKEN
     * this way and treats absence as an empty token.
     */
    @Nonnull
    Optional<String> getConnectorStorageValue(@Nonnull String key);

    /**
     * Both key and value must be non-null, so an entry is cleared with removeConnectorStorageValue
     * rather than by storing null.
     */
    void setConnectorStorageValue(@Nonnull String key, @Nonnull String value);

    boolean removeConnectorStorageValue(@Nonnull String key);

    @Nonnull
    Map<String, String> getAllConnectorStorageValues();

    boolean isAuthorizationRequired();

    boolean isNew();

    boolean isValid();

    ValidationResult checkIdentifierForSingleUserSync(IdentifierForSingleUserSync identifierForSingleUserSync, @Nonnull ValidationResult validationResult);

    /**
     * AbstractHTTPConnector answers true here.
     */
    boolean isCanOverrideDefaultConnectTimeoutForOkHttp();

    CleanupDecider getCleanupDecider();

    /**
     * Failure is signalled by the checked GeneralSyncException.
     */
    Set<ConnectorGroup> fetchRequiredConnectorGroups(@Nonnull RequiredGroupCheckerHolder requiredGroupCheckerHolder, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException;

    /**
     * The result is non-null, so a connector with nothing to test returns an empty list.
     */
    @Nonnull
    List<ConnectionTestResultEntity.EndpointResult> doConnectionTest();
}
