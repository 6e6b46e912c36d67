/*
 * Describes the stored settings of one connector instance as a bean Jackson can read and write. It
 * covers naming, target directory, attribute transformations, group assignment and filtering,
 * cleanup, scheduling and required-group restrictions. The connector class is not stored but
 * derived from tellConnectorClass, so the JSON always names the class the running code reports.
 */
package de.priritor.usersync.spi;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.reconfigure.privilege.PrivilegeCheckerImpl;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * With default settings, this keeps Jackson's standard visibility, under which public getters such
 * as the default getConnectorClass below are serialized.
 */
@JsonAutoDetect
public interface ConnectorConfiguration {
    /**
     * Interface constants are implicitly public static final; UNIQUE_ID, CONNECTOR_CLASS and
     * DIRECTORY match the JSON property names of getUniqueId, getConnectorClass and
     * getDirectoryId.
     */
    String UNIQUE_ID = "uniqueId";
    String CONNECTOR_CLASS = "connectorClass";
    String UNKNOWN_ID = "unknown";
    String DIRECTORY = "directoryId";

    @Nonnull
    String getName();

    void setName(@Nullable String name);

    long getDirectoryId();

    void setDirectoryId(long directoryId);

    @Nonnull
    List<AttributeTransformationConfig> getAttributeTransformationConfigs();

    @Nonnull
    List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs();

    boolean isDropUnmatchedGroups();

    @Nonnull
    String getUniqueId();

    @Nonnull
    List<String> getGroupsToAssignAlways();

    @Nonnull
    List<String> getGroupsToAssignNever();

    @Nonnull
    List<String> getGroupsToAssignFilter(); // Explicitly filter for groups by regular expressions

    @Nonnull
    List<String> getGroupsToKeep();

    @Nonnull
    List<String> getRequiredGroups();

    @Nonnull
    String getDefaultFindByAttributeName();

    @Nonnull
    CleanupBehaviour getCleanupBehaviour();

    void setCleanupBehaviour(@Nonnull CleanupBehaviour cleanupBehaviour);

    boolean isUseGroovyCleanupDecider();

    boolean isRemoveAllGroupAssignmentsOnCleanup();

    void setRemoveAllGroupAssignmentsOnCleanup(boolean removeAllGroupAssignmentsOnCleanup);

    @Nullable
    String getGroovyCleanupDeciderCode();

    boolean isOverrideReadOnlyDirectoryCheck();

    boolean isScheduled(); // Defines whether automatic (scheduled) sync will include this connector instance

    @Nonnull
    String getCronExpression();

    @Nonnull
    String getFindByAttributeName();

    @Nonnull
    AtlasUserAdapter.CopyBehaviour getCopyBehaviour(); // Behaviour for copying users between different connectors

    @Nonnull
    List<String> getRequiredConnectorGroups(); // List of all groups that are allowed to be synchronized with this connector

    @Nullable
    String getRequiredConnectorGroupsGroovy(); // Groovy script that fetches and returns List<String> with the required connector groups

    @Nullable
    String getRequiredConnectorGroupsServerFilter(); // SearchCriteria to fetch users belonging to a group

    boolean isUseRequiredConnectorGroupsGroovy();

    boolean isUseRequiredConnectorGroupsServerFilter();

    int getResultsToKeep();

    /**
     * The non-null result is typed as the plain interface, matching the return type of
     * Connector.getSanitizedConfiguration.
     */
    @Nonnull
    ConnectorConfiguration sanitize();

    int getVersion();

    int getInitialVersion();

    /**
     * Left out of the JSON itself; its value reaches the output only as the class name through
     * getConnectorClass.
     */
    @JsonIgnore
    Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass();

    default String getConnectorClass() {
        // Gives the canonical name, so a nested class shows up in dotted Outer.Inner form;
        // getCanonicalName gives null for anonymous or local classes.
        return tellConnectorClass().getCanonicalName();
    }

    /**
     * Accepts the connectorClass property when JSON is read back and drops it, so a stale or
     * altered name in stored JSON cannot change which class is used.
     */
    default void setConnectorClass(final String connectorClassName) {
        // Do nothing, use connector class from Classloader
    }

    boolean isSyncEnabled();

    boolean isDisableNotFoundUser();

    AttributeTransformationConfig getDisableNotFoundLookupTransformation();

    String getDisableNotFoundUserLookupAttribute();

    boolean isIgnoreRequiredConnectorGroupsOnSingleUserSync();

    boolean isTrackMemoryUsage();

    List<String> getGroupsOrRegexNotBeRemoved();

    int getSlowdownDelayInMs();

    @Nonnull PrivilegeCheckerImpl.Role getSyncSingleUserRestPermission();
}
