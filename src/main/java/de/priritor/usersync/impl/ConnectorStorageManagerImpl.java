/*
 * Keeps string key/value pairs per connector in an ActiveObjects table, matching rows on connector
 * UID and key. get, set and remove act on the first matching row, and getAll gathers every key of
 * one connector into a map. getAllLegacy reads a separate legacy table addressed by an integer
 * connector id. Every method does its work inside executeInTransaction.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.usersync.api.ConnectorStorageManager;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class ConnectorStorageManagerImpl implements ConnectorStorageManager {

    private final ActiveObjects ao;
    private static final String SEARCH_QUERY = "CONN_UID = ? AND KEY = ?";

    @Inject
    public ConnectorStorageManagerImpl(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Optional<String> get(String connectorUID, String key) {
        return ao.executeInTransaction(() -> {
            final AoConnectorStorageElement[] elements = ao.find(AoConnectorStorageElement.class,
                    SEARCH_QUERY, connectorUID, key);
            if (elements == null || elements.length == 0)
                return Optional.empty();
            // A row whose value is null gives an empty Optional, the same as no row at all.
            return Optional.ofNullable(elements[0].getValue());
        });
    }

    @Override
    public void set(String connectorUID, String key, String value) {
        ao.executeInTransaction(() -> {
            final AoConnectorStorageElement[] elements = ao.find(AoConnectorStorageElement.class,
                    SEARCH_QUERY, connectorUID, key);
            // With no row, a new one is created. Otherwise only the first matching row receives
            // the new value.
            if (elements.length == 0)
                return ao.create(AoConnectorStorageElement.class, new DBParam("CONN_UID", connectorUID),
                        new DBParam("KEY", key),
                        new DBParam("VALUE", value));
            else {
                elements[0].setValue(value);
                elements[0].save();
                return elements[0];
            }
        });
    }

    @Override
    public boolean remove(String connectorUID, String key) {
        return ao.executeInTransaction(() -> {
            final AoConnectorStorageElement[] elements = ao.find(AoConnectorStorageElement.class,
                    SEARCH_QUERY, connectorUID, key);
            if (elements.length == 0)
                return false;
            // Only the first matching row is deleted; true means a row existed.
            ao.delete(elements[0]);
            return true;
        });
    }

    @Override
    public Map<String, String> getAll(String connectorUID) {
        return ao.executeInTransaction(() -> {
            final AoConnectorStorageElement[] elements = ao.find(AoConnectorStorageElement.class,
                    "CONN_UID = ?", connectorUID);
            // Collectors.toMap throws IllegalStateException when two rows share a key and
            // NullPointerException for a null value.
            return Arrays.stream(elements).collect(Collectors.toMap(AoConnectorStorageElement::getKey, AoConnectorStorageElement::getValue));
        });
    }

    @Override
    public Map<String, String> getAllLegacy(int legacyConnectorId) {
        return ao.executeInTransaction(() -> {
            final AoLegacyConnectorStorageElement[] elements = ao.find(AoLegacyConnectorStorageElement.class,
                    "CONNECTOR_ID = ?", legacyConnectorId);
            // Uses the same collection rule as getAll, applied to the legacy table rows of the
            // given integer id.
            return Arrays.stream(elements).collect(Collectors.toMap(AoLegacyConnectorStorageElement::getKey, AoLegacyConnectorStorageElement::getValue));
        });
    }

    @Override
    public int removeAll(String connectorUID) {
        // Returns the number of rows deleted, which is zero when the connector stored nothing.
        return ao.executeInTransaction(() -> ao.deleteWithSQL(AoConnectorStorageElement.class, "CONN_UID = ?", connectorUID));
    }
}
