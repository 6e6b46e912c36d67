/*
 * Holds the mutable settings of one user-sync connector: field initializers supply defaults, and
 * the protected copy constructor then overwrites them from another ConnectorConfiguration through
 * this class's own setters. The setters treat null in different ways: some ignore it and keep the
 * old value, requiredConnectorGroups falls back to an empty list, and the rest store null as
 * given. Some group lists are copied into a fresh ArrayList while others keep the caller's list
 * object. Getters return the stored objects, not copies, so callers that change a returned list
 * change this configuration.
 */
package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.reconfigure.privilege.PrivilegeCheckerImpl;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;
import de.priritor.usersync.api.cleanup.GroovyCleanupDecider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractConnectorConfigurationImpl implements ConnectorConfiguration {
    /**
     * Starting value for both version and initialVersion on a newly built instance; the copy
     * constructor replaces both with the source's values.
     */
    public static final int NEWEST_VERSION = 2;

    /**
     * Shared constant mapping a single source named GROUPS to the SYSTEM target ATTR_GROUPS;
     * nothing in this class reads it.
     */
    public static final AttributeTransformationConfig GROUP_TRANSFORMATION = new AttributeTransformationConfig(
            Source.createSingle("GROUPS"),
            new Target(Target.Type.SYSTEM, "ATTR_GROUPS"),
            false, true);

    /**
     * Each new instance gets a random UUID string, but the copy constructor overwrites it, so a
     * copy carries the same id as its source.
     */
    @Nonnull
    private String uniqueId = UUID.randomUUID().toString();
    @Nonnull
    private String name = "";
    /**
     * Computed while the object is being constructed, before any subclass field initializers have
     * run, so createDefaultAttributeTransformationConfigs and getDefaultFindByAttributeName must
     * not depend on subclass fields.
     */
    @Nonnull
    private List<AttributeTransformationConfig> attributeTransformationConfigs = createDefaultAttributeTransformationConfigs();
    /**
     * Protected, so subclasses can assign it directly and skip setCleanupBehaviour.
     */
    @Nonnull
    protected CleanupBehaviour cleanupBehaviour = CleanupBehaviour.DISABLE;
    /**
     * Collections.emptyList() is immutable; until a setter replaces these defaults, adding to the
     * list a getter returns throws UnsupportedOperationException.
     */
    @Nonnull
    private List<String> requiredConnectorGroups = Collections.emptyList();
    @Nonnull
    private List<String> requiredGroups = Collections.emptyList();
    @Nonnull
    private List<String> groupsToAssignAlways = Collections.emptyList();
    @Nonnull
    private List<String> groupsToAssignNever = Collections.emptyList();
    @Nonnull
    private List<String> groupsToKeep = Collections.emptyList();
    @Nonnull
    private List<String> groupsToAssignFilter = Collections.emptyList();
    /**
     * In the six-field cron form (seconds, minutes, hours, day of month, month, day of week), this
     * fires daily at 02:00:00.
     */
    @Nonnull
    private String cronExpression = "0 0 2 * * ?";
    @Nonnull
    private String findByAttributeName = getDefaultFindByAttributeName();
    @Nonnull
    private AtlasUserAdapter.CopyBehaviour copyBehaviour = AtlasUserAdapter.CopyBehaviour.COPY;
    @Nonnull
    private AttributeTransformationConfig disableNotFoundUserLookupTransformation = AttributeTransformationConfig.create("identifier");
    @Nonnull
    private String disableNotFoundUserLookupAttribute = "ATTR_NAME";
    private boolean useGroovyCleanupDecider = false;
    private boolean removeAllGroupAssignmentsOnCleanup = false;
    /**
     * Unlike the group lists above, this default is a mutable ArrayList, so callers can add to it
     * through the getter.
     */
    private List<String> groupsOrRegexNotBeRemoved = new ArrayList<>();
    private String groovyCleanupDeciderCode = GroovyCleanupDecider.DEFAULT_CODE;
    /**
     * The next three fields take Java defaults: false, 0 and false.
     */
    private boolean dropUnmatchedGroups;
    private long directoryId;
    private boolean scheduled;
    private boolean overrideReadOnlyDirectoryCheck = false;
    private boolean syncEnabled = true;
    private boolean disableNotFoundUser = false;
    private boolean trackMemoryUsage = false;
    private boolean ignoreRequiredConnectorGroupsOnSingleUserSync = false;
    private boolean useRequiredConnectorGroupsGroovy = false;
    private boolean useRequiredConnectorGroupsServerFilter = false;
    /**
     * The default Groovy text defines isRequiredGroup so that it returns false for any group data
     * passed to it.
     */
    private String requiredConnectorGroupsGroovy =
            """
            boolean isRequiredGroup(StructuredData groupData) {
                return false
            }""";
    /**
     * Stays null until set; the getter and setter reach it under the name
     * requiredConnectorGroupsServerFilter.
     */
    private String requiredConnectorGroupsCustomServerFilter;

    private int version = NEWEST_VERSION;
    private int initialVersion = NEWEST_VERSION;
    /**
     * setResultsToKeep accepts any int, including zero or negative values.
     */
    private int resultsToKeep = 5;
    private int slowdownDelayInMs = 0;
    @Nonnull
    private PrivilegeCheckerImpl.Role syncSingleUserRestPermission = PrivilegeCheckerImpl.Role.SYSADMIN;


    /**
     * Leaves every field at its initializer value.
     */
    protected AbstractConnectorConfigurationImpl() {
    }

    /**
     * Each value goes through the matching setter, so those setters' rules apply. A null name from
     * other leaves the default empty string, groupsToAssignAlways and its three siblings are
     * copied into new lists, and requiredGroups, requiredConnectorGroups and
     * groupsOrRegexNotBeRemoved stay the same list objects other holds. The attribute
     * transformation list is copied, but its elements are shared.
     */
    protected AbstractConnectorConfigurationImpl(@Nonnull ConnectorConfiguration other) {
        // Keeps the source's id rather than the random one from the field initializer.
        this.setUniqueId(other.getUniqueId());
        this.setName(other.getName());
        // The ArrayList copy constructor throws NullPointerException if this getter returns null.
        this.setAttributeTransformationConfigs(other.getAttributeTransformationConfigs());
        this.setCleanupBehaviour(other.getCleanupBehaviour());
        this.setRequiredGroups(other.getRequiredGroups());
        this.setRequiredConnectorGroups(other.getRequiredConnectorGroups());
        this.setGroupsToAssignAlways(other.getGroupsToAssignAlways());
        this.setGroupsToAssignNever(other.getGroupsToAssignNever());
        this.setGroupsToKeep(other.getGroupsToKeep());
        this.setGroupsToAssignFilter(other.getGroupsToAssignFilter());
        this.setCronExpression(other.getCronExpression());
        this.setFindByAttributeName(other.getFindByAttributeName());
        this.setCopyBehaviour(other.getCopyBehaviour());
        this.setDropUnmatchedGroups(other.isDropUnmatchedGroups());
        this.setDirectoryId(other.getDirectoryId());
        this.setScheduled(other.isScheduled());
        this.setResultsToKeep(other.getResultsToKeep());
        this.setVersion(other.getVersion());
        this.setInitialVersion(other.getInitialVersion());
        this.setOverrideReadOnlyDirectoryCheck(other.isOverrideReadOnlyDirectoryCheck());
        this.setSyncEnabled(other.isSyncEnabled());
        this.setDisableNotFoundUser(other.isDisableNotFoundUser());
        this.setDisableNotFoundLookupTransformation(other.getDisableNotFoundLookupTransformation());
        this.setDisableNotFoundUserLookupAttribute(other.getDisableNotFoundUserLookupAttribute());
        this.setIgnoreRequiredConnectorGroupsOnSingleUserSync(other.isIgnoreRequiredConnectorGroupsOnSingleUserSync());
        this.setUseGroovyCleanupDecider(other.isUseGroovyCleanupDecider());
        this.setGroovyCleanupDeciderCode(other.getGroovyCleanupDeciderCode());
        this.setUseRequiredConnectorGroupsGroovy(other.isUseRequiredConnectorGroupsGroovy());
        this.setRequiredConnectorGroupsGroovy(other.getRequiredConnectorGroupsGroovy());
        this.setTrackMemoryUsage(other.isTrackMemoryUsage());
        this.setRemoveAllGroupAssignmentsOnCleanup(other.isRemoveAllGroupAssignmentsOnCleanup());
        this.setUseRequiredConnectorGroupsServerFilter(other.isUseRequiredConnectorGroupsServerFilter());
        this.setRequiredConnectorGroupsServerFilter(other.getRequiredConnectorGroupsServerFilter());
        this.setGroupsOrRegexNotBeRemoved(other.getGroupsOrRegexNotBeRemoved());
        this.setSlowdownDelayInMs(other.getSlowdownDelayInMs());
        this.setSyncSingleUserRestPermission(other.getSyncSingleUserRestPermission());
    }


    /**
     * A null id is ignored and the current id stays.
     */
    public void setUniqueId(String uniqueId) {
        if (uniqueId != null) {
            this.uniqueId = uniqueId;
        }
    }

    @Override
    public void setName(String name) {
        if (name != null) {
            this.name = name;
        }
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach this config; passing
     * null throws NullPointerException.
     */
    public void setAttributeTransformationConfigs(List<AttributeTransformationConfig> attributeTransformationConfigs){
        this.attributeTransformationConfigs = new ArrayList<>(attributeTransformationConfigs);
    }

    @Override
    public void setCleanupBehaviour(@Nonnull CleanupBehaviour cleanupBehaviour) {
        this.cleanupBehaviour = cleanupBehaviour;
    }

    /**
     * Stores the caller's list itself, so the caller's later edits show through getRequiredGroups.
     */
    public void setRequiredGroups(List<String> requiredGroups) {
        if (requiredGroups != null) {
            this.requiredGroups = requiredGroups;
        }
    }

    /**
     * Copies the list so the caller's later changes do not leak in; null is ignored and the
     * previous list stays.
     */
    public void setGroupsToAssignAlways(List<String> groupsToAssignAlways) {
        if (groupsToAssignAlways != null) {
            this.groupsToAssignAlways = new ArrayList<>(groupsToAssignAlways);
        }
    }

    public void setGroupsToAssignNever(List<String> groupsToAssignNever) {
        if (groupsToAssignNever != null) {
            this.groupsToAssignNever = new ArrayList<>(groupsToAssignNever);
        }
    }

    public void setGroupsToKeep(List<String> groupsToKeep) {
        if (groupsToKeep != null) {
            this.groupsToKeep = new ArrayList<>(groupsToKeep);
        }
    }

    public void setGroupsToAssignFilter(List<String> groupsToAssignFilter) {
        if (groupsToAssignFilter != null) {
            this.groupsToAssignFilter = new ArrayList<>(groupsToAssignFilter);
        }
    }

    /**
     * The string is not validated here; a null value keeps the previous expression.
     */
    public void setCronExpression(String cronExpression) {
        if (cronExpression != null) {
            this.cronExpression = cronExpression;
        }
    }

    /**
     * A null name keeps the subclass-supplied default.
     */
    public void setFindByAttributeName(String findByAttributeName) {
        if (findByAttributeName != null) {
            this.findByAttributeName = findByAttributeName;
        }
    }

    /**
     * A null value keeps the previous behaviour, COPY by default.
     */
    public void setCopyBehaviour(AtlasUserAdapter.CopyBehaviour copyBehaviour) {
        if (copyBehaviour != null) {
            this.copyBehaviour = copyBehaviour;
        }
    }

    public void setDropUnmatchedGroups(boolean dropUnmatchedGroups) {
        this.dropUnmatchedGroups = dropUnmatchedGroups;
    }

    @Override
    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    /**
     * No range check; values above NEWEST_VERSION are stored unchanged.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    public void setInitialVersion(int initialVersion) {
        this.initialVersion = initialVersion;
    }

    /**
     * Returns the stored list itself, which may be the caller's list passed to the setter.
     */
    @Nonnull
    @Override
    public List<String> getRequiredConnectorGroups() {
        return requiredConnectorGroups;
    }

    @Nullable
    @Override
    public String getRequiredConnectorGroupsGroovy() {
        return requiredConnectorGroupsGroovy;
    }

    /**
     * Accepts null, which replaces the default Groovy text.
     */
    public void setRequiredConnectorGroupsGroovy(@Nullable String requiredConnectorGroupsGroovy) {
        this.requiredConnectorGroupsGroovy = requiredConnectorGroupsGroovy;
    }

    @Override
    public boolean isUseRequiredConnectorGroupsGroovy() {
        return useRequiredConnectorGroupsGroovy;
    }

    public void setUseRequiredConnectorGroupsGroovy(boolean useRequiredConnectorGroupsGroovy) {
        this.useRequiredConnectorGroupsGroovy = useRequiredConnectorGroupsGroovy;
    }

    @Override
    public boolean isUseRequiredConnectorGroupsServerFilter() {
        return useRequiredConnectorGroupsServerFilter;
    }

    public void setUseRequiredConnectorGroupsServerFilter(boolean useRequiredConnectorGroupsServerFilter) {
        this.useRequiredConnectorGroupsServerFilter = useRequiredConnectorGroupsServerFilter;
    }

    @Nullable
    @Override
    public String getRequiredConnectorGroupsServerFilter() {
        // Null unless a filter has been set.
        return requiredConnectorGroupsCustomServerFilter;
    }

    /**
     * Stores the value as given, null included.
     */
    public void setRequiredConnectorGroupsServerFilter(String requiredConnectorGroupsServerFilter) {
        this.requiredConnectorGroupsCustomServerFilter = requiredConnectorGroupsServerFilter;
    }

    /**
     * Unlike the other list setters, null resets to an empty list instead of keeping the old
     * value: after setting ["a"] and then null, the getter returns an empty list. A non-null list
     * is stored without copying.
     */
    public void setRequiredConnectorGroups(List<String> requiredConnectorGroups) {
        if (requiredConnectorGroups == null) {
            this.requiredConnectorGroups = Collections.emptyList();
        } else {
            this.requiredConnectorGroups = requiredConnectorGroups;
        }
    }

    @Override
    public boolean isOverrideReadOnlyDirectoryCheck() {
        return overrideReadOnlyDirectoryCheck;
    }

    public void setOverrideReadOnlyDirectoryCheck(boolean overrideReadOnlyDirectoryCheck) {
        this.overrideReadOnlyDirectoryCheck = overrideReadOnlyDirectoryCheck;
    }


    @Override
    @Nonnull
    public String getUniqueId() {
        return uniqueId;
    }

    @Nonnull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    /**
     * Returns the internal copy made by the setter, so edits through this reference change the
     * configuration.
     */
    @Nonnull
    @Override
    public List<AttributeTransformationConfig> getAttributeTransformationConfigs() {
        return attributeTransformationConfigs;
    }

    @Nonnull
    @Override
    public CleanupBehaviour getCleanupBehaviour() {
        return cleanupBehaviour;
    }

    @Nonnull
    @Override
    public String getCronExpression() {
        return cronExpression;
    }

    @Override
    public boolean isScheduled() {
        return scheduled;
    }

    @Nonnull
    @Override
    public AtlasUserAdapter.CopyBehaviour getCopyBehaviour() {
        return copyBehaviour;
    }

    @Override
    @Nonnull
    public String getFindByAttributeName() {
        return findByAttributeName;
    }

    @Override
    public boolean isDropUnmatchedGroups() {
        return dropUnmatchedGroups;
    }

    @Nonnull
    @Override
    public List<String> getRequiredGroups() {
        return requiredGroups;
    }

    @Nonnull
    @Override
    public List<String> getGroupsToAssignAlways() {
        return groupsToAssignAlways;
    }

    @Nonnull
    @Override
    public List<String> getGroupsToAssignNever() {
        return groupsToAssignNever;
    }

    @Nonnull
    @Override
    public List<String> getGroupsToAssignFilter() {
        return groupsToAssignFilter;
    }

    @Nonnull
    @Override
    public List<String> getGroupsToKeep() {
        return groupsToKeep;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public int getInitialVersion() {
        return initialVersion;
    }

    @Override
    public int getResultsToKeep() {
        return resultsToKeep;
    }

    public void setResultsToKeep(int resultsToKeep) {
        this.resultsToKeep = resultsToKeep;
    }

    @Override
    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    @Override
    public boolean isDisableNotFoundUser() {
        return disableNotFoundUser;
    }

    public void setDisableNotFoundUser(boolean disableNotFoundUser) {
        this.disableNotFoundUser = disableNotFoundUser;
    }

    /**
     * Not annotated Nonnull, though the field is initialized non-null and its setter asks for
     * non-null.
     */
    @Override
    public AttributeTransformationConfig getDisableNotFoundLookupTransformation() {
        return disableNotFoundUserLookupTransformation;
    }

    /**
     * No null check; a null argument replaces the default from
     * AttributeTransformationConfig.create.
     */
    public void setDisableNotFoundLookupTransformation(@Nonnull AttributeTransformationConfig disableNotFoundUserLookupTransformation) {
        this.disableNotFoundUserLookupTransformation = disableNotFoundUserLookupTransformation;
    }

    @Nonnull
    @Override
    public String getDisableNotFoundUserLookupAttribute() {
        return disableNotFoundUserLookupAttribute;
    }

    /**
     * Stores the argument without checking it, replacing the ATTR_NAME default.
     */
    public void setDisableNotFoundUserLookupAttribute(@Nonnull String disableNotFoundUserLookupAttribute) {
        this.disableNotFoundUserLookupAttribute = disableNotFoundUserLookupAttribute;
    }

    @Override
    public boolean isIgnoreRequiredConnectorGroupsOnSingleUserSync() {
        return ignoreRequiredConnectorGroupsOnSingleUserSync;
    }

    public void setIgnoreRequiredConnectorGroupsOnSingleUserSync(boolean ignoreRequiredConnectorGroupsOnSingleUserSync) {
        this.ignoreRequiredConnectorGroupsOnSingleUserSync = ignoreRequiredConnectorGroupsOnSingleUserSync;
    }

    @Override
    public boolean isUseGroovyCleanupDecider() {
        return this.useGroovyCleanupDecider;
    }

    public void setUseGroovyCleanupDecider(boolean useGroovyCleanupDecider) {
        this.useGroovyCleanupDecider = useGroovyCleanupDecider;
    }

    @Override
    public boolean isRemoveAllGroupAssignmentsOnCleanup() {
        return removeAllGroupAssignmentsOnCleanup;
    }

    /**
     * Returns null if the setter was given null; otherwise the stored list itself.
     */
    @Override
    public List<String> getGroupsOrRegexNotBeRemoved() {
        return groupsOrRegexNotBeRemoved;
    }

    /**
     * Stores the caller's list without copying and without a null check.
     */
    public void setGroupsOrRegexNotBeRemoved(List<String> groupsOrRegexNotBeRemoved) {
        this.groupsOrRegexNotBeRemoved = groupsOrRegexNotBeRemoved;
    }

    @Override
    public void setRemoveAllGroupAssignmentsOnCleanup(boolean removeAllGroupAssignmentsOnCleanup) {
        this.removeAllGroupAssignmentsOnCleanup = removeAllGroupAssignmentsOnCleanup;
    }

    /**
     * Nullable because the setter stores null as given.
     */
    @Nullable
    @Override
    public String getGroovyCleanupDeciderCode() {
        return this.groovyCleanupDeciderCode;
    }

    /**
     * Any string is stored, including null, replacing GroovyCleanupDecider.DEFAULT_CODE.
     */
    public void setGroovyCleanupDeciderCode(String groovyCleanupDeciderCode) {
        this.groovyCleanupDeciderCode = groovyCleanupDeciderCode;
    }

    @Override
    public boolean isTrackMemoryUsage() {
        return trackMemoryUsage;
    }

    public void setTrackMemoryUsage(boolean trackMemoryUsage) {
        this.trackMemoryUsage = trackMemoryUsage;
    }

    @Override
    public int getSlowdownDelayInMs() {
        return slowdownDelayInMs;
    }

    /**
     * Any int is stored; zero is the default, and negative values are not rejected here.
     */
    public void setSlowdownDelayInMs(int slowdownDelayInMs) {
        this.slowdownDelayInMs = slowdownDelayInMs;
    }

    @Nonnull
    @Override
    public PrivilegeCheckerImpl.Role getSyncSingleUserRestPermission() {
        return syncSingleUserRestPermission;
    }

    /**
     * Not null-checked, so a null role replaces the SYSADMIN default.
     */
    public void setSyncSingleUserRestPermission(@Nonnull PrivilegeCheckerImpl.Role syncSingleUserRestPermission) {
        this.syncSingleUserRestPermission = syncSingleUserRestPermission;
    }
}
