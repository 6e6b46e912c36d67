package de.priritor.usersync.api;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.rest.entities.SyncStatusEntity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What support needs to know about one connector: its stored configuration (sanitized or not), its type, whether
 * its factory is available and its last sync status.
 */
@JsonPropertyOrder({"uniqueId", "className", "connectorFactoryAvailable", "lastUpdated", "sanitized", "configuration", "lastSyncStatus"})
public class ConnectorSupportInformation {

    private final String uniqueId;
    private final String configurationJson;
    private final boolean sanitized;
    private final String className;
    private final boolean connectorFactoryAvailable;
    private final long lastUpdated;
    private final SyncStatus lastSyncStatus;

    public ConnectorSupportInformation(@Nonnull String uniqueId, @Nullable String configurationJson, boolean sanitized,
                                       @Nonnull String className, boolean connectorFactoryAvailable, long lastUpdated,
                                       @Nullable SyncStatus lastSyncStatus) {
        this.uniqueId = uniqueId;
        this.configurationJson = configurationJson;
        this.sanitized = sanitized;
        this.className = className;
        this.connectorFactoryAvailable = connectorFactoryAvailable;
        this.lastUpdated = lastUpdated;
        this.lastSyncStatus = lastSyncStatus;
    }

    @Nonnull
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * @return the stored configuration as JSON, as text if it cannot be read as JSON, or null if none is stored
     */
    @Nullable
    public JsonNode getConfiguration() {
        if (configurationJson == null) {
            return null;
        }
        try {
            return JSONUtil.asJsonNode(configurationJson);
        } catch (JSONUtil.JsonDeserializationFailedException e) {
            return TextNode.valueOf(configurationJson);
        }
    }

    public boolean isSanitized() {
        return sanitized;
    }

    @Nonnull
    public String getClassName() {
        return className;
    }

    public boolean isConnectorFactoryAvailable() {
        return connectorFactoryAvailable;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * @return the connector's last sync status, or null if it has not synced yet
     */
    @Nullable
    public SyncStatusEntity getLastSyncStatus() {
        return lastSyncStatus == null ? null : new SyncStatusEntity(lastSyncStatus);
    }
}
