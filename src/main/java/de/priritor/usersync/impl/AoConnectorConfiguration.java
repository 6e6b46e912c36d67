package de.priritor.usersync.impl;

import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;

/**
 * One stored version of a connector configuration. Each save adds a row; the row with the highest ID of a unique id
 * is the current configuration. CONFIG_VERSION is 0 for configurations copied from the legacy table, 2 for new ones.
 */
public interface AoConnectorConfiguration extends RawEntity<Integer> {

    @AutoIncrement
    @NotNull
    @PrimaryKey("ID")
    int getId();

    String getUniqueId();

    void setUniqueId(String uniqueId);

    int getConfigVersion();

    void setConfigVersion(int configVersion);

    long getLastUpdated();

    void setLastUpdated(long lastUpdated);

    String getClassName();

    void setClassName(String className);

    @StringLength(StringLength.UNLIMITED)
    String getConfigurationString();

    void setConfigurationString(String configurationString);

    @StringLength(StringLength.UNLIMITED)
    String getSanitizedConfigurationString();

    void setSanitizedConfigurationString(String sanitizedConfigurationString);

    boolean isNew();

    void setNew(boolean isNew);

    String getName();

    void setName(String name);
}
