/*
 * Manages user-sync connectors end to end. Factories are looked up by connector class name, every
 * configuration change is stored as a new ActiveObjects row keyed by a unique id, and connectors
 * are rebuilt from the newest row per id and cached in memory by last-updated time. A
 * configuration goes from JSON through its factory into a connector and is validated. It then gets
 * a host directory prepared and is saved only when its JSON tree differs from the stored one, and
 * finally drives a cron job in the scheduler. The first plugin-enabled event triggers a one-time
 * initialization that migrates legacy rows, drops old-style jobs and reconciles scheduled jobs
 * with the stored connectors. The class also wraps directory operations, such as finding and
 * deleting directories that no listed connector references.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.CronScheduleInfo;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.AtlasUserDirectoryBuilder;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.cronexpressionrest.CronExpressionValidator;
import de.priritor.retransform.config.AttributeTransformationConfigValidator;
import de.priritor.usersync.api.ConnectorAndValidationResult;
import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.ConnectorServiceWithJsonNodeMethods;
import de.priritor.usersync.api.ConnectorStorageManager;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.api.LabelValue;
import de.priritor.usersync.api.NotificationService;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.ConnectorUniqueIdExistsAlreadyException;
import de.priritor.usersync.api.exception.ConnectorUniqueIdNotUniqueException;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.UserSyncRuntimeException;
import de.priritor.usersync.auditlog.UserSyncAuditLogService;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.impl.legacy.LegacyAoConnectorConfiguration;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerHolder;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.spi.ConnectorFactory;
import de.priritor.usersync.util.UserSyncPluginProperties;
import de.priritor.usersync.util.UserSyncUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Single component exported as ConnectorService. Its mutable state is the connector cache and the
 * initialized flag, both shared by every caller of this instance.
 */
@Component
@ExportAsService(ConnectorService.class)
public class ConnectorServiceImpl implements ConnectorServiceWithJsonNodeMethods {
    private static final Logger logger = LoggerFactory.getLogger(ConnectorServiceImpl.class);
    /**
     * Job id prefix of an earlier scheme. removeOldJobs unschedules every job of the sync runner
     * whose id starts with this text.
     */
    private static final String OLD_JOB_ID_BASE = "de.priritor.usersync.UserSyncJob_";
    /**
     * Current job id prefix. The full job id is this prefix followed by the connector's unique id,
     * so toggleSchedule, delete and initUserSyncConnectors all derive the same id for a given
     * connector.
     */
    private static final String JOB_ID_BASE = "de.priritor.usersync.UserSyncJobId_";

    /**
     * Resolves connector factories either by connector class name or by configuration class name,
     * depending on the caller.
     */
    private final ConnectorFactoryRegistry connectorFactoryRegistry;

    /**
     * Stored AoConnectorConfiguration rows are the source of truth for connectors, and the cache
     * below only mirrors the newest row per unique id.
     */
    private final ActiveObjects ao;
    private final DirectoryAdapter directoryAdapter;
    private final SchedulerService schedulerService;
    private final ConnectorStorageManager connectorStorageManager;
    private final CronExpressionValidator cronExpressionValidator;
    private final EventPublisher eventPublisher;
    /**
     * Flipped once by initUserSyncConnectors through compareAndSet, so initialization runs at most
     * once per instance even when an app calls it before or after the plugin-enabled event does.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Connectors keyed by unique id. loadConnector reuses an entry only while its last-updated
     * value equals the newest row's, and saveConfiguration removes the entry before writing a
     * changed configuration. Each single get, put or remove call on this map is synchronized.
     */
    private final Map<String, ConnectorAndValidationResult<?, ?>> connectorCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Read once from the host product provider in the constructor and handed out unchanged by
     * getApplicationPrefix.
     */
    private final String applicationPrefix;
    private final AtlasUserAdapter atlasUserAdapter;
    private final ApplicationProperties applicationProperties;
    private final NotificationService notificationService;
    private final AttributeTransformationConfigValidator attributeTransformationConfigValidator;
    private final UserSyncAuditLogService userSyncAuditLogService;
    /**
     * Shared mapper used to serialize configurations, to bind JSON trees to configuration classes
     * and to parse stored strings for comparison. It is configured once in the static block below.
     */
    private final static ObjectMapper objectMapper = new ObjectMapper();
    private final UserSyncXsrfCheckAvoider xsrfCheckAvoider;

    /**
     * Column names passed as DBParam keys when rows are created. They must match the
     * AoConnectorConfiguration entity's columns.
     */
    private static final String CN_LAST_UPDATED = "LAST_UPDATED";
    private static final String CN_CLASS_NAME = "CLASS_NAME";
    private static final String CN_CONFIG_VERSION = "CONFIG_VERSION";
    private static final String CN_UNIQUE_ID = "UNIQUE_ID";
    private static final String CN_CONFIGURATION_STRING = "CONFIGURATION_STRING";
    private static final String CN_NEW = "NEW";
    private static final String CN_NAME = "NAME";
    private static final String CN_SANITIZED_CONFIGURATION_STRING = "SANITIZED_CONFIGURATION_STRING";
    /**
     * Filter used by every lookup by unique id. Rows with a config version above 2 are therefore
     * never found, loaded, compared or deleted by this class.
     */
    private static final String WHERE_UNIQUE_ID_AND_CONFIG_VERSION = "UNIQUE_ID = ? AND CONFIG_VERSION <= 2";
    /**
     * Descending id order puts the newest row for a unique id first, so the limit(1) queries below
     * return the latest configuration.
     */
    private static final String ORDER_BY_ID = "ID DESC";

    static {
        // Unknown JSON properties are ignored instead of failing the bind. Without this,
        // treeToValue in the JSON validate method would throw for any extra field, and the field
        // would be reported as a parsing error.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Registers this instance with the event publisher during construction so runAfterEnabled can
     * receive PluginEnabledEvent. The registration is removed once this plugin's own enable event
     * arrives.
     */
    @Inject
    public ConnectorServiceImpl(final ConnectorFactoryRegistry connectorFactoryRegistry,
                                final DirectoryAdapter directoryAdapter,
                                final ConnectorStorageManager connectorStorageManager,
                                @ComponentImport final ActiveObjects activeObjects,
                                final CronExpressionValidator cronExpressionValidator,
                                @ComponentImport final SchedulerService schedulerService,
                                @ComponentImport final EventPublisher eventPublisher,
                                final HostProductProvider hostProductProvider,
                                final AtlasUserAdapter atlasUserAdapter,
                                @ComponentImport final ApplicationProperties applicationProperties,
                                final NotificationService notificationService,
                                final AttributeTransformationConfigValidator attributeTransformationConfigValidator,
                                final UserSyncAuditLogService userSyncAuditLogService,
                                final UserSyncXsrfCheckAvoider xsrfCheckAvoider) {
        this.connectorFactoryRegistry = connectorFactoryRegistry;
        this.ao = activeObjects;
        this.directoryAdapter = directoryAdapter;
        this.schedulerService = schedulerService;
        this.connectorStorageManager = connectorStorageManager;
        this.cronExpressionValidator = cronExpressionValidator;

        this.applicationPrefix = hostProductProvider.getApplicationPrefix();
        this.eventPublisher = eventPublisher;
        this.eventPublisher.register(this);

        this.atlasUserAdapter = atlasUserAdapter;
        this.applicationProperties = applicationProperties;
        this.notificationService = notificationService;
        this.attributeTransformationConfigValidator = attributeTransformationConfigValidator;
        this.userSyncAuditLogService = userSyncAuditLogService;
        this.xsrfCheckAvoider = xsrfCheckAvoider;
    }

    /**
     * Delegates using the class's canonical name, so the registry must know the factory under that
     * name. An anonymous or local class has no canonical name, and a null name is passed on.
     */
    @Nonnull
    @Override
    public <K extends ConnectorConfiguration> Connector<K> create(@Nonnull final Class<? extends Connector<K>> connectorClass) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        return create(connectorClass.getCanonicalName());
    }

