/*
 * Base class for connector factories that turns stored connector configuration JSON into typed
 * configuration objects, creates connectors, builds their edit page and validates settings. Each
 * factory registers itself with the registry when constructed and unregisters when the bean is
 * destroyed. Incoming JSON goes through readAndUpdateConfigurationVersion, which stamps the
 * current version on the node and returns the old one. Older nodes are then migrated in place by
 * migrateConfigurationToVersion2, and the result is bound to the subclass's configuration class
 * with the shared static ObjectMapper. Subclasses supply the empty configuration, the connector
 * class, the configuration class and an optional migration hook.
 */
package de.priritor.usersync.spi;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.frontenddefinition.FrontendDefinitionLoader;
import de.priritor.reconfigure.frontenddefinition.StringLoader;
import de.priritor.reconfigure.privilege.PrivilegeCheckerImpl;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.AttributeTransformationConfigValidator;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.retransform.config.Transformations;
import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.Notification;
import de.priritor.usersync.api.NotificationService;
import de.priritor.usersync.api.cleanup.GroovyCleanupDecider;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.frontend.FileBasedDynamicFrontendProvider;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.impl.requiredgroups.GroovyBasedRequiredGroupChecker;
import de.priritor.usersync.util.AttributeTransformationMigrator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Generic over the connector type and its configuration type, so the create overloads and validate
 * work on the subclass's own configuration class.
 */
public abstract class AbstractConnectorFactory<T extends Connector<C>, C extends ConnectorConfiguration> implements ConnectorFactory<T, C>, DisposableBean
{
	private static final Logger logger = LoggerFactory.getLogger(AbstractConnectorFactory.class);

	public static final String MSG_ID_MIG_REQ_CONNECTOR_GROUPS = "MIG_CONNECTOR_GROUPS";
	public static final String MSG_WARN_CANNOT_MIGRATE_GROUPS = "For optimal performance, you must change the connector's configuration. Please see <a href=\"https://docs.example/go/requiredGroupsMigration\" target=\"_blank\" >https://docs.example/go/requiredGroupsMigration</a>";
	public static final String MSG_INFO_MIGRATED_GROUPS = "Moved Required Groups to Required Connector Groups. Please see <a href=\"https://docs.example/go/movedRequiredGroups\" target=\"_blank\">https://docs.example/go/movedRequiredGroups</a>";
	public static final String KEY_REQUIRED_GROUPS = "requiredGroups";
	public static final String KEY_REQUIRED_CONNECTOR_GROUPS = "requiredConnectorGroups";
	public static final String KEY_ATTRIBUTE_TRANSFORMATION_CONFIGS = "attributeTransformationConfigs";
	public static final String KEY_GROOVY_CLEANUP_DECIDER_CODE = "groovyCleanupDeciderCode";
	public static final String KEY_REQUIRED_CONNECTOR_GROUPS_GROOVY = "requiredConnectorGroupsGroovy";
	public static final String MUST_NOT_BE_NULL_OR_EMPTY = "You must enter something";

	/**
	 * Kept so that unregister can remove this same instance from the registry it joined in the
	 * constructor.
	 */
	private final ConnectorFactoryRegistry registry;
	protected final ConnectorService connectorService;
	protected final AtlasUserAdapter atlasUserAdapter;
	protected final NotificationService notificationService;

	/**
	 * Shared by every factory and by the static helpers below; it is only configured in the static
	 * block, so all later reads use one fixed setup.
	 */
	protected static final ObjectMapper objectMapper = new ObjectMapper();

