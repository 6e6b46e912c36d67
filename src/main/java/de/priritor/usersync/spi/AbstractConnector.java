package de.priritor.usersync.spi;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.config.AttributeTransformationConfigTranslator;
import de.priritor.retransform.frontend.ResourceLoader;
import de.priritor.retransform.frontend.TargetTypeMap;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.api.RequiredGroupChecker;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.TransformationResults;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;
import de.priritor.usersync.api.cleanup.CleanupDecider;
import de.priritor.usersync.api.cleanup.CleanupFunction;
import de.priritor.usersync.api.cleanup.GroovyCleanupDecider;
import de.priritor.usersync.api.cleanup.TimestampBasedCleanupDecider;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.SyncCanceledException;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.model.ExternalSyncSingleUserResult;
import de.priritor.usersync.impl.requiredgroups.LocalRequiredGroupChecker;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerHolder;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.util.MemoryInfo;
import de.priritor.usersync.util.UserSyncUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class provides most of the overhead for performing a user-sync. There are methods for reading
 * users from the connector and for creating, updating and disabling the corresponding Atlassian users.
 *
 * Mapping users is performed via de.priritor.retransform.api.AttributeTransformer. AttributeTransformers and some other
 * needed information is collected via the constructor of this class, so make sure to call super() correctly.
 *
 * @param <T> The type of the connector configuration
 */
public abstract class AbstractConnector<T extends ConnectorConfiguration> implements Connector<T> {

  private static final Logger logger = LoggerFactory.getLogger(AbstractConnector.class);
  private final long lastUpdated;
  @Nonnull
  protected final T configuration;
  @Nonnull
  protected final ConnectorService connectorService;
  @Nonnull
  protected final AtlasUserAdapter atlasUserAdapter;
  @Nonnull
  protected final Map<String, AttributeTransformer> attributeTransformerMap;
  /**
   * Keys are target attribute names. The key set is also passed to the adapter as the attribute
   * scope for reads and writes.
   */
  @Nonnull
  protected final AttributeTransformer disableNotFoundUserAttributeTransformer;
  @Nonnull
  private final TargetTypeMap attributeMappingTemplates;
  private final boolean newConnector;
  @Nonnull
  private final CleanupDecider cleanupDecider;
  @Nonnull
  private final RequiredGroupCheckerHolder requiredGroupCheckerHolder;

  /**
   * Constructor for the AbstractConnector. This prepares the different AttributeTransformers and the cleanup decider.
   *
   * @param connectorService The ConnectorService is passed down from the creator of Connector instances
   * @param atlasUserAdapter The API for manipulating Atlassian Users
   * @param configuration The connector configuration
   * @param newConnector Whether this is a new connector that has not been persisted yet
   * @param lastUpdated The timestamp of the last update of this connector configuration
   * @param pathToAttributeMappingTemplate The location of the JSON-file containing Mapping-templates
   * @throws ConfigurationFailedException Thrown when creating the GroovyCleanupDecider fails
   */
  protected AbstractConnector(@Nonnull ConnectorService connectorService, @Nonnull AtlasUserAdapter atlasUserAdapter,
      @Nonnull final T configuration, final boolean newConnector, final long lastUpdated, @Nullable final String pathToAttributeMappingTemplate) throws ConfigurationFailedException {
    this.lastUpdated = lastUpdated;
    this.connectorService = connectorService;
    this.atlasUserAdapter = atlasUserAdapter;
    this.configuration = configuration;
    this.newConnector = newConnector;
    // This runs after the fields above are set, because the translator reads configuration,
    // connectorService and atlasUserAdapter. All three flags are on for full (non-partial) user
    // data.
    attributeTransformerMap = createAttributeTransformerMap(true, true, true);
    if (pathToAttributeMappingTemplate == null) {
      attributeMappingTemplates = new TargetTypeMap();
    } else {
      try {
        final String json = ResourceLoader.load(pathToAttributeMappingTemplate);
        attributeMappingTemplates = new ObjectMapper().readValue(json, TargetTypeMap.class);
      } catch (IOException e) {
        // A missing or unreadable template file fails construction; only a null path gives empty
        // templates.
        throw new ResourceLoader.LoadingFailedException("Loading AttributeMappingTemplates from file " + pathToAttributeMappingTemplate + " failed", e);
      }
    }
    // Built once and used only by disableNotFoundUser, which feeds it the keys "identifier" and
    // "aux".
    disableNotFoundUserAttributeTransformer = AttributeTransformationConfigTranslator.translate(configuration.getDisableNotFoundLookupTransformation(),
        false, null);

    // The Groovy script is compiled here, so a broken script rejects the connector when it is
    // built, not during a sync.
    if (configuration.isUseGroovyCleanupDecider()) {
      try {
        cleanupDecider = new GroovyCleanupDecider(configuration.getGroovyCleanupDeciderCode());
      } catch (GroovyCleanupDecider.GroovyScriptException e) {
        throw new ConfigurationFailedException("Failed to create GroovyCleanupDecider", e);
      }
    } else {
      cleanupDecider = new TimestampBasedCleanupDecider();
    }
    requiredGroupCheckerHolder = RequiredGroupChecker.create(this.configuration);
  }