    /**
     * Turns an empty Optional from the registry into ConnectorFactoryNotAvailableException
     * carrying the requested name, so callers never receive a null factory.
     */
    @SuppressWarnings("unchecked")
    private <K extends ConnectorConfiguration, C extends Connector<K>> ConnectorFactory<C, K> getFactory(@Nonnull final String connectorClassName) throws ConnectorFactoryNotAvailableException {
        final Optional<ConnectorFactory<C, K>> factoryOptional = connectorFactoryRegistry.getConnectorFactory(connectorClassName);
        if (factoryOptional.isPresent()) {
            return factoryOptional.get();
        } else {
            throw new ConnectorFactoryNotAvailableException(connectorClassName);
        }
    }

    /**
     * Parses the string into a tree with JSONUtil. All checks and all storage happen in the
     * JsonNode overload.
     */
    @Nonnull
    @Override
    public <K extends ConnectorConfiguration, C extends Connector<K>> C createWithConfiguration(@Nonnull final String configurationString) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        return createWithConfiguration(JSONUtil.asJsonNode(configurationString));
    }

    /**
     * Creates a connector from a complete configuration that already carries its own unique id and
     * connector class. The checks run in order: unique id present, id not yet stored, class
     * present, factory available. Only after all four pass is the row written and the connector
     * built from the same node. No validation runs here, so a configuration that would fail
     * validate is still stored.
     */
    @Nonnull
    @Override
    public <K extends ConnectorConfiguration, C extends Connector<K>> C createWithConfiguration(@Nonnull final JsonNode configurationNode) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        final JsonNode uniqueIdNode = configurationNode.get(ConnectorConfiguration.UNIQUE_ID);
        // asText on a JSON null value returns the text "null", not Java null, so only a missing
        // field is rejected by the check below.
        final String uniqueId = uniqueIdNode != null ? uniqueIdNode.asText() : null;
        if (uniqueId == null) {
            throw new ConfigurationFailedException("Missing unique id");
        }
        // Any stored row with a config version up to 2 counts. An id can therefore be reused only
        // after delete has removed all its rows.
        if (connectorExists(uniqueId)) {
            throw new ConnectorUniqueIdExistsAlreadyException(uniqueId);
        }

        final JsonNode connectorClassNode = configurationNode.get(ConnectorConfiguration.CONNECTOR_CLASS);
        if (connectorClassNode == null) {
            throw new ConfigurationFailedException("Missing connector class");
        }
        // asText also accepts non-text nodes and returns their textual form. Whether that text
        // names a known factory is decided by getFactory.
        final String connectorClassName = connectorClassNode.asText();
        final ConnectorFactory<C, K> factory = getFactory(connectorClassName);

        // One timestamp serves both the stored row and the connector built below, so both carry
        // the same last-updated value.
        final long lastUpdated = System.currentTimeMillis();

        // toPrettyString stores indented JSON. saveConfiguration later compares parsed trees, so
        // this formatting alone never counts as a change.
        createConfigurationInDatabase(uniqueId, connectorClassName, configurationNode.toPrettyString(), lastUpdated);

        final C connector = factory.create(configurationNode, false, lastUpdated);

        // Reached only when storing and building both succeeded, so a failure above leaves no
        // audit entry.
        userSyncAuditLogService.connectorCreated(connector);

        return connector;
    }

    /**
     * Inserts one row in its own transaction, with config version 2 and the new flag set. When
     * saveConfiguration writes the first changed configuration for the same id, it deletes a
     * newest row that carries this flag, so this initial row does not stay in the history. Neither
     * name nor sanitized string is stored at this point.
     */
    private void createConfigurationInDatabase(@Nonnull final String uniqueId,
                                               @Nonnull final String connectorClassName,
                                               @Nonnull final String configurationString,
                                               final long lastUpdated) {
        ao.executeInTransaction(() -> {
            ao.create(AoConnectorConfiguration.class,
                    new DBParam(CN_LAST_UPDATED, lastUpdated),
                    new DBParam(CN_CLASS_NAME, connectorClassName),
                    new DBParam(CN_CONFIG_VERSION, 2),
                    new DBParam(CN_CONFIGURATION_STRING, configurationString),
                    new DBParam(CN_UNIQUE_ID, uniqueId),
                    new DBParam(CN_NEW, true));
            return null;
        });
    }

    /**
     * Creates a connector with factory defaults under a freshly generated UUID. The factory's
     * configuration is serialized with the shared mapper and stored as the first row. When no
     * factory matches, the exception is thrown before an id is used or anything is stored.
     */
    @Nonnull
    @Override
    public <K extends ConnectorConfiguration, C extends Connector<K>> C create(@Nonnull final String connectorClassName) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        final ConnectorFactory<C, K> factory = getFactory(connectorClassName);
        final String uniqueId = createNewUniqueId();

        final C connector = factory.create(uniqueId);

        final String configurationString = createJson(connector.getConfiguration());

        createConfigurationInDatabase(uniqueId, connectorClassName, configurationString, System.currentTimeMillis());

        userSyncAuditLogService.connectorCreated(connector);

        return connector;
    }

    /**
     * Produces the same pretty-printed serialization as configToString, but wraps IOException in
     * the unchecked service exception so create need not declare it.
     */
    private String createJson(final ConnectorConfiguration configuration) {

        try {
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(configuration);
        } catch (final IOException e) {
            throw new ConnectorServiceRuntimeException(e);
        }
    }

    /**
     * Selects the factory by the connector's declared configuration class rather than by connector
     * class name, then lets that factory judge the configuration.
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    @Override
    public <K extends ConnectorConfiguration> ValidationResult validate(@Nonnull final Connector<K> connector) {
        return validate(connector.getConfiguration(),
                connector.getConfigurationClass());
    }

    /**
     * Finds the factory registered under the configuration class's canonical name and returns its
     * verdict. When no factory is registered, it returns a result holding one message that names
     * the configuration's runtime class, instead of throwing.
     */
    @Nonnull
    private ValidationResult validate(@Nonnull final ConnectorConfiguration connectorConfiguration,
                                      Class<?> configurationClass) {
        final ConnectorFactory<Connector<ConnectorConfiguration>, ConnectorConfiguration> factory =
                (ConnectorFactory<Connector<ConnectorConfiguration>, ConnectorConfiguration>) connectorFactoryRegistry
                        .getConnectorFactoryByConfiguration(configurationClass.getCanonicalName())
                        .orElse(null);
        if (factory == null) {
            return ValidationResult.create(ValidationMessage
                    .create("No ConnectorFactory found for configuration" + connectorConfiguration.getClass().getCanonicalName()), null);
        }

        return factory.validate(connectorConfiguration);
    }

    /**
     * Validates raw JSON for a connector type without storing anything. The node is bound to the
     * factory's configuration class, and the factory's result is added to the given result under
     * the "configuration" key. A binding failure or an unknown type adds an error to the given
     * result instead of throwing.
     */
    @Override
    public void validate(@Nonnull ValidationResult validationResult, @Nonnull String connectorType,
                         @Nonnull JsonNode configurationNode, @Nonnull String connectorUID) {
        Optional<ConnectorFactory<Connector<ConnectorConfiguration>, ConnectorConfiguration>> factoryOpt =
                connectorFactoryRegistry.getConnectorFactory(connectorType);
        if (factoryOpt.isPresent()) {
            try {
                ConnectorFactory<?, ?> factory = factoryOpt.get();
                ConnectorConfiguration config = objectMapper.treeToValue(configurationNode,
                        factory.getConfigurationClass());
                validationResult.add("configuration",
                        validate(config, factory.getConfigurationClass()));
            } catch (JsonProcessingException e) {
                validationResult.addError("Parsing configuration failed: " + e.getMessage());
            }
        } else {
            validationResult.addError("Could not load factory for " + connectorType);
        }
    }

    @Nonnull
    @Override
    public ValidationResult validateIdentifierForSingleSync(@Nonnull final IdentifierForSingleUserSync identifier,
                                                            @Nonnull final String connectorUID) {
        // The connector itself decides whether the identifier is acceptable by writing into the
        // result. Load failures are logged and reduced to one generic error, so callers always
        // receive a result.
        ValidationResult result = ValidationResult.create();
        try {
            getConnectorByUniqueId(connectorUID).getConnector().checkIdentifierForSingleUserSync(identifier, result);
        } catch (ConnectorFactoryNotAvailableException | ConfigurationFailedException | ConnectorNotFoundException e) {
            logger.error("The connector associated with unique id={} could not be loaded", connectorUID);
            result.addError("The connector could not be loaded");
        }
        return result;
    }

    /**
     * Parses with JSONUtil and applies the JsonNode overload.
     */
    @Nonnull
    @Override
    public <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> configure(
            @Nonnull final String uniqueId, @Nonnull final String configurationJson) throws
            ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        return configure(uniqueId, JSONUtil.asJsonNode(configurationJson));
    }

    /**
     * Applies a new configuration to an existing connector. The class name stored for the id must
     * exist and, if the node names a class, must match it. The factory builds a connector from the
     * node, which is then validated. An invalid connector is returned with its errors and nothing
     * is saved. A valid one gets its directory prepared, is saved only when its JSON differs, and
     * on change is rescheduled and audited.
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    @Override
    public <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> configure(
            @Nonnull final String uniqueId, @Nonnull final JsonNode configurationJsonNode) throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        // Read before anything changes so the audit entry can hold the before and after strings.
        // It is null when no row exists, but the class-name check below then throws anyway.
        final String oldConfiguration = loadLastStoredConfiguration(uniqueId);
        final String connectorClassName = getConnectorClassNameForUniqueId(uniqueId);
        if (connectorClassName == null) {
            throw new ConnectorNotFoundException(uniqueId);
        }

        final JsonNode classNameNode = configurationJsonNode.get(ConnectorConfiguration.CONNECTOR_CLASS);
        if (classNameNode != null) {
            // textValue returns null for a non-text node. A numeric or object class value
            // therefore fails the equality check and is rejected with
            // ConfigurationFailedException.
            final String classNameFromConfig = classNameNode.textValue();
            if (!Objects.equals(classNameFromConfig, connectorClassName)) {
                throw new ConfigurationFailedException("Cannot configure connector " + connectorClassName + " with " +
                        "configuration of type " + classNameFromConfig);
            }
        }

        // Uses the stored class name. After the check above it agrees with the node's class
        // whenever the node names one.
        final ConnectorFactory<?, ?> factory = connectorFactoryRegistry.getConnectorFactory(connectorClassName)
                .orElseThrow(() -> new ConnectorFactoryNotAvailableException(connectorClassName));

        final long lastUpdated = System.currentTimeMillis();
        // The same timestamp is passed to saveConfiguration below, so a saved row and this
        // connector carry one last-updated value.
        final C connector = (C) factory.create(configurationJsonNode, false, lastUpdated);
        final ConnectorConfiguration configuration = connector.getConfiguration();
        final ValidationResult validationResult = validate(connector);

        if (validationResult.isValid()) {
            // in case the directory gets changed, update it; also create the directory if it does not exist
            if (!connector.isSelectableDirectory()) {
                logger.debug("Checking the directory for Connector {}", connector.getUniqueId());
                try {
                    final DirectoryIdAndName directoryIdAndName = prepareDirectory(configuration.getDirectoryId(),
                            connector.getName(), connector.getUniqueId());
                    // Example: a configured id of 17 with no such directory leads prepareDirectory
                    // to create one, say with id 42. The configuration is switched to 42 before
                    // saving, so the stored JSON records the directory actually in use.
                    if (directoryIdAndName.getId() != configuration.getDirectoryId()) {
                        logger.debug("Directory ID for {} is changed from {} to {}", configuration.getName(),
                                configuration.getDirectoryId(), directoryIdAndName.getId());
                        configuration.setDirectoryId(directoryIdAndName.getId());
                    }
                } catch (InvalidOperationException e) {
                    // Directory failures surface as ConfigurationFailedException, so callers of
                    // configure handle one exception type for a setup that cannot be applied.
                    // Nothing has been saved at this point.
                    throw new ConfigurationFailedException("Preparing the directory failed", e);
                }
            }

            // saveConfiguration returns false when the newest stored JSON tree equals this
            // configuration. In that case no job is touched and no audit entry is written.
            final boolean changed = saveConfiguration(configuration, lastUpdated);
            if (changed) {
                // toggleSchedule validates once more and then schedules, reschedules or
                // unschedules the cron job according to the configuration just saved.
                toggleSchedule(connector);
                userSyncAuditLogService.connectorUpdated(uniqueId,
                        oldConfiguration,
                        loadLastStoredConfiguration(uniqueId));
            }

            // Returned through the normal lookup path. When something changed, saveConfiguration
            // dropped the cache entry, so the result is rebuilt from the newest row and validated
            // again. When nothing changed, the cached connector for that row may be returned.
            return getConnectorByUniqueId(uniqueId);
        } else {
            // The guard skips serializing the validation result to JSON when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Connector {} is not valid: {}", connector.getUniqueId(), JSONUtil.asJson(validationResult));
            }
            // The unsaved connector is returned together with its errors. Storage, directory and
            // schedule stay as they were.
            return new ConnectorAndValidationResult<>(connector, validationResult);
        }
    }

    /**
     * Returns the id and name of the directory a connector should use. If directoryId resolves,
     * that directory is returned untouched, even when its name differs from directoryName.
     * Otherwise a new directory is created whose name and description are directoryName made
     * unique, tagged with the creating connector's unique id under CREATED_BY_CONNECTOR.
     */
    @Nonnull
    @Override
    public DirectoryIdAndName prepareDirectory(final long directoryId, @Nonnull final String directoryName,
                                               @Nonnull final String uniqueId) throws InvalidOperationException {
        logger.debug("Preparing directory {} with name {}", directoryId, directoryName);

        // does not matter if the directory exists already
        final String uniqueDirectoryName = makeDirectoryNameUnique(directoryName);
        // A null result means no directory has this id and triggers creation. The unique name
        // above is computed by name lookups whether or not it is then used.
        final AtlasUserDirectory directory = directoryAdapter.get(directoryId);
        if (directory == null) {
            try {
                final AtlasUserDirectory toCreate = AtlasUserDirectory.builder().name(uniqueDirectoryName)
                        .description(uniqueDirectoryName)
                        .with("CREATED_BY_CONNECTOR", uniqueId).build();
                final AtlasUserDirectory created = directoryAdapter.create(toCreate);
                logger.debug("Created new directory {} with name {}", created.getId(), created.getName());
                return new DirectoryIdAndName(created.getId(), created.getName());
            } catch (DirectoryNameExistsAlreadyException e) {
                throw new ConnectorServiceRuntimeException(e); // cannot occur, unique name is used above..
            }
        } else { // directory exists in AtlasUser
            // do nothing, least suprise
            return new DirectoryIdAndName(directory.getId(), directory.getName());
        }
    }

    /**
     * Probes names by lookup until one returns no directories, bumping a "#n" suffix each time.
     * Example: with "Sales" and "Sales#1" taken, the probes are "Sales", then "Sales#1", then
     * "Sales#2", and "Sales#2" is returned.
     */
    @Override
    @Nonnull
    public String makeDirectoryNameUnique(@Nonnull final String directoryName) {
        String currentDirectoryName = directoryName;
        while (!directoryAdapter.get(currentDirectoryName).isEmpty()) {
            currentDirectoryName = incrementName(currentDirectoryName);
        }

        return currentDirectoryName;
    }

    /**
     * Works on names ending in '#' and optional digits: "Team" gives "Team#1", "Team#" gives
     * "Team#1", and "Team#4" gives "Team#5". The first group is greedy up to the last '#', so
     * "A#2#7" gives "A#2#8". "A#b" does not match, because only digits may follow the last '#',
     * and becomes "A#b#1".
     */
    public static String incrementName(@Nonnull final String name) {
        final Pattern pattern = Pattern.compile("(.*#)(\\d*)$");
        final Matcher matcher = pattern.matcher(name);
        if (!matcher.matches()) {
            return name + "#1";
        } else {
            // does not matter if group(2) contains MAXINT, nobody will use that many connectors on the same product..
            // hopefully ;-)
            final String digits = matcher.group(2);
            // A digit run beyond int range makes Integer.parseInt throw NumberFormatException to
            // the caller.
            final int next = digits.isEmpty() ? 1 : Integer.parseInt(digits) + 1;
            // The pattern matches the whole name, so replaceAll yields exactly the first group
            // followed by the new number.
            return matcher.replaceAll("$1" + next);
        }
    }

    /**
     * Serializes the typed configuration with the shared mapper and goes through the JSON string
     * path, so typed and JSON callers share the same checks, validation and storage.
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    @Override
    public <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> configure(
            @Nonnull final String uniqueId, @Nonnull final K configuration) throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        try {
            return configure(uniqueId, configToString(configuration));
        } catch (final IOException e) {
            throw new ConnectorServiceRuntimeException(e);
        }
    }

    /**
     * Removes, in one transaction, every stored row for the id, its sync job and its connector
     * storage, and reports whether any row existed. Before deleting, it tries to load the
     * connector in order to rename its directory when no other connector uses it. Any load or
     * rename failure is only logged, and deletion continues. An audit entry is written only when
     * rows were removed.
     */
    @Override
    public boolean delete(@Nonnull final String uniqueId) {
        xsrfCheckAvoider.avoidXsrfCheck();

        final boolean removed = ao.executeInTransaction(() -> {
            // Collects every row for the id, not just the newest, so the whole history is deleted.
            final List<AoConnectorConfiguration> configs = loadAllConfigs(uniqueId);
            if (!configs.isEmpty()) {
                try {
                    // try to load the connector, this can throw exceptions..
                    final Connector<?> connector = getConnectorByUniqueId(uniqueId).getConnector();
                    final long directoryId = connector.getConfiguration().getDirectoryId();
                    // The rename check lists all connectors, including this one, and excludes it
                    // by unique id.
                    renameDirectoryIfLastConnectorIsDeleted(directoryId, uniqueId);
                } catch (ConnectorFactoryNotAvailableException e) {
                    logger.debug("ConnectorFactory is not available, just deleting the configs");
                } catch (Exception e) {
                    logger.warn("loading connector " + uniqueId + " failed, just deleting the configs", e);
                } finally {
                    // Placed in finally so the job and rows are removed even when loading or
                    // renaming threw. The job id follows the same prefix-plus-unique-id scheme as
                    // toggleSchedule.
                    schedulerService.unscheduleJob(JobId.of(JOB_ID_BASE + uniqueId));
                    for (final AoConnectorConfiguration cfg : configs) {
                        ao.delete(cfg);
                    }
                }
                // just to be sure, also remove these..
                connectorStorageManager.removeAll(uniqueId);
                return true;
            }
            else {
                logger.warn("No config found for {}", uniqueId);
                // Returning false skips the audit entry below.
                return false;
            }
        });

        if (removed) {
            userSyncAuditLogService.connectorRemoved(uniqueId);
        }

        return removed;
    }

    /**
     * Builds one result per unique id from its newest stored row, all inside one transaction. A
     * connector whose factory is missing is represented by an UnavailableConnector with a freshly
     * created validation result, so it still appears in lists. Any other load failure leaves that
     * connector out of the list and is only logged. Directory-usage checks and initialization rely
     * on this same list.
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    @Override
    public <C extends Connector<K>, K extends ConnectorConfiguration> Collection<ConnectorAndValidationResult<C, K>> getConnectors() {
        return ao.executeInTransaction(() -> {
            final List<AoConnectorConfiguration> aoConfigs = loadActualAoConnectorConfigs();

            final List<ConnectorAndValidationResult<C, K>> ret = new ArrayList<>(aoConfigs.size());
            for (final AoConnectorConfiguration cfg : aoConfigs) {
                try {
                    final ConnectorAndValidationResult<C, K> connectorAndValidationResult = loadConnector(cfg, false);
                    ret.add(connectorAndValidationResult);
                } catch (final ConnectorFactoryNotAvailableException e) {
                    logger.warn("Loading UnavailableConnector, connector factory for {}:{} is not available", cfg.getUniqueId(), cfg.getClassName());
                    // The placeholder configuration carries only the unique id, so the connector
                    // stays identifiable without its factory.
                    final UnavailableConnectorConfiguration unavailableConnectorConfiguration = new UnavailableConnectorConfiguration(cfg.getUniqueId());
                    try {
                        final C unavailableConnector = (C) new UnavailableConnector(this, atlasUserAdapter,
                                unavailableConnectorConfiguration);
                        ret.add(new ConnectorAndValidationResult(unavailableConnector, ValidationResult.create()));
                    } catch (ConfigurationFailedException configurationFailedException) {
                        logger.error("ConfigurationFailedException while creating UnavailableConnector!", configurationFailedException);
                    }
                } catch (Exception e) {
                    // Logs the row's database id rather than its unique id.
                    logger.warn("Loading connector {} failed", cfg.getId(), e);
                }
            }

            return ret;
        });
    }

    /**
     * When no other listed connector points at the directory and it is marked as an AtlasUser
     * directory, the directory is renamed by appending " (connector removed)", with " 1", " 2" and
     * so on added until the name is unused. Example: "Sales" with "Sales (connector removed)"
     * taken becomes "Sales (connector removed) 1". The directory itself is kept.
     */
    private void renameDirectoryIfLastConnectorIsDeleted(final long directoryId, @Nonnull final String connectorUIDtoBeDeleted)
            throws DirectoryNotFoundException, InvalidOperationException, DirectoryNameExistsAlreadyException {
        // getConnectors runs in its own transaction and may rebuild connectors. Connectors it
        // fails to load are not counted as users of the directory.
        final boolean otherConnectorsUseThisDirectory
                = getConnectors().stream().anyMatch(cvr -> {
            final ConnectorConfiguration cfg = cvr.getConnector().getConfiguration();
            return cfg.getDirectoryId() == directoryId &&
                    !cfg.getUniqueId().equals(connectorUIDtoBeDeleted);
        });

        if (!otherConnectorsUseThisDirectory) {
            // Null when the id no longer resolves; the check below then skips the rename.
            final AtlasUserDirectory directoryEntity = directoryAdapter.get(directoryId);
            // Names are read once, before the loop, and each candidate is checked against this
            // snapshot.
            final List<String> directoryNames = directoryAdapter.getDirectories().stream()
                    .map(AtlasUserDirectory::getName).collect(Collectors.toList());
            if (directoryEntity != null && directoryEntity.isAtlasUser()) {
                final String directoryName = directoryEntity.getName();
                String newName = directoryName + " (connector removed)";
                int i = 1;
                while (directoryNames.contains(newName)) {
                    newName = directoryName + " (connector removed)" + " " + (i++);
                }
                directoryAdapter.update(AtlasUserDirectory.builder(directoryEntity).name(newName).build());
            }
        } else {
            logger.debug("Not renaming directory {}, there is more than one connector using this directory.", directoryId);
        }
    }

    // only the latest entry of each connector will be loaded.
    private List<AoConnectorConfiguration> loadActualAoConnectorConfigs() {
        // Only rows with a config version up to 2 take part. Sorting by unique id and then by id
        // descending makes the first row met for each unique id its newest. Example: rows (a, id
        // 5), (a, id 9), (b, id 3) sort to a9, a5, b3, and a9 and b3 are kept.
        final AoConnectorConfiguration[] allConfigs = ao.find(AoConnectorConfiguration.class,
                Query.select()
                        .where(CN_CONFIG_VERSION + " <= ?", 2)
                        .order(CN_UNIQUE_ID + ", " + ORDER_BY_ID));

        // remove duplicates (same unique id, keep newest entry)
        final Set<String> seenUIDs = new HashSet<>();
        final List<AoConnectorConfiguration> filtered = new ArrayList<>();
        AoConnectorConfiguration current;
        for (int i = 0; i < allConfigs.length; i++) {
            current = allConfigs[i];
            if (!seenUIDs.contains(current.getUniqueId())) {
                seenUIDs.add(current.getUniqueId());
                filtered.add(current);
            }
        }

        return filtered;
    }

    /**
     * Returns all rows for the id in no particular order, with a null find result mapped to an
     * empty list. delete uses this to remove the whole history.
     */
    @Nonnull
    private List<AoConnectorConfiguration> loadAllConfigs(@Nonnull final String uniqueId) {
        final AoConnectorConfiguration[] cfgArray = ao.find(AoConnectorConfiguration.class, WHERE_UNIQUE_ID_AND_CONFIG_VERSION, uniqueId);
        if (cfgArray == null) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(cfgArray);
        }
    }

    /**
     * Newest row for the id, or null when none exists.
     */
    @Nullable
    private AoConnectorConfiguration loadLastConfig(@Nonnull String uniqueId) {
        final AoConnectorConfiguration[] cfgArray =
                ao.find(AoConnectorConfiguration.class,
                        Query.select().where(WHERE_UNIQUE_ID_AND_CONFIG_VERSION, uniqueId).order(ORDER_BY_ID).limit(1));

        if (cfgArray == null || cfgArray.length == 0) {
            return null;
        } else {
            return cfgArray[0];
        }
    }

    /**
     * Class name from the newest row, or null when no row exists. configure treats null as an
     * unknown connector.
     */
    private String getConnectorClassNameForUniqueId(@Nonnull String uniqueId) {
        return ao.executeInTransaction(() -> {
            final AoConnectorConfiguration cfg = loadLastConfig(uniqueId);
            if (cfg != null) {
                return cfg.getClassName();
            } else {
                return null;
            }
        });
    }

    /**
     * Raw configuration string from the newest row, or null. configure uses it only for the audit
     * entry's before and after values.
     */
    @Nullable
    private String loadLastStoredConfiguration(@Nonnull String uniqueId) {
        final AoConnectorConfiguration[] elements = ao.executeInTransaction(
                () -> ao.find(AoConnectorConfiguration.class,
                        Query.select().where(WHERE_UNIQUE_ID_AND_CONFIG_VERSION, uniqueId).order(ORDER_BY_ID).limit(1)));

        if (elements != null && elements.length != 0) {
            AoConnectorConfiguration aoConnectorConfiguration = elements[0];
            return aoConnectorConfiguration.getConfigurationString();
        }

        return null;
    }

    /**
     * Loads the newest row for the id and builds or reuses its connector through loadConnector.
     * When alwaysReload is true, the cached connector is rebuilt even if its timestamp matches.
     * Throws ConnectorNotFoundException when no row exists.
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    private <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K>
    getConnectorByUniqueId(@Nonnull final String uniqueId, boolean alwaysReload) throws ConnectorNotFoundException,
            ConnectorUniqueIdNotUniqueException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {

        final AoConnectorConfiguration[] elements = ao.executeInTransaction(
                () -> ao.find(AoConnectorConfiguration.class,
                        Query.select().where(WHERE_UNIQUE_ID_AND_CONFIG_VERSION, uniqueId).order(ORDER_BY_ID).limit(1)));

        if (elements == null || elements.length == 0) {
            throw new ConnectorNotFoundException(uniqueId);
        } else {
            return loadConnector(elements[0], alwaysReload);
        }
    }

    /**
     * Null gives false without a query. Otherwise true when any row with config version up to 2
     * has this id.
     */
    @Override
    public boolean connectorExists(@Nullable final String uniqueId) {
        if (uniqueId == null) {
            return false;
        }

        final AoConnectorConfiguration[] elements = ao.executeInTransaction(
                () -> ao.find(AoConnectorConfiguration.class,
                        Query.select().where(WHERE_UNIQUE_ID_AND_CONFIG_VERSION, uniqueId).order(ORDER_BY_ID).limit(1)));

        return (elements != null && elements.length > 0);
    }

    /**
     * Uses the cache whenever the cached timestamp matches the newest row.
     */
    @Nonnull
    @Override
    public <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> getConnectorByUniqueId(@Nonnull final String uniqueId) throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        return getConnectorByUniqueId(uniqueId, false);
    }

    /**
     * Forces a rebuild from the newest row and replaces the cache entry with the freshly validated
     * connector.
     */
    @NotNull
    @Override
    public <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K>
            reloadConnectorIntoCache(@Nonnull String uniqueId)
            throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        return getConnectorByUniqueId(uniqueId, true);
    }

    /**
     * Writes a new row for the configuration unless the newest stored row's JSON tree equals it,
     * and reports whether it wrote. On a write it drops the cached connector and stores the full
     * and sanitized JSON, name, class and timestamp with the new flag cleared. A previous newest
     * row carrying the new flag is deleted. Lookup, comparison, insert and delete share one
     * transaction.
     */
    private boolean saveConfiguration(@Nonnull final ConnectorConfiguration connectorConfiguration, final long lastUpdated) {
        return ao.executeInTransaction(() -> {
            final AoConnectorConfiguration[] aoConfigs = ao.find(AoConnectorConfiguration.class,
                    Query.select().where(WHERE_UNIQUE_ID_AND_CONFIG_VERSION, connectorConfiguration.getUniqueId()).order(ORDER_BY_ID).limit(1));
            AoConnectorConfiguration aoConnectorConfiguration = null;
            if (aoConfigs != null && aoConfigs.length > 0) {
                aoConnectorConfiguration = aoConfigs[0];
            }

            final String configurationString;
            try {
                configurationString = configToString(connectorConfiguration);
                // checkForEquality compares parsed trees, so whitespace and the order of object
                // fields in the stored string do not count as changes.
                if (aoConnectorConfiguration != null && checkForEquality(configurationString, aoConnectorConfiguration.getConfigurationString())) {
                    // the stored configuration with the same uid is identical
                    logger.debug("Configuration is not changed, no need to save.");
                    return false;
                } else {
                    // remove connector from cache, as the previously cached version of this connector is not valid anymore
                    connectorCache.remove(connectorConfiguration.getUniqueId());

                    // Stored alongside the full string in its own column.
                    final String sanitizedConfigurationString = configToString(connectorConfiguration.sanitize());

                    ao.create(
                            AoConnectorConfiguration.class,
                            new DBParam(CN_LAST_UPDATED, lastUpdated),
                            new DBParam(CN_CLASS_NAME, connectorConfiguration.tellConnectorClass().getName()),
                            new DBParam(CN_CONFIGURATION_STRING, configurationString),
                            new DBParam(CN_SANITIZED_CONFIGURATION_STRING, sanitizedConfigurationString),
                            new DBParam(CN_NEW, false),
                            new DBParam(CN_UNIQUE_ID, connectorConfiguration.getUniqueId()),
                            new DBParam(CN_CONFIG_VERSION, 2),
                            new DBParam(CN_NAME, connectorConfiguration.getName()));

                    // Only a row still flagged new is deleted. Rows written by earlier saves stay
                    // as history.
                    if (aoConnectorConfiguration != null && aoConnectorConfiguration.isNew()) {
                        logger.debug("Existing connector configuration has the new-flag set, deleting it");
                        ao.delete(aoConnectorConfiguration);
                    }

                    return true;
                }

            } catch (final IOException e) {
                // IOException from serializing or from parsing the stored string becomes
                // unchecked, so the transaction callback throws no checked exception.
                throw new ConnectorServiceRuntimeException("Serializing configuration failed", e);
            }
        });
    }

    /**
     * Keeps the scheduler in step with a connector. If the connector validates, is flagged
     * scheduled and has a valid cron expression, a cluster-wide job for the sync runner is
     * scheduled under the prefix plus its unique id, with that id as a parameter. An existing job
     * with the same cron expression is left alone, and one with a different expression is
     * scheduled again under the same id. Otherwise any job under that id is removed. Scheduling
     * failures are only logged.
     */
    @Override
    public void toggleSchedule(@Nonnull final Connector<?> connector) {
        final ConnectorConfiguration connectorConfiguration = connector.getConfiguration();
        // Validates afresh rather than relying on a cached validation result.
        final boolean valid = validate(connector).isValid();
        final boolean doSchedule = connector.getConfiguration().isScheduled();
        final JobId jobId = JobId.of(JOB_ID_BASE + connector.getUniqueId());
        final String cronExpression = connectorConfiguration.getCronExpression();
        if (valid && doSchedule && cronExpressionValidator.isValid(cronExpression)) {
            final JobDetails jobDetails = schedulerService.getJobDetails(jobId);
             if (jobDetails != null) { // already scheduled
                 // getCronScheduleInfo is null for a non-cron schedule, so such a job is treated
                 // as outdated and scheduled again.
                 final CronScheduleInfo cronScheduleInfo = jobDetails.getSchedule().getCronScheduleInfo();
                 if (cronScheduleInfo != null
                         && Objects.equals(cronScheduleInfo.getCronExpression(), connectorConfiguration.getCronExpression())) {
                     return; // nothing to do here, proper schedule already exists
                 }
                }

                final Map<String, Serializable> parameters = new HashMap<>();
                // The connector's unique id travels with the job under CONNECTOR_UID_KEY.
                parameters.put(CONNECTOR_UID_KEY, connector.getUniqueId());

                // RUN_ONCE_PER_CLUSTER makes each trigger run on a single node of a cluster.
                final JobConfig jobConfig = JobConfig.forJobRunnerKey(SyncJobRunner.JOB_RUNNER_KEY)
                        .withSchedule(Schedule.forCronExpression(cronExpression))
                        .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                        .withParameters(parameters);

                try {
                    logger.info("Scheduling sync job {} with cron expression {}", jobId, connector.getConfiguration().getCronExpression());
                    schedulerService.scheduleJob(jobId, jobConfig);
                } catch (final SchedulerServiceException e) {
                    logger.error("Scheduling sync job {} failed!", jobId, e);
                }
            } else {
                // Reached when the connector is invalid, not flagged scheduled or has an invalid
                // cron expression. Only an existing job is removed.
                final JobDetails jobDetails = schedulerService.getJobDetails(jobId);
                if (jobDetails != null) {
                    logger.debug("Unscheduling sync job {}", jobId);
                    schedulerService.unscheduleJob(jobId);
                }

                // nothing to do => job not scheduled, not valid, ...
            }
    }

    @Override
    public String createNewUniqueId() {
        // A random UUID string, so ids do not depend on names or database ids.
        return UUID.randomUUID().toString();
    }

    /**
     * Migrates each legacy row not yet marked with a target unique id. A new UUID is written into
     * its JSON, and a version-0 row is created with its fields. The legacy row records the UUID,
     * sync-status rows pointing at the legacy numeric id are re-pointed to the UUID, and legacy
     * connector storage is copied under the UUID. Everything runs in one transaction, and already
     * marked rows are skipped, so repeated calls do not copy a row twice.
     */
    public void copyConfigsFromOldTable() {
        ao.executeInTransaction(() -> {
            final LegacyAoConnectorConfiguration[] legacyConfigs = ao.find(LegacyAoConnectorConfiguration.class);
            if (legacyConfigs == null || legacyConfigs.length == 0) {
                logger.debug("Found no legacy connector configurations");
                return null;
            } else {
                for (LegacyAoConnectorConfiguration legacyConfig : legacyConfigs) {
                    // The mig-to-UID value is both the migrated marker and the mapping that
                    // getConnectorUIDforLegacyId returns.
                    if (legacyConfig.getMigToUID() == null || legacyConfig.getMigToUID().isEmpty()) {
                        final String uniqueId = createNewUniqueId();
                        final String configJson = legacyConfig.getConfigurationString();

                        // The UUID goes into the JSON as well as the column, so a configuration
                        // built from this string carries the same unique id as its row.
                        final String configJsonWithUniqueId = UserSyncUtils.addUniqueId(configJson, uniqueId);

                        final String name = legacyConfig.getName();
                        // Config version 0 keeps these rows inside the version-up-to-2 filter, so
                        // they load like any other connector. Later saves write version 2 rows for
                        // the same id.
                        ao.create(AoConnectorConfiguration.class,
                                new DBParam(CN_CLASS_NAME, legacyConfig.getClassName()),
                                new DBParam(CN_CONFIGURATION_STRING, configJsonWithUniqueId),
                                new DBParam(CN_LAST_UPDATED, legacyConfig.getLastUpdated()),
                                new DBParam(CN_NAME, name),
                                new DBParam(CN_NEW, legacyConfig.isNew()),
                                new DBParam(CN_SANITIZED_CONFIGURATION_STRING, legacyConfig.getSanitizedConfigurationString()),
                                new DBParam(CN_CONFIG_VERSION, 0),
                                new DBParam(CN_UNIQUE_ID, uniqueId));

                        // Set in the same transaction as the copy, so the marker and the new row
                        // are committed together.
                        legacyConfig.setMigToUID(uniqueId);
                        legacyConfig.save();
                        logger.warn("Copied connector {} and added unique id {}", name, uniqueId);

                        // Sync statuses are matched by the legacy numeric id and re-pointed to the
                        // new UUID so they stay with the migrated connector.
                        final AoSyncStatus[] syncStatuses = ao.find(AoSyncStatus.class,
                                Query.select().where("CONNECTOR_ID = ?", legacyConfig.getId()));
                        if (syncStatuses != null && syncStatuses.length > 0) {
                            for (final AoSyncStatus currentSyncStatus : syncStatuses) {
                                currentSyncStatus.setConnUID(uniqueId);
                                currentSyncStatus.save();
                            }
                            logger.warn("Connector {}: Updated {} sync status entries", uniqueId, syncStatuses.length);
                        }

                        // also copy the data in the connector storage to the new structure
                        final Map<String, String> legacyStorageValues = connectorStorageManager.getAllLegacy(legacyConfig.getId());
                        // Each legacy key and value is written under the new UUID. The legacy
                        // entries themselves are left in place.
                        for (Map.Entry<String, String> entry : legacyStorageValues.entrySet()) {
                            connectorStorageManager.set(uniqueId, entry.getKey(), entry.getValue());
                            logger.warn("Connector {}: Copied data with key {} ", uniqueId, entry.getKey());
                        }

                    } else {
                        logger.debug("Connector {} has been copied already", legacyConfig.getName());
                    }
                }

                return null;
            }
        });
    }

    /**
     * Unschedules each sync-runner job whose id uses the old prefix and keeps all others.
     * initUserSyncConnectors runs this before reconciling jobs with connectors.
     */
    public void removeOldJobs() {
        logger.debug("Checking for old schedululed jobs...");
        for (final JobDetails jobDetails : schedulerService.getJobsByJobRunnerKey(SyncJobRunner.JOB_RUNNER_KEY)) {
            final JobId jobId = jobDetails.getJobId();
            if (jobId.toString().startsWith(OLD_JOB_ID_BASE)) {
                logger.warn("Unscheduling old job {}", jobId);
                schedulerService.unscheduleJob(jobId);
            } else {
                logger.debug("Keeping job {}", jobId);
            }
        }
    }

    /**
     * One-time startup in a fixed order: migrate legacy rows, drop old-prefix jobs, then walk all
     * connectors. During the walk, any connector whose configuration changed while loading is
     * resaved, and valid scheduled connectors that lack a job are scheduled. Finally, every
     * sync-runner job whose id belongs to no such connector is unscheduled. The atomic flag makes
     * later calls only log.
     */
    @Override
    public void initUserSyncConnectors() {
        if (initialized.compareAndSet(false, true)) {
            // Runs first so migrated connectors are part of the connector list below.
            copyConfigsFromOldTable();

            removeOldJobs();

            final List<JobId> jobIdsFromConnectors = new ArrayList<>();

            logger.debug("Checking status of scheduled jobs");
            for (final ConnectorAndValidationResult<?, ?> connectorAndValidationResult : getConnectors()) {
                final Connector<?> connector = connectorAndValidationResult.getConnector();

                try {
                    // UnavailableConnector placeholders are not saved, so the stored configuration
                    // of a connector whose factory is missing is left as it is.
                    if (!(connector instanceof UnavailableConnector)) {
                        // saveConfiguration writes a new row only when the loaded configuration's
                        // JSON differs from the stored string, so a configuration changed by
                        // loading is persisted.
                        if (saveConfiguration(connector.getConfiguration(), System.currentTimeMillis())) {
                            logger.debug("Connector {} with unique id {} was changed during load and the changes are saved now.", connector.getUniqueId(), connector.getUniqueId());
                        }
                    }
                } catch (ConnectorUniqueIdNotUniqueException e) {
                    throw new ConnectorServiceRuntimeException("Unique Id is not unique, that should never happen", e);
                }

                // Uses the validation result produced at load time, whereas toggleSchedule
                // validates again.
                final boolean isValid = connectorAndValidationResult.getValidationResult().isValid();
                final boolean isScheduled = connector.getConfiguration().isScheduled();
                final String cronExpression = connector.getConfiguration().getCronExpression();
                // The id is recorded for every connector that should be scheduled, whether or not
                // its job already existed, so the cleanup below keeps that job.
                if (isValid && isScheduled && cronExpressionValidator.isValid(cronExpression)) {
                    final JobId jobId = JobId.of(JOB_ID_BASE + connector.getUniqueId());
                    jobIdsFromConnectors.add(jobId);
                    final JobDetails jobDetails = schedulerService.getJobDetails(jobId);
                    if (jobDetails == null) {
                        logger.warn("Scheduled sync {} from connector {} was not scheduled.", jobId, connector.getUniqueId());
                        // Called only when the job is missing. An existing job with a different
                        // cron expression is kept as it is here.
                        toggleSchedule(connector);
                    }
                }
            }

            // Jobs of invalid, unscheduled, unloadable or deleted connectors are not in the list
            // and are unscheduled, as are leftovers under any other id.
            for (final JobDetails jobDetails : schedulerService.getJobsByJobRunnerKey(SyncJobRunner.JOB_RUNNER_KEY)) {
                final JobId jobId = jobDetails.getJobId();
                if (!jobIdsFromConnectors.contains(jobId)) {
                    logger.warn("Unscheduling job {}, there is no corresponding Connector", jobId);
                    schedulerService.unscheduleJob(jobId);
                } else {
                    logger.debug("Job {} seems to belong to a scheduled connector, keeping it.", jobId);
                }
            }
        } else {
            logger.debug("Already initialized. This can happen, if an app called this method from the outside and the " +
                    "plugin enabled event came this.");
        }
    }

    @EventListener
    public void runAfterEnabled(@Nonnull final PluginEnabledEvent pluginEnabledEvent) {
        // Reacts only to this plugin's own enable event, matched by the plugin key from
        // UserSyncPluginProperties.
        if (Objects.equals(UserSyncPluginProperties.get("pluginkey"), pluginEnabledEvent.getPlugin().getKey())) {
            // Unregisters before initializing, so later enable events do not reach this listener.
            eventPublisher.unregister(this);
            initUserSyncConnectors();
        }
    }

    //
    // directories
    //
    @Override
    public boolean directoryExists(final long id) {
        return directoryAdapter.exists(id);
    }

    /**
     * Creates a plain directory without the connector tag. A taken name surfaces as
     * DirectoryNameExistsAlreadyException instead of being made unique.
     */
    @Override
    public long createDirectory(@Nonnull final String name, @Nonnull final String description) throws DirectoryNameExistsAlreadyException {
        final AtlasUserDirectory directoryEntity = AtlasUserDirectory.builder()
                .name(name).description(description)
                .build();
        final AtlasUserDirectory created = directoryAdapter.create(directoryEntity);
        return created.getId();
    }

    /**
     * Updates only the name and description fields that differ, and skips the update call when
     * both already match. An unknown id throws DirectoryNotFoundException.
     */
    @Override
    public void renameDirectory(final long id, @Nonnull final String name, @Nonnull final String description) throws
            DirectoryNotFoundException, DirectoryNameExistsAlreadyException, InvalidOperationException {
        final AtlasUserDirectory directory = directoryAdapter.get(id);
        if (directory == null) {
            throw new DirectoryNotFoundException("No directory " + id);
        }
        boolean changed = false;
        final AtlasUserDirectoryBuilder directoryBuilder = AtlasUserDirectory.builder(directory);
        if (!Objects.equals(name, directory.getName())) {
            directoryBuilder.name(name);
            changed = true;
        }
        if (!Objects.equals(description, directory.getDescription())) {
            directoryBuilder.description(description);
            changed = true;
        }

        if (changed) {
            directoryAdapter.update(directoryBuilder.build());
        }
    }

    @Nonnull
    @Override
    public List<AtlasUserDirectory> getAllDirectories() {
        return directoryAdapter.getDirectories();
    }

    @Override
    public long getFirstWritableDirectoryId() {
        return directoryAdapter.getFirstWritableDirectoryId();
    }

    /**
     * Returns the AtlasUser directories whose id is not the directory id of any connector listed
     * by getConnectors.
     */
    @Nonnull
    @Override
    public List<AtlasUserDirectory> getOrphanedDirectories() {
        // Built from getConnectors, so only connectors that loaded, or were replaced by an
        // UnavailableConnector, count as users.
        final List<Long> usedIds = getUsedDirectoryIds();
        final List<AtlasUserDirectory> directories = directoryAdapter.getAtlasUserDirectories();
        final List<AtlasUserDirectory> filteredDirectories =
                directories.stream().filter(entity -> !usedIds.contains(entity.getId())).collect(Collectors.toList());

        if (logger.isDebugEnabled()) {
            logger.debug("Unused directories: {}", filteredDirectories.stream()
                    .map(dir -> String.valueOf(dir.getId())).collect(Collectors.joining()));
        }

        return filteredDirectories;
    }

    /**
     * Re-derives the orphan list on each call and deletes only when the id is in it. Otherwise it
     * throws InvalidOperationException, so a directory still referenced by a listed connector
     * cannot be deleted through this method.
     */
    @Override
    public void deleteOrphanedDirectory(final long id) throws InvalidOperationException, DirectoryNotFoundException, AtlasUserOperationFailedException {
        final List<AtlasUserDirectory> orphanedDirectories = getOrphanedDirectories();
        for (final AtlasUserDirectory directoryEntity : orphanedDirectories) {
            if (directoryEntity.getId() == id) {
                directoryAdapter.delete(id);
                return;
            }
        }

        throw new InvalidOperationException("Directory id " + id + " is no orphaned AtlasUser-directory");
    }

    /**
     * Lists label-value pairs of connector name and unique id for connectors that validated at
     * load time and report they can sync single users.
     */
    @Nonnull
    @Override
    public List<LabelValue<String, String>> getAvailableConnectorNamesAndUniqueIds() {
        logger.debug("Returning available connectors which can sync single users");
        return getConnectors().stream()
                .filter(con -> con.getValidationResult().isValid())
                .filter(con -> con.getConnector().isCanSyncSingleUser())
                .map(c -> new LabelValue<>(c.getConnector().getName(), c.getUniqueId()))
                .collect(Collectors.toList());
    }

    /**
     * Maps a legacy numeric connector id to the UUID assigned during migration. Returns null when
     * no legacy row exists or when it has not been migrated yet; an empty marker counts as not
     * migrated.
     */
    @Nullable
    @Override
    public String getConnectorUIDforLegacyId(final int connectorId) {
        return ao.executeInTransaction(() -> {
            final LegacyAoConnectorConfiguration legacyConfig = ao.get(LegacyAoConnectorConfiguration.class, connectorId);
            if (legacyConfig == null) {
                return null;
            } else {
                final String uid = legacyConfig.getMigToUID();
                if (uid != null && !uid.isEmpty()) {
                    return uid;
                } else {
                    return null;
                }
            }
        });
    }

    @Nonnull
    @Override
    public String getApplicationPrefix() {
        return applicationPrefix;
    }

    /**
     * Pretty-printed JSON in the same format as createJson. The checked IOException is left to the
     * caller.
     */
    @Nonnull
    private String configToString(@Nonnull final ConnectorConfiguration config) throws IOException {
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(config);
    }

    /**
     * Reuses the cached connector for the row's unique id when its last-updated value equals the
     * row's and no reload is forced. Otherwise it builds a connector through the factory for the
     * row's class, validates it and replaces the cache entry. A missing factory throws before the
     * cache is consulted.
     */
    @SuppressWarnings("unchecked")
    private <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> loadConnector(@Nonnull final AoConnectorConfiguration aoConnectorConfiguration, boolean alwaysReload) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        final Optional<ConnectorFactory<C, K>> factoryOpt = connectorFactoryRegistry.getConnectorFactory(aoConnectorConfiguration.getClassName());

        if (factoryOpt.isPresent()) {
            final ConnectorFactory<C, K> factory = factoryOpt.get();
            final long lastUpdated = aoConnectorConfiguration.getLastUpdated();
            final String uniqueId = aoConnectorConfiguration.getUniqueId();
            final ConnectorAndValidationResult<C, K> connectorAndValidationResult =
                    (ConnectorAndValidationResult<C, K>) connectorCache.get(uniqueId);
            // reuse the cached connector unless a reload is forced or the stored configuration is newer
            if (connectorAndValidationResult != null) {
                if (alwaysReload) {
                    logger.debug("alwaysReload is true, reloading connector");
                } else if (connectorAndValidationResult.getLastUpdated() == lastUpdated) {
                    logger.trace("Connector {}: {} is up to date, no need to reload",
                            connectorAndValidationResult.getUniqueId(),
                            connectorAndValidationResult.getConnector().getName());
                    return connectorAndValidationResult;
                } else {
                    logger.debug("Connector {}: {} is NOT up to date, reloading",
                            connectorAndValidationResult.getUniqueId(),
                            connectorAndValidationResult.getConnector().getName());
                }
            } else {
                logger.debug("Connector {} is not loaded yet.", uniqueId);
            }

            final C connector;
            final String connectorConfiguration = aoConnectorConfiguration.getConfigurationString();
            // A row without a configuration string yields a factory-default connector built from
            // the unique id alone.
            if (connectorConfiguration == null) {
                logger.warn("No configuration stored in AoConnectorConfiguration for id {}, creating an empty config", uniqueId);
                connector = factory.create(aoConnectorConfiguration.getUniqueId());
            } else {
                connector = factory.create(connectorConfiguration, aoConnectorConfiguration.isNew(), lastUpdated);
            }

            final ValidationResult validationResult = validate(connector);
            final ConnectorAndValidationResult<C, K> ret = new ConnectorAndValidationResult<>(connector, validationResult);
            // Cached under the connector's own unique id, which later lookups by the row's unique
            // id rely on.
            connectorCache.put(ret.getUniqueId(), ret);
            return ret;
        } else {
            throw new ConnectorFactoryNotAvailableException(aoConnectorConfiguration.getClassName());
        }
    }

    /**
     * Adds one entry per connector from getConnectors, keeping duplicates when connectors share a
     * directory.
     */
    @SuppressWarnings("unchecked")
    private List<Long> getUsedDirectoryIds() {
        final List<Long> ret = new ArrayList<>();
        for (final ConnectorAndValidationResult<?, ?> connectorAndValidationResult : getConnectors()) {
            ret.add(connectorAndValidationResult.getConnector().getConfiguration().getDirectoryId());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Used directories: {}", ret.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }

        return ret;
    }

    @Nonnull
    @Override
    public ConnectorStorageManager getConnectorStorageManager() {
        return connectorStorageManager;
    }

    @Nonnull
    @Override
    public String getBaseUrl() {
        // The canonical base URL from the application properties.
        return applicationProperties.getBaseUrl(UrlMode.CANONICAL);
    }

    // Compares both configurations as JSON trees, so formatting differences do not count as changes.
    public static boolean checkForEquality(@Nonnull String config1String, @Nonnull String config2String) throws IOException {
        // Both strings must parse as JSON; a parse failure reaches the caller as IOException.
        final JsonNode node2 = objectMapper.readTree(config2String);
        final JsonNode node1 = objectMapper.readTree(config1String);

        return node2.equals(node1);
    }

    /**
     * Unchecked wrapper for serialization and parsing failures and for directory-name conflicts.
     * It lets transaction callbacks and interface methods avoid declaring checked exceptions.
     */
    private static class ConnectorServiceRuntimeException extends RuntimeException {
        ConnectorServiceRuntimeException(String message, Throwable cause) {
            super(message, cause);
        }

        ConnectorServiceRuntimeException(Throwable cause) {
            super(cause);
        }
    }

    @Override
    public boolean isInitialized() {
        // True as soon as initialization has started, because compareAndSet sets the flag before
        // the migration runs.
        return initialized.get();
    }

    @Nonnull
    @Override
    public AtlasUserAdapter getAtlasUserAdapter() {
        return atlasUserAdapter;
    }

    @Nonnull
    @Override
    public NotificationService getNotificationService() {
        return notificationService;
    }

    @Nonnull
    @Override
    public ConnectorFactoryRegistry getConnectorFactoryRegistry() {
        return connectorFactoryRegistry;
    }

    @Nonnull
    @Override
    public AttributeTransformationConfigValidator getAttributeTransformationConfigValidator() {
        return attributeTransformationConfigValidator;
    }

    /**
     * Previews required groups for one connector. It loads the connector, validates it again,
     * requires at least one configured checker, and asks the connector for its groups with
     * SyncStatusFacade.nullFacade() as the status facade. The result maps group id to group name.
     * Two groups with the same id make Collectors.toMap throw IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    @Override
    public Map<String, String> fetchRequiredConnectorGroups(@Nonnull String connectorId,
                                                            @Nonnull RequiredGroupCheckerHolder requiredGroupCheckerHolder)
            throws ConnectorFactoryNotAvailableException, ConfigurationFailedException, ConnectorNotFoundException,
            GeneralSyncException {
        final ConnectorAndValidationResult<?, ?> connectorAndValidationResult = getConnectorByUniqueId(connectorId);
        final Connector<?> connector = connectorAndValidationResult.getConnector();

        // Validates again instead of relying on the result cached with the connector.
        final ValidationResult validationResult = validate(connector);
        if (!validationResult.isValid()) {
            // Thrown as unchecked UserSyncRuntimeException rather than as one of the declared
            // checked exceptions.
            throw new UserSyncRuntimeException("Invalid connector, cannot preview required connector groups.");
        }

        if (!requiredGroupCheckerHolder.hasRequiredGroupsConfigured()) {
            throw new UserSyncRuntimeException("No required group checkers provided, please check your config");
        }

        final Set<ConnectorGroup> foundGroups = connector
                .fetchRequiredConnectorGroups(requiredGroupCheckerHolder, SyncStatusFacade.nullFacade());

        return foundGroups.stream()
                .map(group -> new AbstractMap.SimpleEntry<>(group.getId(), group.getName()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