	static
	{
		// Turning off the unknown-property check lets legacy keys left in a node, such as
		// groupTransformations or dropUnmatchedGroups, bind without failing.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Key under which the configuration node stores its version number.
	 */
	private static final String VERSION = "version";

	/**
	 * Current version of configuration.
	 */
	private static final int CONFIG_VERSION = 2;
	private final PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider;

	/**
	 * Shared services are taken from the connector service before registration, so the factory is
	 * fully wired when it joins the registry. If registration throws the declared exception, the
	 * constructor fails and no factory is returned.
	 */
	protected AbstractConnectorFactory(final ConnectorService connectorService, final PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException
	{
		this.connectorService = connectorService;
		this.atlasUserAdapter = connectorService.getAtlasUserAdapter();
		this.notificationService = connectorService.getNotificationService();

		this.registry = connectorService.getConnectorFactoryRegistry();
		this.platformSpecificConfigDefaultsProvider = platformSpecificConfigDefaultsProvider;
		registry.register(this);
	}

	@Override
	@Nonnull
	public T create(@Nonnull final String configurationString, final boolean newConnector, final long lastUpdated) throws ConfigurationFailedException
	{
		// Parsing runs first, so version stamping and migration happen before the subclass's
		// create sees a configuration.
		return create(parseConfiguration(configurationString), newConnector, lastUpdated);
	}

	@Override
	@Nonnull
	public T create(@Nonnull final JsonNode configurationNode, final boolean newConnector, final long lastUpdated) throws ConfigurationFailedException
	{
		return create(parseConfiguration(configurationNode), newConnector, lastUpdated);
	}

	@Override
	@Nonnull
	public T create(final String uniqueId) throws ConfigurationFailedException
	{
		// A fresh connector starts from the subclass's empty configuration, gets platform defaults
		// applied, and is created as new with a lastUpdated value of 0.
		final C config = createEmptyConfiguration(uniqueId);

		platformSpecificConfigDefaultsProvider.applyDefaults(config);

		return create(config, true, 0);
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}

	/**
	 * Wraps every failure in a ConfigurationFailedException. This covers malformed JSON, a
	 * top-level array or scalar that fails the ObjectNode cast, and exceptions from the node
	 * overload, which get wrapped a second time.
	 */
	public C parseConfiguration(@Nullable final String configurationJson) throws ConfigurationFailedException
	{
		try
		{
			final ObjectNode configurationNode = (ObjectNode) objectMapper.readTree(configurationJson);
			return parseConfiguration(configurationNode);
		}
		catch (final Exception e)
		{
			throw new ConfigurationFailedException("Loading configurationNode failed", e);
		}
	}

	/**
	 * The node passed in is changed in place: its version is set to the current value, and legacy
	 * keys may be rewritten, before it is bound.
	 */
	public C parseConfiguration(@Nonnull final JsonNode configurationNode) throws ConfigurationFailedException
	{
		final int configVersion = readAndUpdateConfigurationVersion(configurationNode);
		logger.debug("Config with updated version: {}", configurationNode);

		// Versions 0 and 1 both go through the same migration; a node without a version reads as
		// 0. Example: {"version":1,...} is stamped 2, migrated, then bound. Any other number, such
		// as 3 or -1, throws InvalidConfigurationVersionException, but by then the node already
		// carries version 2.
		switch (configVersion)
		{
			case 0:
			case 1:
				logger.debug("Updating version {} to {}", configVersion, CONFIG_VERSION);
				migrateConfigurationToVersion2(configurationNode);
				break;
			case 2:
				logger.debug("Version {} is up to date.", configVersion);
				break;
			default:
				throw new InvalidConfigurationVersionException(configVersion);
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Effective Configuration-JSON: {}", configurationNode);
		}

		try
		{
			// Binding happens after migration, so the configuration class only needs to understand
			// the version 2 layout.
			return objectMapper.readerFor(getConfigurationClass()).readValue(configurationNode);
		}
		catch (final Exception e)
		{
			throw new ConfigurationFailedException("Cannot parse config", e);
		}
	}

	/**
	 * Moves legacy fields into the version 2 layout. It builds the attribute transformation list,
	 * moves required groups where possible, calls the subclass hook, and then replaces
	 * userAttributeMapping with attributeTransformationConfigs.
	 */
	private void migrateConfigurationToVersion2(@Nonnull final JsonNode jsonNode) throws ConfigurationFailedException
	{
		logger.info("Migrating Connector Configuration to Version 2");

		if (!jsonNode.isObject())
		{
			throw new ConfigurationFailedException("jsonNode is no ObjectNode");
		}

		final ObjectNode configurationNode = (ObjectNode) jsonNode;

		// Later steps append to this list, so the migrator must return a list that accepts
		// additions.
		final List<AttributeTransformationConfig> attributeTransformationConfigs = AttributeTransformationMigrator.migrateAttributeTransformers(configurationNode.get("userAttributeMapping"));
		// A non-empty groupTransformations array becomes one transformation from the GROUPS source
		// to the ATTR_GROUPS system target. Without one, the default group transformation from the
		// configuration class is added instead, so a migrated node always maps groups.
		if (hasGroupTransformations(configurationNode))
		{
			final Source source = Source.createSingle("GROUPS");

			final List<RegexAndReplacement> regexAndReplacements = getGroupTransformations(configurationNode);

			// dropUnmatchedGroups set to true makes groups that no regex matched be dropped; when
			// it is missing or false, they are kept unchanged.
			final Transformations.DropOption dropOption = isDropUnmatchedGroup(configurationNode) ? Transformations.DropOption.DROP_VALUE_IF_NOT_APPLIED : Transformations.DropOption.NONE;
			final Transformations.RegexAndReplacementWrapper regexAndReplacementWrapper = new Transformations.RegexAndReplacementWrapper(true, regexAndReplacements, dropOption);
			final Transformations transformations = new Transformations(false, regexAndReplacementWrapper, null, null);
			final Target target = new Target(Target.Type.SYSTEM, "ATTR_GROUPS");

			final AttributeTransformationConfig attributeTransformationConfig =
					new AttributeTransformationConfig(source, target, transformations, false, true);
			attributeTransformationConfigs.add(attributeTransformationConfig);
		}
		else
		{
			attributeTransformationConfigs.add(AbstractConnectorConfigurationImpl.GROUP_TRANSFORMATION);
		}

		// The unique id is required because migration notifications are tied to the connector
		// through it. Without it, migration stops with ConfigurationFailedException.
		final String uniqueId =
				Optional.ofNullable(configurationNode.get(ConnectorConfiguration.UNIQUE_ID)).orElseThrow(() -> new ConfigurationFailedException("Cannot migrate config, uniqueId is missing")).asText();
		// Prefix for notification texts, for example "HR Directory: " when a name exists, and
		// empty otherwise.
		final String connectorName = configurationNode.get("name") != null ? configurationNode.get("name").asText() + ": " : "";

		final List<String> requiredGroups = getRequiredGroups(configurationNode);
		if (!requiredGroups.isEmpty())
		{
			// Required groups are compared against group names, and those names could be altered
			// by the regex group transformations. For that reason they are only moved when no such
			// transformations exist; otherwise the user is just warned.
			if (hasGroupTransformations(configurationNode))
			{
				notificationService
						.add(Notification.createForConnector(connectorName + MSG_WARN_CANNOT_MIGRATE_GROUPS, Notification.Level.WARNING, MSG_ID_MIG_REQ_CONNECTOR_GROUPS, uniqueId));
			}
			else
			{
				final JsonNode requiredGroupsNode = configurationNode.get(KEY_REQUIRED_GROUPS);
				// requiredGroups is emptied and its former array is written to
				// requiredConnectorGroups, replacing any value already stored there.
				configurationNode.replace(KEY_REQUIRED_GROUPS, objectMapper.createArrayNode());

				configurationNode.replace(KEY_REQUIRED_CONNECTOR_GROUPS, requiredGroupsNode);
				notificationService.add(
						Notification.createForConnector(connectorName + MSG_INFO_MIGRATED_GROUPS, Notification.Level.INFO, MSG_ID_MIG_REQ_CONNECTOR_GROUPS, uniqueId));
			}
		}

		// The hook runs while userAttributeMapping is still present, so subclasses can read legacy
		// keys and add entries to the list before it is serialized.
		migrateSpecificConfigurationToVersion2(configurationNode, attributeTransformationConfigs);

		configurationNode.remove("userAttributeMapping");
		// The serialized list replaces any existing attributeTransformationConfigs value in the
		// node.
		configurationNode.set(KEY_ATTRIBUTE_TRANSFORMATION_CONFIGS, objectMapper.valueToTree(attributeTransformationConfigs));
	}

	/**
	 * A missing key counts as false; asBoolean also yields false for values it cannot read as a
	 * boolean.
	 */
	protected static boolean isDropUnmatchedGroup(@Nonnull final ObjectNode configurationNode)
	{
		final JsonNode dropUnmatchedGroupNode = configurationNode.get("dropUnmatchedGroups");
		return dropUnmatchedGroupNode != null && dropUnmatchedGroupNode.asBoolean();
	}

	/**
	 * Does nothing by default; subclasses override it to migrate their own legacy keys into the
	 * node or into the transformation list.
	 */
	protected void migrateSpecificConfigurationToVersion2(final ObjectNode configurationNode, final List<AttributeTransformationConfig> attributeTransformationConfigs) throws ConfigurationFailedException
	{
	}

	/**
	 * Returns the version the node had before stamping, or 0 when there was none, and always
	 * leaves the current version in the node.
	 */
	private int readAndUpdateConfigurationVersion(@Nonnull final JsonNode jsonNode) throws ConfigurationFailedException
	{
		if (!jsonNode.isObject())
		{
			throw new ConfigurationFailedException("configurationNode must be an ObjectNode");
		}

		final ObjectNode configurationNode = (ObjectNode) jsonNode;
		int version = 0;
		final JsonNode versionNode = configurationNode.get(VERSION);
		if (versionNode != null)
		{
			// asInt turns a missing or non-numeric value into 0, so such a node is treated as
			// needing migration.
			version = versionNode.asInt();
			configurationNode.remove(VERSION);
		}

		configurationNode.set(VERSION, objectMapper.valueToTree(CONFIG_VERSION));
		return version;
	}

	@Override
	@Nonnull
	public String createConfigurationPage()
	{
		final Map<String, String> hashReplacements = new HashMap<>();
		// The connectorclass replacement lets the shared base definition refer to the concrete
		// connector's class.
		hashReplacements.put("connectorclass", getConnectorClass().getCanonicalName());

		// Combines the shared base page with the fragment named by
		// getFilenameForConfigurationFragment, so subclasses change their form by overriding that
		// filename.
		return FrontendDefinitionLoader.loadFrontendDefinition("frontend/editConnectorBase.json", StringLoader.create(), new FileBasedDynamicFrontendProvider(getFilenameForConfigurationFragment()),
				hashReplacements);
	}

	@Override
	@Nonnull
	public String getFilenameForConfigurationFragment()
	{
		// Default fragment used by factories that do not provide their own form fields.
		return "frontend/editConnectorDefault.json";
	}

	@Override
	public void unregister()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Unregistering {} from ConnectorFactoryRegistry", this.getClass().getName());
		}
		registry.unregister(this);
	}