  /**
   * Based on the configuration, this method sets different options in AttributeTransformationConfigTranslator and initializes
   * the map which, when transforming, transforms the attribute with the attribute-name in the key of the map.
   *
   * @param considerStaticValues Whether the groups to assign always and the groups to keep are added as static values;
   * false for partial data (a SCIM PATCH), where a target whose source fields are all absent is dropped (keeps its value)
   * @param considerWhitelist Whether groups not matching the groups-to-assign filter are removed
   * @param considerBlacklist Whether groups matching the never-assign list are removed
   * @return the map which, when transforming, transforms the attribute with the attribute-name in the key of the map
   */
  @Nonnull
  protected Map<String, AttributeTransformer> createAttributeTransformerMap(boolean considerStaticValues,
      boolean considerWhitelist, boolean considerBlacklist) {
    // When required groups are configured, a user whose ATTR_GROUPS values match none of them is
    // dropped as a whole (dropAll). An empty list adds no rule, so every user passes.
    final Map<String, List<String>> dropWithoutMatch = new HashMap<>();
    if (!configuration.getRequiredGroups().isEmpty()) {
      dropWithoutMatch.put("ATTR_GROUPS", configuration.getRequiredGroups());
    }

    final Map<String, List<String>> whitelists = new HashMap<>();
    if (!configuration.getGroupsToAssignFilter().isEmpty()) {
      whitelists.put("ATTR_GROUPS", configuration.getGroupsToAssignFilter());
    }
    final Map<String, List<String>> blacklists = new HashMap<>();
    if (!configuration.getGroupsToAssignNever().isEmpty()) {
      blacklists.put("ATTR_GROUPS", configuration.getGroupsToAssignNever());
    }
    final Map<String, List<String>> constantValues = new HashMap<>();
    if (!configuration.getGroupsToAssignAlways().isEmpty()) {
      constantValues.put("ATTR_GROUPS", configuration.getGroupsToAssignAlways());
    }
    if (!configuration.getGroupsToKeep().isEmpty()) {
      constantValues.put("ATTR_GROUPS_TO_KEEP", configuration.getGroupsToKeep());
    }

    // "con" is the default top-level key, so source paths without a prefix read connector
    // attributes. The transform inputs use the keys "con", "saml" and "existing" to match.
    return new AttributeTransformationConfigTranslator(configuration.getAttributeTransformationConfigs())
        .withProfilePrefix(connectorService.getApplicationPrefix())
        .withDefaultTopLevelKey("con")
        .withDropAllIfValuesDontMatchAnyOfThese(dropWithoutMatch)
        .withRemoveValuesNotMatchingAnyOfThese(considerWhitelist ? whitelists : new HashMap<>())
        .withRemoveValuesMatchingAnyOfThese(considerBlacklist ? blacklists : new HashMap<>())
        .withAddTheseStaticValues(considerStaticValues ? constantValues : new HashMap<>())
        .withHandleValuesAsExpressions(true)
        .withAtlasUserAdapter(atlasUserAdapter)
        .withDropIfSourceAbsent(!considerStaticValues)
        .translate();
  }

  /**
   * Called only after the index has been built. A FAILED result set here skips cleanup, and
   * throwing SyncCanceledException ends the run with the status carried by the exception.
   */
  protected abstract void doSync(@Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade);

  /**
   * Adds a message only when memory tracking is enabled in the configuration.
   */
  protected void trackMemoryUsage(@Nonnull final SyncStatus syncStatus, @Nullable final String message) {
    if (configuration.isTrackMemoryUsage()) {
      if (message != null) {
        syncStatus.addMessage(MemoryInfo.asString() + " " + message);
      } else {
        syncStatus.addMessage(MemoryInfo.asString());
      }
    }
  }

  /**
   * Does nothing while the facade has no status.
   */
  protected void trackMemoryUsage(@Nonnull final SyncStatusFacade syncStatusFacade, @Nullable final String message) {
    final SyncStatus syncStatus = syncStatusFacade.getSyncStatus();
    if (syncStatus != null) {
      trackMemoryUsage(syncStatusFacade.getSyncStatus(), message);
    }
  }

  // region User Sync

  /**
   * Calculates a value to be used as the lookup-attribute value.
   *
   * @param connectorAttributes The attributes that have been read from the external system
   * @param auxAttributes The auxiliary data as passed to Linchpin for usage in the attribute-transformations
   * @param findByAttributeName The name of the attribute which is considered to be the unique identifier and is used to load the user for transformation
   * @return The transformation result of the lookup-attribute
   * @throws TransformationFailedException If transforming the lookup-attribute fails
   */
  @Nonnull
  public AttributeTransformationResult transformLookupAttribute(@Nullable final Map<String, ?> connectorAttributes,
      @Nullable final Map<String, ?> auxAttributes, @Nonnull final String findByAttributeName) throws TransformationFailedException {

    // The lookup transform sees only connector and aux data and no "existing" key, since its value
    // is what finds the existing user. Unlike applyTransformations, null maps are put here as they
    // are.
    if (isApplyTransformations()) {
      final AttributeTransformer findByAttributeTransformer = attributeTransformerMap.get(findByAttributeName);
      if (findByAttributeTransformer == null) {
        throw new TransformationFailedException("No AttributeTransformer found for lookup-attribute " + findByAttributeName);
      }
      final StructuredData attributesForLookup = StructuredData.create();
      attributesForLookup.put("con", connectorAttributes);
      attributesForLookup.put("saml", auxAttributes);
      return findByAttributeTransformer.transform(attributesForLookup);
    } else {
      // When transformations are off, the lookup value is taken from the input as it is.
      return TransformationResults.createPasstrough(connectorAttributes, auxAttributes, findByAttributeName);
    }
  }

  /**
   * This takes the auxAttributes and existing attributes and attributes from the connector and transforms them
   * with the attributeTransformerMap of this connector.
   *
   * @param connectorAttributes The attributes that have been read from the external system
   * @param auxAttributes The auxiliary data as passed to Linchpin for usage in the attribute-transformations
   * @param existingAttributes The attributes of the user that exists in Atlassian database
   * @return Object TransformationResults that has all the transformation-logs and the transformed attribute-maps
   * @throws TransformationFailedException If transforming attributes fails
   */
  @Nonnull
  public TransformationResults applyTransformations(@Nullable final Map<String, ?> connectorAttributes, @Nullable Map<String, ?> auxAttributes, @Nullable Map<String, ?> existingAttributes)
      throws TransformationFailedException {
    return applyTransformations(connectorAttributes, auxAttributes, existingAttributes, attributeTransformerMap);
  }


