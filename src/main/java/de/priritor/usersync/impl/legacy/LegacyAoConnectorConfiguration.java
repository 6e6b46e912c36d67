package de.priritor.usersync.impl.legacy;

import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;

/**
 * A connector configuration of the time before the unique ids, known by its int id. On enable it is copied to
 * {@link de.priritor.usersync.impl.AoConnectorConfiguration} with a new unique id, which is kept in MIG_TO_UID.
 */
public interface LegacyAoConnectorConfiguration extends RawEntity<Integer> {

    @AutoIncrement
    @NotNull
    @PrimaryKey("ID")
    int getId();

    /** The unique id the configuration was migrated to, or null / empty if not migrated yet. */
    String getMigToUID();

    void setMigToUID(String migToUID);

    @StringLength(StringLength.UNLIMITED)
    String getConfigurationString();

    void setConfigurationString(String configurationString);

    @StringLength(StringLength.UNLIMITED)
    String getSanitizedConfigurationString();

    void setSanitizedConfigurationString(String sanitizedConfigurationString);

    String getName();

    void setName(String name);

    String getClassName();

    void setClassName(String className);

    long getLastUpdated();

    void setLastUpdated(long lastUpdated);

    boolean isNew();

    void setNew(boolean isNew);
}