	/**
	 * Called by Spring on bean shutdown, so each factory leaves the registry together with its
	 * context.
	 */
	public void destroy()
	{
		unregister();
	}

	@Nonnull
	@Override
	public ValidationResult validate(@Nonnull final C config)
	{
		final ValidationResult result = ValidationResult.create();
		if (StringUtil.isNullOrEmpty(config.getName()))
		{
			result.add("name", "Name must be set.", null);
		}
		else if (config.getName().length() > 254)
		{
			result.add("name", "Name must not be longer than 254 characters");
		}

		final ValidationResult requiredGroupsValidationResult = ValidationResult.create();
		result.add(KEY_REQUIRED_CONNECTOR_GROUPS, requiredGroupsValidationResult);

		// Each required connector group is compiled as a regular expression. Example: "[admins"
		// fails at its index with "Invalid regex", while "admins.*" passes.
		for (int i = 0; i < config.getRequiredConnectorGroups().size(); i++)
		{
			final String curr = config.getRequiredConnectorGroups().get(i);
			if (StringUtil.isNullOrEmpty(curr))
			{
				requiredGroupsValidationResult.add(i, MUST_NOT_BE_NULL_OR_EMPTY);
			}
			else
			{
				try
				{
					Pattern.compile(curr);
				}
				catch (final PatternSyntaxException exception)
				{
					requiredGroupsValidationResult.add(i, "Invalid regex: " + curr);
				}
			}
		}
		if (config.getSlowdownDelayInMs() < 0)
		{
			result.add("slowdownDelayInMs", "Must be >= 0");

		}

		// The group lists below are only checked for null or empty entries; unlike required
		// connector groups, they are not compiled as regular expressions.
		if (config.getRequiredGroups().stream().anyMatch(StringUtil::isNullOrEmpty))
		{
			result.add(KEY_REQUIRED_GROUPS, MUST_NOT_BE_NULL_OR_EMPTY);
		}

		if (config.getGroupsToAssignNever().stream().anyMatch(StringUtil::isNullOrEmpty))
		{
			result.add("groupsToAssignNever", MUST_NOT_BE_NULL_OR_EMPTY);
		}

		if (config.getGroupsToAssignAlways().stream().anyMatch(StringUtil::isNullOrEmpty))
		{
			result.add("groupsToAssignAlways", MUST_NOT_BE_NULL_OR_EMPTY);
		}

		if (config.getGroupsToKeep().stream().anyMatch(StringUtil::isNullOrEmpty))
		{
			result.add("groupsToKeep", MUST_NOT_BE_NULL_OR_EMPTY);
		}

		if (config.getGroupsToAssignFilter().stream().anyMatch(StringUtil::isNullOrEmpty))
		{
			result.add("groupsToAssignFilter", MUST_NOT_BE_NULL_OR_EMPTY);
		}

		// A cron expression is only required when scheduling is enabled.
		if (config.isScheduled() && StringUtil.isNullOrEmpty(config.getCronExpression()))
		{
			result.add("cronExpression", "Cron Expression must be set when scheduled synchronization is enabled.", null);
		}

		if (config.getCopyBehaviour() == AtlasUserAdapter.CopyBehaviour.MOVE)
		{
			// Unlike the other checks, this one passes null in the second position and the text in
			// the third.
			result.add("copyBehaviour", null, "Copy Behaviour is set to MOVE. Matching users will be removed from the source directory and updated afterwards with the connector attributes. This only" +
					" applies to the first sync of a user, if the user does not exist in the connector directory yet.");
		}

		if (StringUtil.isNullOrEmpty(config.getUniqueId()))
		{
			result.add("uniqueId", "Unique ID must not be empty");
		}
		else if (config.getUniqueId().length() > 254)
		{
			result.add("uniqueId", "Unique ID must not be longer than 254 characters");
		}

		if (config.getResultsToKeep() < 0)
		{
			result.add("resultsToKeep", "Must be >=0");

		}
		final ValidationResult transformationConfigResult = ValidationResult.create();
		result.add(KEY_ATTRIBUTE_TRANSFORMATION_CONFIGS, transformationConfigResult);
		// Duplicates are detected through Target equality in a HashSet. A second config with an
		// equal target adds a message under the list key, but its own index result is still
		// recorded.
		final Set<Target> mappedTargets = new HashSet<>();
		final AttributeTransformationConfigValidator attributeTransformationConfigValidator = connectorService.getAttributeTransformationConfigValidator();

		for (int i = 0; i < config.getAttributeTransformationConfigs().size(); i++)
		{
			final AttributeTransformationConfig attributeTransformationConfig = config.getAttributeTransformationConfigs().get(i);
			transformationConfigResult.add(i, attributeTransformationConfigValidator.validate(attributeTransformationConfig));
			if (!mappedTargets.add(attributeTransformationConfig.getTarget()))
			{
				result.add(KEY_ATTRIBUTE_TRANSFORMATION_CONFIGS, "You added a mapping twice! Delete the duplicate of the '" + attributeTransformationConfig.getTarget().getName() + "' attribute!");
			}
		}

		// Whitespace-only code counts as empty; otherwise the script is checked by constructing a
		// decider, and its error message is reported.
		if (config.isUseGroovyCleanupDecider())
		{
			if (config.getGroovyCleanupDeciderCode() != null && !config.getGroovyCleanupDeciderCode().trim().isEmpty())
			{
				try
				{
					new GroovyCleanupDecider(config.getGroovyCleanupDeciderCode());
				}
				catch (final GroovyCleanupDecider.GroovyScriptException e)
				{
					result.add(KEY_GROOVY_CLEANUP_DECIDER_CODE, e.getMessage());
				}
			}
			else
			{
				result.add(KEY_GROOVY_CLEANUP_DECIDER_CODE, "Code must be not be empty");
			}
		}

		if (config.isUseRequiredConnectorGroupsGroovy())
		{
			final String groovyCode = config.getRequiredConnectorGroupsGroovy();
			if (groovyCode != null && !groovyCode.trim().isEmpty())
			{
				try
				{
					// Creating a checker compiles the script; any exception is reported with its
					// message under the Groovy key.
					GroovyBasedRequiredGroupChecker.create(groovyCode);
				}
				catch (final Exception e)
				{
					result.add(KEY_REQUIRED_CONNECTOR_GROUPS_GROOVY, e.getMessage());
				}
			}
			else
			{
				result.add(KEY_REQUIRED_CONNECTOR_GROUPS_GROOVY, "Groovy code must not be empty");
			}

		}

		if (config.isUseRequiredConnectorGroupsServerFilter())
		{
			final String serverFilter = config.getRequiredConnectorGroupsServerFilter();
			if (serverFilter == null || serverFilter.trim().isEmpty())
			{
				result.add("requiredConnectorGroupsServerFilter", "Server filter expression must not be empty");
			}
		}

		// Exempt entries are only checked when cleanup removes all group assignments, because the
		// list is not used otherwise.
		if (config.isRemoveAllGroupAssignmentsOnCleanup() && !config.getGroupsOrRegexNotBeRemoved().isEmpty())
		{
			final ValidationResult valRes = ValidationResult.create();
			result.add("groupsOrRegexNotBeRemoved", valRes);

			for (int i = 0; i < config.getGroupsOrRegexNotBeRemoved().size(); i++)
			{
				final String current = config.getGroupsOrRegexNotBeRemoved().get(i);
				if (StringUtil.isNullOrEmpty(current))
				{
					valRes.add(i, "Must not be null or empty");
				}
			}
		}

		// Only ADMIN, SYSADMIN and USER are accepted; null or any other role is rejected.
		if (config.getSyncSingleUserRestPermission() != PrivilegeCheckerImpl.Role.ADMIN && config.getSyncSingleUserRestPermission() != PrivilegeCheckerImpl.Role.SYSADMIN
				&& config.getSyncSingleUserRestPermission() != PrivilegeCheckerImpl.Role.USER)
		{
			result.add("syncSingleUserRestPermission", "Invalid permission configured");
		}

		// findByAttributeName is treated as a regular expression that must match a whole mapped
		// target name. Example: "mail|email" matches the target "email", but "mail" does not match
		// "email".
		if (!config.getAttributeTransformationConfigs().isEmpty())
		{
			if (StringUtil.isNullOrEmpty(config.getFindByAttributeName()))
			{
				result.add("findByAttributeName", "The primary key to identify users must not be empty");
			}
			else if (config.getAttributeTransformationConfigs().stream().map(attributeTransformationConfig -> attributeTransformationConfig.getTarget().getName())
					.noneMatch(targetAttributeName -> targetAttributeName.matches(config.getFindByAttributeName())))
			{
				result.add("findByAttributeName", "The primary key to identify users must match a mapped attribute");
			}
		}

		return result;
	}