  /**
   * This takes the auxAttributes and existing attributes and attributes from the connector and transforms them.
   * Transformation stops as soon as one transformer returns dropAll.
   *
   * @param connectorAttributes The attributes that have been read from the external system
   * @param auxAttributes The auxiliary data as passed to Linchpin for usage in the attribute-transformations
   * @param existingAttributes The attributes of the user that exists in Atlassian database
   * @param attributeTransformerMap A map for transforming one of the attributes read from connector, auxData or existingAttributes
   * @return Object TransformationResults that has all the transformation-logs and the transformed attribute-maps
   * @throws TransformationFailedException If transforming attributes fails
   */
  @Nonnull
  public TransformationResults applyTransformations(@Nullable final Map<String, ?> connectorAttributes,
      @Nullable Map<String, ?> auxAttributes, @Nullable Map<String, ?> existingAttributes, @Nonnull final Map<String, AttributeTransformer> attributeTransformerMap)
      throws TransformationFailedException {

    // Null maps are left out instead of being stored under their key.
    final StructuredData attributes = StructuredData.create();
    if (connectorAttributes != null) {
      attributes.put("con", connectorAttributes);
    }
    if (auxAttributes != null) {
      attributes.put("saml", auxAttributes);
    }
    if (existingAttributes != null) {
      attributes.put("existing", existingAttributes);
    }

    final Map<String, AttributeTransformationResult> transformationResults = new HashMap<>();
    final Map<String, List<String>> transformedAttributes = new HashMap<>();
    // The map's iteration order decides which transformers have already run when one returns
    // dropAll. Results after that point hold only those already run, and no transformed
    // attributes.
    for (Map.Entry<String, AttributeTransformer> transformationEntry : attributeTransformerMap.entrySet()) {
      try {
        final AttributeTransformationResult transformerResult = transformationEntry.getValue().transform(attributes);
        transformationResults.put(transformationEntry.getKey(), transformerResult);
        if (transformerResult.isDropAll()) {
          // The result carries no transformed attributes, so callers treat it as a filtered user
          // and write nothing.
          return TransformationResults.create(transformationResults);
        }
        if (transformerResult.isDrop()) {
          // dropped attributes are left out of the transformed attributes
          continue;
        }
        final List<String> resultList = transformerResult.getValues();
        transformedAttributes.put(transformationEntry.getKey(), resultList);
      } catch (TransformationFailedException e) {
        // The new exception carries the attribute key and the original message so that a failure
        // names the target attribute.
        throw new TransformationFailedException(transformationEntry.getKey() + ": " + e.getMessage());
      }
    }
    return TransformationResults.create(transformationResults, transformedAttributes);
  }

  @Override
  public void sync(@Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatus syncStatus) {

    // The status is marked RUNNING/PENDING before the enabled check, so even a disabled connector
    // ends as DONE/FAILED instead of staying untouched.
    syncStatus.setStatus(Task.Status.RUNNING);
    syncStatus.setSyncStatusResult(SyncStatus.Result.PENDING);

    // A disabled sync ends before the index is built and sends no sync-happened event.
    if (!configuration.isSyncEnabled()) {
      syncStatus.addMessage("Sync is disabled in connector configuration.");
      syncStatus.setStatus(Task.Status.DONE);
      syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
      return;
    }

    trackMemoryUsage(syncStatus, "starting sync");

    syncStatus.setStatusMessage("Building index...");

    try {
      syncFunction.buildIndex();
      // A cancel request is only seen after buildIndex returns.
      if (syncStatus.getStatus() == Task.Status.CANCELLING) {
        syncStatus.addMessage("Building index was cancelled.");
        syncStatus.setStatus(Task.Status.CANCELLED);
        return;
      }
    } catch (Exception e) {
      syncStatus.setStatus(Task.Status.DONE);
      syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
      logger.error("Building index failed", e);
      syncStatus.addMessage(e.getClass().getCanonicalName() + ": " + e.getMessage());
      return;
    }

    trackMemoryUsage(syncStatus, "after building index");
    // The reported duration covers doSync only, not the index build.
    final long startTime = new Date().getTime();

    try {
      doSync(syncFunction, syncStatus.facade());
    } catch (SyncCanceledException e) {
      syncStatus.addMessage(e.getMessage());
      syncStatus.setStatus(e.getStatus());
      return;
    }

    trackMemoryUsage(syncStatus, "After updating users");
    syncStatus.addMessage("Sync in connector took " + (new Date().getTime() - startTime) + " milliseconds.");

    // The order of these checks matters. A pending cancel is finished as CANCELLED, an already
    // cancelled run returns as is, and a FAILED result ends as DONE without cleanup. Only the
    // FAILED branch and the normal path reach the sync-happened event below.
    if (syncStatus.getStatus() == Task.Status.CANCELLING) {
      syncStatus.addMessage("Cancelling was requested, skipping cleanup.");
      syncStatus.setStatus(Task.Status.CANCELLED);
      return;
    } else if (syncStatus.getStatus() == Task.Status.CANCELLED) {
      syncStatus.addMessage("Sync was cancelled, skipping cleanup.");
      return;
    } else if (syncStatus.getSyncStatusResult() == SyncStatus.Result.FAILED) {
      syncStatus.addMessage("Sync result is FAILED, skipping cleanup.");
      syncStatus.setStatus(Task.Status.DONE);
    } else {
      final long cleanupStartTime = new Date().getTime();

      // also perform cleanup when removeAllGroupAssignments is true, even if the cleanup behaviour is NONE
      if (configuration.getCleanupBehaviour() == CleanupBehaviour.NONE && !configuration.isRemoveAllGroupAssignmentsOnCleanup()) {
        syncStatus.addMessage("Cleanup is disabled");
      } else {

        // The sync function's timestamp is handed to the cleanup, so it refers to this run's start
        // and not to the cleanup start.
        final CleanupFunction cleanupFunction = new CleanupFunction(
            syncFunction.getTimestamp(),
            configuration.getCleanupBehaviour(),
            getCleanupDecider(),
            syncFunction.getAtlasUserAdapter(),
            Collections.emptyList(),
            configuration.isRemoveAllGroupAssignmentsOnCleanup(),
            configuration.getGroupsOrRegexNotBeRemoved(),
            configuration.getSlowdownDelayInMs());

        try {
          // Cleanup walks every user of the configured directory and honours the simulate flag.
          atlasUserAdapter.applyToAll(configuration.getDirectoryId(), cleanupFunction, syncStatus, syncStatus.isSimulate());
          syncStatus.addMessage("Cleanup took " + (new Date().getTime() - cleanupStartTime) + " milliseconds.");
          trackMemoryUsage(syncStatus, "after cleanup");
        } catch (DirectoryNotFoundException | AtlasUserOperationFailedException e) {
          syncStatus.addMessage("Cleanup failed: " + e.getMessage());
          logger.error("Cleanup failed", e);
          // Cleanup gets the sync status, so it may already have set FAILED; this check keeps that
          // result.
          if (syncStatus.getSyncStatusResult() != SyncStatus.Result.FAILED) {
            syncStatus.setSyncStatusResult(SyncStatus.Result.PARTIALLY_FAILED);
          }
        }
      }
      // do not set success, if syncStatusResult is FAILED or PARTIALLY_FAILED
      if (syncStatus.getSyncStatusResult() != SyncStatus.Result.FAILED && syncStatus.getSyncStatusResult() != SyncStatus.Result.PARTIALLY_FAILED) {
        syncStatus.setSyncStatusResult(SyncStatus.Result.SUCCESS);
      }

      syncStatus.setStatus(Task.Status.DONE);
    }

    // Sent for every run that got through doSync without being cancelled, including runs whose
    // result is FAILED. Disabled syncs, failed index builds and cancels return earlier.
    syncFunction.getLinchpinEventSender().sendSyncHappenedEvent(syncStatus, this);
    syncStatus.setStatusMessage("");
    trackMemoryUsage(syncStatus, "after sync");
  }

