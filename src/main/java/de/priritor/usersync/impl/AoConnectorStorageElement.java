package de.priritor.usersync.impl;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

/**
 * One key/value pair a connector keeps, e.g. its OAuth tokens.
 */
public interface AoConnectorStorageElement extends Entity {

    /** The unique id of the connector. */
    String getConnUID();

    void setConnUID(String connUID);

    String getKey();

    void setKey(String key);

    @StringLength(StringLength.UNLIMITED)
    String getValue();

    void setValue(String value);
}