	/**
	 * Raised by parseConfiguration for a version number outside the range it knows how to migrate.
	 */
	public static class InvalidConfigurationVersionException extends ConfigurationFailedException
	{
		public InvalidConfigurationVersionException(final int version)
		{
			super("Invalid configuration-version " + version);
		}
	}

	@Override
	public String getSingleSyncInputTitle()
	{
		return "Identifier";
	}

	@Override
	public String getSingleSyncInputDescription()
	{
		return "Enter an identifier to single sync the user";
	}

	/**
	 * True only for an array with at least one element; a missing key, an empty array or a
	 * non-array value all give false.
	 */
	public static boolean hasGroupTransformations(final ObjectNode configurationNode)
	{
		final JsonNode groupTransformations = configurationNode.get("groupTransformations");
		if (groupTransformations != null && groupTransformations.isArray())
		{
			return groupTransformations.size() > 0;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Binds any non-null groupTransformations value to regex/replacement pairs; binding errors
	 * become ConfigurationFailedException. A missing key gives an empty list that cannot be
	 * modified.
	 */
	public static List<RegexAndReplacement> getGroupTransformations(final ObjectNode configurationNode) throws ConfigurationFailedException
	{
		final JsonNode groupTransformations = configurationNode.get("groupTransformations");
		if (groupTransformations != null)
		{
			final ObjectReader reader = objectMapper.readerFor(new TypeReference<List<RegexAndReplacement>>()
			{
			});
			try
			{
				return reader.readValue(groupTransformations);
			}
			catch (final IOException e)
			{
				throw new ConfigurationFailedException("Reading group transformations failed", e);
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Returns a new mutable list of the requiredGroups texts, and an empty list when the key is
	 * missing, not an array, or empty.
	 */
	public static List<String> getRequiredGroups(final ObjectNode configurationNode)
	{
		final List<String> ret = new ArrayList<>();
		final JsonNode requiredGroups = configurationNode.get(KEY_REQUIRED_GROUPS);

		if (requiredGroups != null && requiredGroups.isArray() && requiredGroups.size() > 0)
		{
			// textValue yields null for non-text elements, so a number in the array becomes a null
			// entry.
			requiredGroups.forEach(node -> ret.add(node.textValue()));
		}
		return ret;
	}
}