  /**
   * The status decides the path of syncSingleUser: FOUND, NOT_FOUND, NOT_UNIQUE, FAILED or
   * PREFILTERED.
   */
  @Nonnull
  protected abstract FindUserResult findUser(@Nonnull String identifier, @Nullable final MapStructuredData additionalData);


  /**
   * Any status other than FOUND gives null. The result has the same shape as transformer input,
   * with "saml" always empty even though additionalData is used for the lookup.
   */
  @Override
  @Nullable
  public MapStructuredData loadUserAttributesFromBackend(@Nonnull final String identifier,
      final MapStructuredData additionalData) throws TransformationFailedException, UserFindFailedException {
    final FindUserResult findUserResult = findUser(identifier, additionalData);
    if (findUserResult.getStatus() != ExternalSyncSingleUserResult.Status.FOUND) {
      return null;
    }
    final MapStructuredData existingUserAttributes = loadExistingUserAttributes(
        findUserResult.getAttributesFromConnector().asMap(),
        additionalData,
        null,
        configuration.getFindByAttributeName());

    final MapStructuredData ret = StructuredData.create();
    ret.put("con", findUserResult.getAttributesFromConnector());
    ret.put("saml", Collections.emptyMap());
    ret.put("existing", existingUserAttributes);
    return ret;
  }

  @Override
  @Nonnull
  public SyncSingleUserResult syncSingleUser(@Nonnull final String identifier, @Nullable final MapStructuredData auxData,
      @Nullable final Map<String, Set<String>> attributesToOverride,
      @Nullable final String overridingPrimaryAttribute,
      final boolean simulate) {

    final FindUserResult findUserResult = findUser(identifier, auxData);

    if (logger.isDebugEnabled()) {
      logger.debug("FindUserResult: {}", JSONUtil.asJson(findUserResult));
    }

    // The statuses are handled in this order: NOT_FOUND may disable via its own lookup attribute,
    // NOT_UNIQUE and FAILED return at once, and PREFILTERED disables. Only FOUND reaches the full
    // sync.
    if (findUserResult.getStatus() == ExternalSyncSingleUserResult.Status.NOT_FOUND) {
      return disableNotFoundUser(identifier, auxData, simulate);
    }

    if (findUserResult.getStatus() == ExternalSyncSingleUserResult.Status.NOT_UNIQUE) {
      return SyncSingleUserResult.createNotUnique();
    }

    if (findUserResult.getStatus() == ExternalSyncSingleUserResult.Status.FAILED) {
      return SyncSingleUserResult.createFailure(findUserResult.getException());
    }

    // An overriding attribute replaces the configured lookup attribute for the rest of this call.
    // disableNotFoundUser above does not use it.
    String findByAttributeName = overridingPrimaryAttribute;
    if (overridingPrimaryAttribute == null) {
      findByAttributeName = configuration.getFindByAttributeName();
    } else {
      logger.debug("Overriding primary attribute with {}", findByAttributeName);
    }

    // When the connector prefilters the user, a matching existing user is disabled and nothing
    // else is synced. The lookup uses connector data only, without auxData.
    if (findUserResult.getStatus() == ExternalSyncSingleUserResult.Status.PREFILTERED) {
      try {
        logger.debug("User is prefiltered by the connector, disabling user if existing...");
        final StructuredData userData = findUserResult.getAttributesFromConnector();
        final MapStructuredData existingUser = loadExistingUserAttributes(
            userData.asMap(), null, null, findByAttributeName);
        // Not-found users come back as empty data, so there is no lookup value and the user is
        // reported as prefiltered without a disable.
        if (existingUser != null) {
          final StructuredData findByValueData = existingUser.get(findByAttributeName);
          if (findByValueData != null && !findByValueData.asList().isEmpty()) {
            final String findByValue = Objects.requireNonNull(findByValueData.asList().first()).asString();
            logger.debug("Disabling found user {}:{}", findByAttributeName, findByValue);
            final AtlasUserResult disableResult = disableUser(findByValue, simulate);
            return SyncSingleUserResult.createPreFiltered(userData.asMap(), disableResult);
          }
          return SyncSingleUserResult.createPreFiltered(userData.asMap());
        }
        return SyncSingleUserResult.createPreFiltered(findUserResult.getAttributesFromConnector().asMap());
      } catch (TransformationFailedException | UserFindFailedException e) {
        return SyncSingleUserResult.createFailure(e);
      }
    }

    SyncUserResult syncUserResult = null;
    try {
      // A single-user sync stamps the write with the current time rather than a run timestamp, and
      // never slows down.
      final long timestamp = System.currentTimeMillis();
      syncUserResult = syncUser(findUserResult.getAttributesFromConnector().asMap(), auxData, null,
          attributesToOverride, findByAttributeName, timestamp, false, simulate);
      // When the transformation filtered the user, an existing user is disabled the same way as a
      // prefiltered one. The lookup is repeated without auxData.
      if (syncUserResult.getOperation() == AtlasUserResult.Operation.FILTERED) {
        final MapStructuredData existingUser = loadExistingUserAttributes(
                findUserResult.getAttributesFromConnector().asMap(), null, null, findByAttributeName);
        if (existingUser == null) {
          return SyncSingleUserResult.createFiltered(Collections.emptyMap(), syncUserResult.getTransformationResults());
        }
        final StructuredData findByValueData = existingUser.get(findByAttributeName);
        if (findByValueData != null && !findByValueData.asList().isEmpty()) {
          final String findByValue = Objects.requireNonNull(findByValueData.asList().first()).asString();
          logger.debug("Disabling found user {}:{}", findByAttributeName, findByValue);
          final AtlasUserResult disableResult = disableUser(findByValue, simulate);
          return SyncSingleUserResult.createFiltered(Collections.emptyMap(), disableResult, syncUserResult.getTransformationResults());
        }
        return SyncSingleUserResult.createFiltered(Collections.emptyMap(), syncUserResult.getTransformationResults());
      }
      return SyncSingleUserResult.createFoundOrFailed(findUserResult, syncUserResult);
    } catch (TransformationFailedException e) {
      return SyncSingleUserResult.createFailure("Attribute transformation failed", e);
    } catch (UserFindFailedException e) {
      return SyncSingleUserResult.createFailure("Loading user failed", e);
    }
  }

