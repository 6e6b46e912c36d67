/*
 * Builds support information records for connector configurations stored through Active Objects,
 * either for one unique id or for every unique id present. Both public methods do their lookup
 * inside a transaction and pass each chosen configuration row to the private generate. That method
 * adds whether a connector factory is registered for the row's class name and the last sync status
 * from the repository. When several rows share a unique id, the single-id lookup picks the highest
 * ID, while the all-ids lookup keeps the greatest last-updated value. The sanitize flag chooses
 * the sanitized configuration string over the raw one.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorSupportInformation;
import de.priritor.usersync.api.SupportInformationGenerator;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
@ExportAsService(SupportInformationGenerator.class)
public class SupportInformationGeneratorImpl implements SupportInformationGenerator {

  private final ActiveObjects ao;
  private final ConnectorFactoryRegistry connectorFactoryRegistry;
  private final SyncStatusRepository syncStatusRepository;

  @Inject
  public SupportInformationGeneratorImpl(
      @ComponentImport ActiveObjects ao,
      SyncStatusRepository syncStatusRepository,
      ConnectorFactoryRegistry connectorFactoryRegistry) {
    this.ao = ao;
    this.connectorFactoryRegistry = connectorFactoryRegistry;
    this.syncStatusRepository = syncStatusRepository;
  }

  @Override
  @Nullable
  public ConnectorSupportInformation generate(String uniqueId, boolean sanitize) {
    return ao.executeInTransaction(
        () -> {
          AoConnectorConfiguration[] aoConfigs =
              ao.find(
                  AoConnectorConfiguration.class,
                  Query.select().where("UNIQUE_ID = ?", uniqueId).order("ID DESC"));

          // No row with this unique id gives null, matching the @Nullable contract.
          if (aoConfigs == null || aoConfigs.length == 0) {
            return null;
          }

          // Rows are ordered by ID descending, so index 0 is the newest inserted row; IDs 3, 7 and
          // 12 yield row 12.
          return generate(aoConfigs[0], sanitize);
        });
  }

  @Nonnull
  @Override
  public List<ConnectorSupportInformation> generate(boolean sanitize) {
    return ao.executeInTransaction(
        () -> {
          AoConnectorConfiguration[] configs = ao.find(AoConnectorConfiguration.class);
          Map<String, AoConnectorConfiguration> map = new HashMap<>();

          // Keeps one row per unique id; on equal lastUpdated values the row seen first stays,
          // since only a strictly greater value replaces it.
          for (AoConnectorConfiguration cfg : configs) {
            if (!map.containsKey(cfg.getUniqueId())) {
              map.put(cfg.getUniqueId(), cfg);
            } else {
              AoConnectorConfiguration present = map.get(cfg.getUniqueId());
              if (cfg.getLastUpdated() > present.getLastUpdated()) {
                map.put(cfg.getUniqueId(), cfg);
              }
            }
          }

          // The list follows HashMap iteration order, so callers get no defined ordering.
          return map.values().stream()
              .map(cfg -> generate(cfg, sanitize))
              .collect(Collectors.toList());
        });
  }

  private ConnectorSupportInformation generate(AoConnectorConfiguration cfg, boolean sanitize) {
    String uniqueId = cfg.getUniqueId();
    String configJson =
        sanitize ? cfg.getSanitizedConfigurationString() : cfg.getConfigurationString();
    String className = cfg.getClassName();
    // True only when the registry holds a factory for this class name, so rows whose connector is
    // not registered are still reported.
    boolean connectorAvailable = connectorFactoryRegistry.getConnectorFactory(className).isPresent();
    long lastUpdated = cfg.getLastUpdated();
    SyncStatus syncStatus = syncStatusRepository.getLast(uniqueId);

    return new ConnectorSupportInformation(
        uniqueId,
        configJson,
        sanitize,
        className,
        connectorAvailable,
        lastUpdated,
        syncStatus);
  }
}
