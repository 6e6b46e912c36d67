package de.priritor.usersync.impl;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * A key/value pair of a legacy connector (before the unique ids), copied to {@link AoConnectorStorageElement} on
 * migration.
 */
public interface AoLegacyConnectorStorageElement extends Entity {

    /** The int id of the legacy connector. */
    int getConnectorId();

    void setConnectorId(int connectorId);

    String getKey();

    void setKey(String key);

    @StringLength(StringLength.UNLIMITED)
    String getValue();

    void setValue(String value);
}