  /**
   * Connectors without an authorization flow have no URL.
   */
  @Override
  @Nullable
  public String getAuthorizationCodeUrl() {
    return null;
  }

  /**
   * If the configuration states that existing users should be disabled if they are not found in the external system,
   * this method performs that disabling; the user is looked up in the local Atlassian database.
   *
   * @param identifier The identifier of the user, typically sent by an event/webhook
   * @param auxData Additional data (user-information) passed by the webhook
   * @param simulate Whether this is only a simulation; no changes are applied to the users
   * @return A not-found SyncSingleUserResult, containing the result of disabling the user if that was attempted
   */
  @Nonnull
  protected SyncSingleUserResult disableNotFoundUser(@Nonnull final String identifier, @Nullable MapStructuredData auxData, final boolean simulate) {
    // The transformer input has the keys "identifier" and "aux". A drop, dropAll or empty result
    // means there is no user to disable, and a plain not-found is returned.
    if (configuration.isDisableNotFoundUser()) {
      final MapStructuredData data = StructuredData.create();
      data.put("identifier", identifier);
      data.put("aux", auxData);
      try {
        final AttributeTransformationResult transformationResult = disableNotFoundUserAttributeTransformer.transform(data);
        if (logger.isDebugEnabled()) {
          logger.debug("Transformation result for disabling user: {}", JSONUtil.asJson(transformationResult));
        }
        if (transformationResult.isDrop() || transformationResult.isDropAll() || transformationResult.isEmpty()) {
          logger.debug("Transformation result for disabling existing user is drop or empty, just returning not found");
          return SyncSingleUserResult.createNotFound();
        }

        final String findByAttributeValue = transformationResult.getFirstValue();
        if (findByAttributeValue == null) {
          logger.debug("Transforming data or disabling existing user returned null");
          return SyncSingleUserResult.createNotFound();
        }

        // The lookup here uses its own configured attribute, which may differ from the find-by
        // attribute used elsewhere.
        final AtlasUserReference reference = AtlasUserReference.create(configuration.getDisableNotFoundUserLookupAttribute(), findByAttributeValue, configuration.getDirectoryId());

        final AtlasUser userToUpdate = AtlasUser.builder()
            .findBy(reference)
            .with("ATTR_ACTIVE", false)
            .build();

        // Only ATTR_ACTIVE=false is written. The transformer keys are passed as the attribute
        // scope of the update.
        final AtlasUserResult disableResult = atlasUserAdapter.update(userToUpdate, getAttributeTransformerMap().keySet(), simulate);
        return SyncSingleUserResult.createNotFound(disableResult);
      } catch (TransformationFailedException e) {
        // A transformation failure still reports the user as not found, with the failure attached,
        // instead of failing the call.
        return SyncSingleUserResult.createNotFound("User was not found by the connector and transforming the data for disabling an existing user failed", e);
      }
    } else {
      logger.debug("Disabling not-found user is disabled");
      return SyncSingleUserResult.createNotFound();
    }
  }

  /**
   * Fetches the data of an existing user via the transformed lookup-attribute of the given attributes.
   *
   * @param connectorAttributes The user-attributes read from the connector
   * @param auxAttributes The auxiliary data of the user
   * @param attributeIndex An AttributeIndex, which is used when reading the existing user
   * @param findByAttributeName The name of the attribute which is considered to be the unique identifier and is used to load a user for transformation
   * @return The attributes of the existing user, or empty data if no user was found
   * @throws TransformationFailedException If transforming the lookup-attribute fails or returns no value
   * @throws UserFindFailedException if finding an existing user fails
   */
  @Nullable
  protected MapStructuredData loadExistingUserAttributes(@Nullable final MapStructuredData connectorAttributes, @Nullable final MapStructuredData auxAttributes,
      @Nullable final AttributeIndex attributeIndex, @Nonnull final String findByAttributeName) throws TransformationFailedException, UserFindFailedException {
    logger.debug("Loading existing user by attribute {}", findByAttributeName);

    // The value is checked before the drop flags, so a dropped result without a value is reported
    // as TransformationFailedException, not UserFindFailedException.
    final AttributeTransformationResult lookupAttributeTransformationResult = transformLookupAttribute(connectorAttributes, auxAttributes, findByAttributeName);
    final String findByAttributeValue = lookupAttributeTransformationResult.getFirstValue();
    if (findByAttributeValue == null) {
      throw new TransformationFailedException("Transformation for " + findByAttributeName + " returned no value");
    }
    if (lookupAttributeTransformationResult.isDrop()) {
      throw new UserFindFailedException("Lookup attribute must not be dropped during transformation");
    }
    if (lookupAttributeTransformationResult.isDropAll()) {
      throw new UserFindFailedException("Lookup attribute transformation returned dropAll");
    }
    final AtlasUserReference reference = AtlasUserReference.create(findByAttributeName, findByAttributeValue, configuration.getDirectoryId());
    final AtlasUserResult readResult = atlasUserAdapter.readFirstUniqueUser(reference, attributeIndex, getAttributeTransformerMap().keySet());

    final Optional<AtlasUser> userOpt = readResult.getResultingUser();
    // A user that does not exist yields empty data, not null; only other read failures throw. The
    // shown code never returns null.
    if (userOpt.isPresent()) {
      return StructuredData.create(userOpt.get().getAttributes()).asMap();
    } else if (readResult.isNotFound()) {
      return StructuredData.create();
    } else {
      throw new UserFindFailedException("Loading existing user failed " + JSONUtil.asJson(readResult));
    }
  }

  @Nonnull
  @Override
  public SyncUserResult syncUser(@Nullable final MapStructuredData connectorAttributes,
      @Nullable final MapStructuredData auxAttributes,
      @Nullable final AttributeIndex attributeIndex,
      @Nullable final Map<String, ? extends Collection<String>> attributesToOverride,
      final long timestamp, final boolean slowdown, final boolean simulate) throws TransformationFailedException, UserFindFailedException {

    // Uses the configured lookup attribute.
    return syncUser(connectorAttributes, auxAttributes, attributeIndex, attributesToOverride, null, timestamp, slowdown,
        simulate);
  }

  /**
   * Syncs a single user: the existing user is loaded via the lookup-attribute, the attributes are transformed,
   * overridden by attributesToOverride and the resulting user is created or updated via the atlasUserAdapter.
   *
   * @param connectorAttributes The attributes as they come from the connector
   * @param auxAttributes The optional auxiliary attributes that can be passed down from a calling application to provide more information
   * @param attributeIndex An AttributeIndex, which is used when reading and writing the user
   * @param attributesToOverride A map that is intended to overwrite the attributes after they are transformed from the source (i.e. a connector)
   * @param overrideFindByAttributeName The lookup-attribute to use instead of the configured one, or null
   * @param timestamp The timestamp for the sync
   * @param slowdown Whether the method should sleep for configuration.slowdownDelayInMs milliseconds after the user has been updated
   * @param simulate Whether this is only a simulation; no changes are applied to the users
   * @return Object of SyncUserResult
   * @throws TransformationFailedException If no value for the lookup-attribute is available
   * @throws UserFindFailedException If finding an existing user fails
   */
  @Override
  @Nonnull
  public SyncUserResult syncUser(@Nullable final MapStructuredData connectorAttributes,
      @Nullable final MapStructuredData auxAttributes,
      @Nullable final AttributeIndex attributeIndex,
      @Nullable final Map<String, ? extends Collection<String>> attributesToOverride,
      @Nullable final String overrideFindByAttributeName,
      final long timestamp, final boolean slowdown, final boolean simulate) throws TransformationFailedException, UserFindFailedException {
    String findByAttributeName = overrideFindByAttributeName;
    if (findByAttributeName == null) {
      findByAttributeName = configuration.getFindByAttributeName();
    }
    logger.debug("syncUser(): findByAttributeName is {}", findByAttributeName);
    final MapStructuredData existingUserAttributes;
    // Lookup failures do not escape here. They come back as a SyncUserResult whose message is
    // prefixed with the untransformed connector value of the lookup attribute.
    try {
      existingUserAttributes = loadExistingUserAttributes(connectorAttributes, auxAttributes, attributeIndex, findByAttributeName);
    } catch (TransformationFailedException | UserFindFailedException e) {
      if (connectorAttributes != null) {
        final Object untransformedFindByValue = connectorAttributes.get(findByAttributeName);
        return SyncUserResult.create(null, null, untransformedFindByValue + ": " + e.getMessage());
      } else {
        return SyncUserResult.create(null, null, "Failed to load existing user attributes: " + e.getMessage());
      }
    }

    final TransformationResults transformationResults;

    if (isApplyTransformations()) {
      try {

        transformationResults = applyTransformations(connectorAttributes, auxAttributes, existingUserAttributes);
        if (logger.isTraceEnabled()) {
          logger.trace("Connector attributes:   {}", JSONUtil.asJson(connectorAttributes));
          logger.trace("Transformation results: {}", JSONUtil.asJson(transformationResults));
        }

        // dropAll stops the sync before anything is written for this user.
        if (transformationResults.isDropAll()) {
          return SyncUserResult.create(transformationResults);
        }
      } catch (TransformationFailedException e) {
        String msgPrefix = "";
        if (connectorAttributes != null) {
          msgPrefix = findByAttributeName + ": " + connectorAttributes.get(findByAttributeName) + ": ";
        }
        return SyncUserResult.create(null,
            null,
            msgPrefix + "Transformation failed: " + e.getMessage(),
            AtlasUserResult.Operation.FAILED);
      }
    } else {
      // Without transformations, connector and aux data pass through unchanged.
      transformationResults = TransformationResults.createPassthrough(connectorAttributes, auxAttributes);
    }

    // overriding attributes replace the transformed values
    final Map<String, Collection<String>> userAttributes = new HashMap<>(transformationResults.getTransformedAttributes());
    if (attributesToOverride != null) {
      userAttributes.putAll(attributesToOverride);
    }


    try {
      // A missing lookup key throws NullPointerException and an empty value list throws
      // NoSuchElementException; the catch below turns both into TransformationFailedException. Any
      // NullPointerException from createAtlasUser or the adapter call is reported the same way.
      // Only the first lookup value is used.
      final Collection<String> findByValues = userAttributes.get(findByAttributeName);
      final String findByAttributeValue = findByValues.iterator().next();
      final AtlasUser atlasUser = createAtlasUser(userAttributes, findByAttributeName, findByAttributeValue);
      final AtlasUserResult atlasUserResult = atlasUserAdapter.createOrUpdate(
          atlasUser,
          configuration.getCopyBehaviour(),
          timestamp, attributeIndex,
          attributeTransformerMap.keySet(),
          simulate);
      // The pause comes after the write, so it throttles adapter calls between users.
      if (slowdown) {
        slowdown();
      }

      return SyncUserResult.create(transformationResults, atlasUserResult);
    } catch (NullPointerException | NoSuchElementException e) {
      throw new TransformationFailedException("No value available for findByAttribute " + findByAttributeName);
    }
  }

  /**
   * A delay of zero or less never sleeps.
   */
  protected void slowdown() {
    if (configuration.getSlowdownDelayInMs() > 0) {
      try {
        if (logger.isDebugEnabled()) {
          logger.debug("Pausing for {} ms to reduce system load", configuration.getSlowdownDelayInMs());
        }
        Thread.sleep(configuration.getSlowdownDelayInMs());
      } catch (InterruptedException e) {
        // The interrupt flag is restored so that the calling sync loop can still see it; the pause
        // is just cut short.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Creates an AtlasUser from the given transformed user-attributes.
   *
   * @param userAttributes the attributes from the connector transformed via attribute-transformers
   * @param findByAttributeName The name of the attribute which is considered to be the unique identifier and is used to find a user to update
   * @param findByAttributeValue the value for finding via findByAttributeName
   * @return An AtlasUser ready for user-creation or User update.
   */
  protected AtlasUser createAtlasUser(@Nonnull final Map<String, ? extends Collection<String>> userAttributes, @Nonnull String findByAttributeName,
      String findByAttributeValue) {
    final AtlasUserBuilder atlasUserBuilder = AtlasUser.builder();
    atlasUserBuilder.findBy(findByAttributeName, findByAttributeValue).in(configuration.getDirectoryId());
    userAttributes.forEach(atlasUserBuilder::with);
    // Set after the transformed attributes, always with an empty list.
    atlasUserBuilder.with("ATTR_IS_ANONYMIZED", Collections.emptyList());
    return atlasUserBuilder.build();
  }

  /**
   * An empty required list matches any groups, even none. Each required entry is a regex that must
   * match a whole group name, and one match with any actual group is enough. For example, required
   * "dev-.*" matches "dev-team" but not "my-dev-team".
   */
  public static boolean matchesRequiredConnectorGroups(final List<String> requiredGroups, final Collection<String> actualGroups) {
    if (logger.isDebugEnabled()) {
      logger.debug("Required groups: {}", String.join(",", requiredGroups));
      logger.debug("Actual grous: {}", String.join(",", actualGroups));
    }
    if (requiredGroups.isEmpty()) {
      return true;
    }
    final boolean result = requiredGroups.stream()
        .map(Pattern::compile)
        .anyMatch(pattern -> actualGroups.stream().anyMatch(grp -> pattern.matcher(grp).matches()));
    if (result) {
      logger.debug("Required groups matched");
    } else {
      logger.debug("Required groups did not match");
    }
    return result;
  }

  protected boolean matchesLocalRequiredGroupChecker(final Collection<ConnectorGroup> connectorGroups) {
    return matchesLocalRequiredGroupChecker(connectorGroups, getRequiredGroupCheckerHolder());
  }

  protected static boolean matchesLocalRequiredGroupChecker(final ConnectorGroup connectorGroup, final RequiredGroupCheckerHolder requiredGroupCheckerHolder) {
    return matchesLocalRequiredGroupChecker(Collections.singletonList(connectorGroup), requiredGroupCheckerHolder);
  }

  /**
   * With no local checker configured every user passes. With a checker, an empty group collection
   * never matches.
   */
  protected static boolean matchesLocalRequiredGroupChecker(final Collection<ConnectorGroup> connectorGroups, final RequiredGroupCheckerHolder requiredGroupCheckerHolder) {
    if (logger.isDebugEnabled()) {
      logger.debug("Actual groups: {}", JSONUtil.asJson(connectorGroups));
    }

    final Optional<LocalRequiredGroupChecker> localRequiredGroupChecker = requiredGroupCheckerHolder.getLocalRequiredGroupChecker();
    if (!localRequiredGroupChecker.isPresent()) {
      return true;
    }
    final boolean isRequiredGroup = connectorGroups.stream().anyMatch(connectorGroup -> localRequiredGroupChecker.get().isRequiredGroup(connectorGroup));
    if (isRequiredGroup) {
      logger.debug("Required connector groups matched");
    } else {
      logger.debug("Required connector groups did not match");
    }
    return isRequiredGroup;
  }

  // endregion

  /**
   * This disables an existing user in the Atlassian database, found via the configured lookup-attribute.
   * <p>
   * The user is only updated if it can be found; otherwise a NOT_FOUND result is returned.
   *
   * @param findByAttributeValue the value of the findByAttributeName attribute of the user to be disabled
   * @param simulate Whether this is only a simulation; no changes are applied to the users
   * @return The result of disabling the user
   */
  @Nonnull
  public AtlasUserResult disableUser(@Nonnull String findByAttributeValue, final boolean simulate) {

    if (logger.isDebugEnabled()) {
      logger.debug("Disabling user {}:{} in directory {}", configuration.getFindByAttributeName(),
          findByAttributeValue, configuration.getDirectoryId());
    }

    final AtlasUser atlasUserToDisable = AtlasUser.builder()
        .findBy(configuration.getFindByAttributeName(), findByAttributeValue)
        .in(configuration.getDirectoryId())
        .with("ATTR_ACTIVE", false)
        .build();

    // The user is read first, so a missing user yields a NOT_FOUND result instead of an update
    // attempt. The lookup always uses the configured find-by attribute, not an override.
    final AtlasUserResult findResult = atlasUserAdapter.readFirstUniqueUser(atlasUserToDisable.getReference());
    if (UserSyncUtils.checkSuccess(findResult)) {
      return atlasUserAdapter.update(atlasUserToDisable, getAttributeTransformerMap().keySet(), simulate);
    } else {
      return AtlasUserResult.builder(atlasUserToDisable.getReference())
          .errorType(AtlasUserResult.ErrorType.NOT_FOUND).build();
    }
  }

  /**
   * Returns the attribute mapping templates loaded in the constructor.
   *
   * @return the attribute mapping templates
   */
  @Override
  @Nonnull
  public TargetTypeMap getAttributeMappingTemplates() {
    return attributeMappingTemplates;
  }

  @Override
  public long getLastUpdated() {
    return lastUpdated;
  }

  @Override
  @Nonnull
  public T getConfiguration() {
    return configuration;
  }

  @Override
  @Nonnull
  public ConnectorConfiguration getSanitizedConfiguration() {
    return configuration.sanitize();
  }

  @Override
  @Nonnull
  public String getName() {
    return getConfiguration().getName();
  }



  @Override
  @Nonnull
  public String getUniqueId() {
    return configuration.getUniqueId();
  }

  @Override
  public boolean isCanSync() {
    return true;
  }

  @Override
  public boolean isCanGenerateSyncResult() { return true; }

  @Override
  public boolean isCanSyncSingleUser() {
    return true;
  }

  @Override
  public boolean isCanBeScheduled() {
    return true;
  }

  @Override
  public boolean isAllowCustomAttributeMapping() {
    return true;
  }

  @Override
  public boolean isAllowSelectingFindByAttribute() {
    return true;
  }

  @Override
  public boolean isEditable() {
    return true;
  }

  @Override
  public boolean isCleanupConfigurable() {
    return true;
  }

  @Override
  public boolean isSelectableGroupAttribute() {
    return false;
  }

  @Override
  public boolean isSelectableDirectory() {
    return false;
  }

  @Override
  public boolean isIncludeAllDirectories() {
    return false;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public boolean isAllowGroupConfiguration() {
    return true;
  }

  @Override
  public boolean isCanCopyUsers() {
    return true;
  }

  @Override
  @Nonnull
  public String getAttributeNameForSingleUserSearch() {
    return "ATTR_NAME";
  }

  @Override
  @Nonnull
  public Optional<String> getConnectorStorageValue(@Nonnull final String key) {
    // Storage entries are scoped by this connector's unique id.
    return connectorService.getConnectorStorageManager().get(getUniqueId(), key);
  }

  @Override
  public void setConnectorStorageValue(@Nonnull final String key, @Nonnull final String value) {
    connectorService.getConnectorStorageManager().set(getUniqueId(), key, value);
  }

  @Override
  public boolean removeConnectorStorageValue(@Nonnull final String key) {
    return connectorService.getConnectorStorageManager().remove(getUniqueId(), key);
  }

  @Override
  @Nonnull
  public Map<String, String> getAllConnectorStorageValues() {
    return connectorService.getConnectorStorageManager().getAll(getUniqueId());
  }

  /**
   * Subclasses that return false make lookup and sync pass data through without transformation.
   */
  @Override
  public boolean isApplyTransformations() { return true; }

  @Override
  public boolean isAuthorizationRequired() {
    return false;
  }

  @Override
  public boolean isValid() {
    // Runs the full validation on each call.
    return connectorService.validate(this).isValid();
  }

  @Override
  public boolean isNew() {
    return newConnector;
  }

  @Override
  public ValidationResult checkIdentifierForSingleUserSync(IdentifierForSingleUserSync identifier, @Nonnull final ValidationResult result) {
    return result;
  }


  @Override
  @Nonnull
  public Map<String, AttributeTransformer> getAttributeTransformerMap() { return attributeTransformerMap; }

  @Override
  public boolean isCanOverrideDefaultConnectTimeoutForOkHttp() {
    return false;
  }

  @Override
  public boolean isCanHaveRequiredGroups() {
    return true;
  }

  /**
   * Returns null when no unique user is read or the attribute has no value, so a failed read and
   * an absent attribute look the same.
   */
  @Nullable
  protected String getAttributeValueFromUser(@Nonnull final String findByAttributeName,
      @Nonnull final String findByAttributeValue, @Nonnull final String attributeName) {
    final AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create(
        findByAttributeName, findByAttributeValue, configuration.getDirectoryId()));
    final Optional<AtlasUser> optionalAtlasUser = atlasUserResult.getResultingUser();
    if (optionalAtlasUser.isPresent()) {
      final AtlasUser existingUser = optionalAtlasUser.get();
      final Optional<String> attributeValue = existingUser.get(attributeName);
      if (attributeValue.isPresent()) {
        return attributeValue.get();
      }
    }
    return null;
  }

  @Override
  public boolean isCanFetchRequiredConnectorGroups() {
    return false;
  }

  @Override
  public boolean isCanUseRequiredConnectorGroupsGroovy() {
    return false;
  }

  @Override
  public boolean isCanUseRequiredConnectorGroupsServerFilter() {
    return false;
  }

  /**
   * Default for connectors that cannot fetch groups, matching isCanFetchRequiredConnectorGroups
   * returning false.
   */
  @Override
  public Set<ConnectorGroup> fetchRequiredConnectorGroups(@Nonnull final RequiredGroupCheckerHolder requiredGroupCheckers, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
    logger.warn("This default-implementation for fetchRequiredGroupIds returns an empty set.");
    return Collections.emptySet();
  }

  @Nonnull
  @Override
  public RequiredGroupCheckerHolder getRequiredGroupCheckerHolder() {
    return requiredGroupCheckerHolder;
  }

  @Override
  public boolean isHasProvisioningSettings() {
    return true;
  }

  @Override
  public boolean isAllowCreatingNewDirectory() {
    return true;
  }

  @Nonnull
  @Override
  public CleanupDecider getCleanupDecider() {
    return cleanupDecider;
  }

  @Nonnull
  @Override
  public List<ConnectionTestResultEntity.EndpointResult> doConnectionTest() {
    return Collections.emptyList();
  }
}
