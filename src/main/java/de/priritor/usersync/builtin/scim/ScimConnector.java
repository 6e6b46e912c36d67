package de.priritor.usersync.builtin.scim;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.NotModifiedException;
import com.unboundid.scim2.common.exceptions.ResourceConflictException;
import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.exceptions.ServerErrorException;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.filters.FilterType;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupAdapter;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.api.group.GroupSearchResult;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.SimpleCancelHandle;
import de.priritor.atlasuser.impl.group.AtlasGroupBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.atlasuser.impl.user.SearchFilterBuilder;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.CollectionUtil;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.MapUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.Tuple;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.TransformationResults;
import de.priritor.usersync.api.cleanup.CleanupFunction;
import de.priritor.usersync.builtin.scim.exception.GroupNotFoundException;
import de.priritor.usersync.builtin.scim.exception.UserNotFoundException;
import de.priritor.usersync.builtin.scim.group.ScimCoreGroup;
import de.priritor.usersync.builtin.scim.rest.ListResponse;
import de.priritor.usersync.builtin.scim.user.ScimCoreUser;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.AbstractConnector;
import de.priritor.usersync.util.UserSyncUtils;

import groovy.lang.Script;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SCIM 2.0 connector: instead of syncing, it serves a SCIM service for the users and groups of the
 * configured directory. Every read and write is scoped to configuration.getDirectoryId(). Groups
 * without ATTRIBUTE_SCIM_EXTERNAL_ID are hidden when isHideLocalDirectoryGroups is set.
 */
@JsonAutoDetect
public class ScimConnector extends AbstractConnector<ScimConnectorConfiguration>
{

  /**
   * Name of the attribute which stores the SCIM external id of users and groups
   */
  public static final String ATTRIBUTE_SCIM_EXTERNAL_ID = "SCIM_EXTERNAL_ID";

  /**
   * Key of each member entry and of each group entry in a user.
   */
  protected static final String VALUE = "value";
  /**
   * Find expressions are prepared once and shared by all calls.
   */
  private static final Script DISPLAYNAME_EXPRESSION = StructuredData.prepareFind("displayName");
  private static final Script EXTERNAL_ID_EXPRESSION = StructuredData.prepareFind("externalId");
  private static final Script MEMBERS_EXPRESSION = StructuredData.prepareFind("members");
  private static final Script VALUE_EXPRESSION = StructuredData.prepareFind(VALUE);
  private static final Logger logger = LoggerFactory.getLogger(ScimConnector.class);
  private final AtlasGroupAdapter atlasGroupAdapter;
  /**
   * Built like the default map but with all three flags false. It is used for patches without a
   * groups attribute and for transforming group names.
   */
  private final Map<String, AttributeTransformer> attributeTransformerMapForPatch =
      super.createAttributeTransformerMap(false, false, false);

  protected ScimConnector(@Nonnull ConnectorService connectorService, @Nonnull AtlasUserAdapter atlasUserAdapter,
      @Nonnull AtlasGroupAdapter atlasGroupAdapter, @Nonnull ScimConnectorConfiguration configuration,
      boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
    super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated,
        "/data/usersyncAttributeMappingTemplates/ScimConnector.json");
    this.atlasGroupAdapter = atlasGroupAdapter;
  }

  @Override
  protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
    // Sync is not supported, which matches isCanSync returning false below.
    syncStatusFacade.fail("Sync is not supported in this connector", logger);
  }

  @Nonnull
  @Override
  protected FindUserResult findUser(@Nonnull String identifier, @Nullable MapStructuredData additionalData) {
    // Single-user updates are not supported, which matches isCanSyncSingleUser returning false.
    return FindUserResult.failed("Single User Update is not supported in this connector");
  }

  @Nullable
  @Override
  public String getAuthorizationCodeUrl() {
    // The SCIM base URL serves as the authorization code URL.
    return getScimBaseUrl();
  }

  /**
   * Returns the base URL of the SCIM 2.0 service provided by this connector.
   */
  @Nonnull
  public String getScimBaseUrl() {
    // Yields "<base>/rest/samlsso-admin/1.0/usersync/connector/<uniqueId>/scim/v2". Every $ref and
    // meta location is built from it.
    return String.format("%s%s/usersync/connector/%s/scim/v2", connectorService.getBaseUrl(), "/rest/samlsso-admin/1.0", getUniqueId());
  }

  @Nonnull
  @Override
  public Class<ScimConnectorConfiguration> getConfigurationClass() {
    return ScimConnectorConfiguration.class;
  }

  @Override
  @Nonnull
  public String getTypeDisplayName() {
    return "SCIM 2.0";
  }

  @Nonnull
  @Override
  public List<String> getConnectorAttributes() {
    // The attributes offered for mapping are the flat SCIM core user attributes; custom attributes
    // are allowed as well.
    return ScimCoreUser.getFlatAttributes();
  }

  @Override
  public boolean isAllowCustomConnectorAttributes() {
    return true;
  }

  @Override
  public boolean isCanSync() {
    return false;
  }

  @Override
  public boolean isCanSyncSingleUser() {
    return false;
  }

  @Override
  public boolean isCanBeScheduled() {
    return false;
  }

  @Override
  public boolean isCanHaveRequiredGroups() {
    return false;
  }

  @Nonnull
  public AtlasUser buildAtlasUser(@Nullable String userId, @Nonnull StructuredData data,
      boolean transformWithDefaults) throws ScimException {
    // Stays null when there is no userId or the user cannot be read; the transformations then run
    // without existing attributes.
    Map<String, Set<String>> existingAttributes = null;
    if (userId != null && !userId.isEmpty()) {
      AtlasUserResult result = atlasUserAdapter.readFirstUniqueUser(
          AtlasUserReference.create("ATTR_ID", userId, configuration.getDirectoryId()));
      Optional<AtlasUser> optionalResultingUser = result.getResultingUser();
      if (optionalResultingUser.isPresent()) {
        existingAttributes = optionalResultingUser.get().getAttributes();
      }
    }

    TransformationResults transformationResults;
    try {
      // The full transformer map is used for create, update and group-bearing patches, and the
      // patch map otherwise.
      transformationResults = applyTransformations(data.asMap(), null, existingAttributes,
          transformWithDefaults ? attributeTransformerMap : attributeTransformerMapForPatch);
    } catch (TransformationFailedException e) {
      // Failures in the main transformation surface as 500, failures of the lookup transformation
      // below as 400.
      throw new ServerErrorException(
          "Could not create AtlasUser because of failing transformation: " + e.getMessage(), null, e);
    }
    Map<String, Collection<String>> transformedAttributes =
        new HashMap<>(transformationResults.getTransformedAttributes());

    AtlasUserReference ref;
    // With a userId the user is addressed by ATTR_ID; otherwise by the transformed ATTR_NAME
    // below.
    if (userId != null && !userId.isEmpty()) {
      ref = AtlasUserReference.create("ATTR_ID", userId, configuration.getDirectoryId());
    } else {
      String findByAttributeName = "ATTR_NAME";
      AttributeTransformationResult lookupAttributeTransformationResult;
      try {
        lookupAttributeTransformationResult = transformLookupAttribute(data.asMap(), null, findByAttributeName);
      } catch (TransformationFailedException e) {
        throw new BadRequestException("Transformation for lookup attribute failed.", "invalidValue");
      }
      String findByAttributeValue = lookupAttributeTransformationResult.getFirstValue();

      // The empty-value check runs first, so a dropped lookup attribute without a value is
      // reported as "returned no value".
      if (findByAttributeValue == null || findByAttributeValue.isEmpty()) {
        throw new BadRequestException("Transformation for " + findByAttributeName + " returned no value", "invalidValue");
      } else if (lookupAttributeTransformationResult.isDrop()) {
        throw new BadRequestException("Lookup attribute must not be dropped during transformation", "invalidValue");
      } else if (lookupAttributeTransformationResult.isDropAll()) {
        throw new BadRequestException("Lookup attribute transformation returned dropAll", "invalidValue");
      }
      ref = AtlasUserReference.create(findByAttributeName, findByAttributeValue, configuration.getDirectoryId());
    }

    AtlasUserBuilder atlasUserBuilder = AtlasUser.builder();
    atlasUserBuilder.findBy(ref).in(configuration.getDirectoryId());
    transformedAttributes.forEach(atlasUserBuilder::with);
    // Written with no values on every create, update and patch. getUsers lists only users where
    // this attribute is not present.
    atlasUserBuilder.with("ATTR_IS_ANONYMIZED", Collections.emptySet());

    return atlasUserBuilder.build();
  }

  @Nonnull
  private AtlasGroup buildAtlasGroup(@Nullable String groupId, @Nonnull StructuredData data) {
    // Without a path id, the transformed displayName becomes the group reference.
    if (groupId == null) {
      groupId = data.findOrEmpty(DISPLAYNAME_EXPRESSION).asString();
    }
    AtlasGroupReference ref = AtlasGroupReference.create(groupId, configuration.getDirectoryId());

    AtlasGroupBuilder atlasGroupBuilder = AtlasGroup.builder();
    atlasGroupBuilder.findBy(ref)
        .with("ATTR_GROUPNAME", data.findString(DISPLAYNAME_EXPRESSION))
        .with(ATTRIBUTE_SCIM_EXTERNAL_ID, data.findString(EXTERNAL_ID_EXPRESSION));
    List<String> memberIds = new ArrayList<>();
    StructuredData members = data.find(MEMBERS_EXPRESSION);
    // Without a members list, ATTR_MEMBERS is not set at all; an empty list sets it to no values.
    if (members != null && members.isList()) {
      for (StructuredData member : members.asList()) {
        @Nullable String memberId = member.findString(VALUE_EXPRESSION);
        // Members without a "value" are skipped and are logged only at debug level.
        if (memberId != null) {
          memberIds.add(memberId);
        } else if (logger.isDebugEnabled()) {
          logger.debug("SCIM group does not contain a member value: {}", JSONUtil.asJson(member));
        }
      }
      atlasGroupBuilder.with("ATTR_MEMBERS", memberIds);
    }
    return atlasGroupBuilder.build();
  }

  @Nonnull
  public ScimCoreUser buildScimUser(@Nonnull AtlasUser atlasUser, @Nonnull Set<String> attributes,
      @Nonnull Set<String> excludedAttributes) throws ScimException {
    // A user without ATTR_ID cannot be addressed via SCIM, so this is a 500 rather than a partial
    // object.
    String id = atlasUser.get("ATTR_ID").orElseThrow(() -> {
      if (logger.isDebugEnabled()) {
        logger.debug("Could not create SCIM user object because id of the user was missing: {}",
            JSONUtil.asJson(atlasUser));
      }
      return new ServerErrorException("Could not create SCIM user object because id of the user was missing.");
    });
    ScimCoreUser.ScimCoreUserBuilder builder = ScimCoreUser.builder()
        .with("id", id)
        .with("userName", atlasUser.get("ATTR_NAME").orElse(null))
        .with("externalId", atlasUser.get(ATTRIBUTE_SCIM_EXTERNAL_ID).orElse(null))
        .with("displayName", atlasUser.get("ATTR_FULLNAME").orElse(null))
        .with("name#formatted", atlasUser.get("ATTR_FULLNAME").orElse(null))
        .with("name#familyName", atlasUser.get("ATTR_LASTNAME").orElse(null))
        .with("name#givenName", atlasUser.get("ATTR_FIRSTNAME").orElse(null))
        .active(atlasUser.isActive())
        .with("emails[0]#value", atlasUser.get("ATTR_EMAIL").orElse(null))
        .with("emails[0]#type", "work");
    createRefPath(UserOrGroupRef.createUserRef(id)).ifPresent(refPath -> builder.with("meta#location", refPath));
    atlasUser.get("ATLAS_USER_TIMESTAMP")
        .ifPresent(timestamp -> builder.with("meta#lastModified", formatTimestamp(timestamp)));

    // The first present of the three department attributes wins, in the order written. The
    // fallback lookups run even when an earlier one is present, because orElse evaluates its
    // argument eagerly.
    String department = atlasUser.get("CONFLUENCE.UD.department")
        .orElse(atlasUser.get("JIRA.PROP.department")
            .orElse(atlasUser.get("department").orElse(null)));

    if (department != null) {
      builder.with("urn:ietf:params:scim:schemas:extension:enterprise:2.0:User#department", department);
    }

    // Always set; a user without ATTR_GROUPS gets an empty list. Each group name costs one more
    // group read to apply the hidden-group rule.
    List<Map<String, String>> groups = new ArrayList<>();
    if (atlasUser.get("ATTR_GROUPS").isPresent()) {
      Set<String> groupNames = atlasUser.getAttributeValues("ATTR_GROUPS");
      //we convert all groupMembers to their groupnames
      //but only the ones that are not local directory-groups
      //because those should not be added to the group

      for (String groupName : groupNames) {
        // GroupNotFoundException here covers both hidden local groups and groups that cannot be
        // read; either way the group is left out of the response.
        try {
          checkForLocalDirectoryGroup(groupName);
        } catch (GroupNotFoundException e) {
          logger.debug("Local group {} was not added to the groups because hide local groups is "
              + "enabled in configuration", groupName);
          continue;
        }
        Map<String, String> group = new HashMap<>();
        group.put(VALUE, groupName);
        group.put("display", groupName);
        createRefPath(UserOrGroupRef.createGroupRef(groupName))
            .ifPresent(refPath -> group.put("$ref", refPath));
        groups.add(group);
      }
    }
    builder.with("groups", groups);
    excludedAttributes.forEach(builder::without);

    return builder.build();
  }

  @Nonnull
  public ScimCoreGroup buildScimGroup(@Nonnull AtlasGroup group,
      @Nullable Collection<UserOrGroupRef> memberRefs, @Nonnull Set<String> attributes,
      @Nonnull Set<String> excludedAttributes) throws ScimException {
    final ScimCoreGroup.ScimCoreGroupBuilder builder = ScimCoreGroup.builder();
    // Groups use their name as SCIM id.
    String id = group.getGroupName();
    if (id == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Could not create SCIM group object because id of the user was missing: {}",
            JSONUtil.asJson(group));
      }
      throw new ServerErrorException(
          "Could not create SCIM group object because the name of the group was missing.");
    }
    builder.with("id", id);
    builder.with("displayName", group.getGroupName());
    group.get(ATTRIBUTE_SCIM_EXTERNAL_ID)
        .ifPresent(externalId -> builder.with("externalId", externalId));
    createRefPath(UserOrGroupRef.createGroupRef(id)).ifPresent(refPath -> builder.with("meta.location", refPath));
    group.get("ATLAS_USER_TIMESTAMP").ifPresent(timestamp -> builder.with("meta.lastModified", formatTimestamp(timestamp)));


    // null memberRefs leaves out "members" entirely, while an empty collection yields an empty
    // list.
    if (memberRefs != null) {
      List<Map<String, String>> members = new ArrayList<>();
      for (UserOrGroupRef memberRef : memberRefs) {
        //members are returned by their id (for groups the group name), not by a display name
        if (memberRef.getType() == UserOrGroupRef.Type.GROUP) {
          // Member subgroups are filtered by the hidden-group rule; member users are not checked.
          try {
            checkForLocalDirectoryGroup(memberRef.getId());
          } catch (GroupNotFoundException e) {
            logger.debug("Local group {} was not returned because hide local groups is enabled in configuration", memberRef.getId());
            continue;
          }
        }
        String memberId = memberRef.getId();
        Map<String, String> member = new HashMap<>();
        member.put(VALUE, memberId);
        member.put("type", memberRef.getType().getValue());
        createRefPath(memberRef).ifPresent(refPath -> member.put("$ref", refPath));
        members.add(member);
      }
      builder.with("members", members);
    }
    excludedAttributes.forEach(builder::without);

    return builder.build();
  }

  /**
   * @return an absolute path, which points to this object
   */
  @Nonnull
  private Optional<String> createRefPath(@Nonnull UserOrGroupRef ref) {
    // Ids are form-encoded, e.g. "a b/c" becomes "a+b%2Fc". UTF-8 is a charset every Java runtime
    // supports, so the catch exists only for the checked exception.
    try {
      if (ref.getType() == UserOrGroupRef.Type.USER) {
        return Optional.of(
            getScimBaseUrl() + "/Users/" + URLEncoder.encode(ref.getId(), StandardCharsets.UTF_8.name()));
      } else if (ref.getType() == UserOrGroupRef.Type.GROUP) {
        return Optional.of(
            getScimBaseUrl() + "/Groups/" + URLEncoder.encode(ref.getId(), StandardCharsets.UTF_8.name()));
      }
    } catch (UnsupportedEncodingException e) {
      if (logger.isErrorEnabled()) {
        logger.error("Unable to create $ref path for " + JSONUtil.asJson(ref), e);
      }
      return Optional.empty();
    }
    // Any other ref type gets no $ref.
    return Optional.empty();
  }

  /**
   * Formats a timestamp in milliseconds for "meta.lastModified" as an UTC date-time
   * (yyyy-MM-dd'T'HH:mm:ss'Z').
   *
   * @param timestampAttribute: unix timestamp in milliseconds
   * @return returns a String or null if it could not be parsed to long
   */
  @Nullable
  private String formatTimestamp(@Nonnull String timestampAttribute) {
    // Milliseconds are dropped, so "1000" and "1999" format to the same second. Negative values
    // give times before the epoch. Non-numeric input returns null, and callers pass that on as the
    // attribute value.
    try {
      long timestamp = Long.parseLong(timestampAttribute);
      Instant instant = Instant.ofEpochMilli(timestamp);
      DateTimeFormatter formatter =
          DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
      return formatter.format(instant);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Retrieves a user identified by one of its attributes from UD
   *
   * @param attributeName the attribute name which should be used to identify the user
   * @param attributeValue the attribute value to find a user
   * @return the internal id (ATTR_ID) of the user with an ID or an empty Optional
   */
  @Nonnull
  public Optional<String> getUserIdForUserWithExternalId(@Nonnull String attributeName, @Nonnull String attributeValue) {
    AtlasUserReference ref = AtlasUserReference.create(attributeName, attributeValue, configuration.getDirectoryId());
    // Any attribute can identify the user. Only ATTR_ID is returned, and a user found without
    // ATTR_ID also gives an empty Optional.
    final AtlasUserResult foundUserResult = atlasUserAdapter.readFirstUniqueUser(ref, attributeTransformerMap.keySet());
    Optional<AtlasUser> optionalResultingUser = foundUserResult.getResultingUser();
    if (!optionalResultingUser.isPresent()) {
      return Optional.empty();
    }
    AtlasUser resultingUser = optionalResultingUser.get();
    return resultingUser.get("ATTR_ID");
  }

  /**
   * Returns all Users from UD.
   *
   * @param startIndex the startIndex which is transmitted via REST
   * @param count      the maximum number of users to return
   *
   * @return a list response of SCIMCoreUser objects ready to be serialized as json
   */
  @Nonnull
  public ListResponse getUsers(int startIndex, int count, @Nullable Filter filter, @Nonnull Set<String> attributes,
      @Nonnull Set<String> excludedAttributes, @Nonnull SyncStatusFacade syncStatusFacade) throws ScimException {
    // Only a single, non-combined EQUAL filter on userName or externalId is supported, with the
    // attribute path compared ignoring case; anything else is a 400. A matched filter returns at
    // most one user and ignores count.
    if (filter != null) {
      //filter by username
      if (filter.getFilterType() == FilterType.EQUAL
          && !filter.isCombiningFilter()
          && "userName".equalsIgnoreCase(filter.getAttributePath().toString())) {
        String username = filter.getComparisonValue().textValue();
        Optional<String> userid = getUserIdForUserWithExternalId("ATTR_NAME", username);
        if (!userid.isPresent()) {
          return ListResponse.createEmptyListResponse(startIndex);
        }
        try {
          ScimCoreUser user = getUser(userid.get(), attributes, excludedAttributes, syncStatusFacade);
          return ListResponse.createSingleResourceListResponse(startIndex, user);
        } catch (ResourceNotFoundException e) {
          if (logger.isDebugEnabled()) {
            logger.debug(e.getMessage(), e);
          }
          return ListResponse.createEmptyListResponse(startIndex);
        }
      }
      //filter by external id
      if (filter.getFilterType() == FilterType.EQUAL
          && !filter.isCombiningFilter()
          && "externalId".equalsIgnoreCase(filter.getAttributePath().toString())) {
        String externalId = filter.getComparisonValue().textValue();
        Optional<String> userid = getUserIdForUserWithExternalId(ATTRIBUTE_SCIM_EXTERNAL_ID, externalId);
        if (!userid.isPresent()) {
          return ListResponse.createEmptyListResponse(startIndex);
        }
        try {
          ScimCoreUser user = getUser(userid.get(), attributes, excludedAttributes, syncStatusFacade);
          return ListResponse.createSingleResourceListResponse(startIndex, user);
        } catch (ResourceNotFoundException e) {
          if (logger.isDebugEnabled()) {
            logger.debug(e.getMessage(), e);
          }
          return ListResponse.createEmptyListResponse(startIndex);
        }
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Unsupported user filter: {}", JSONUtil.asJson(filter));
      }
      throw BadRequestException.invalidFilter("Unsupported filter");
    }

    // The unfiltered listing covers the configured directory, sorted by name, and skips users
    // where ATTR_IS_ANONYMIZED is present.
    SearchFilterBuilder searchFilterBuilder = SearchFilter.builder()
        .directoryId(configuration.getDirectoryId())
        .attributeFilters(AttributeFilter.notPresent("ATTR_IS_ANONYMIZED"));

    UserSearchResult searchResult;
    try {
      searchResult = atlasUserAdapter.search(searchFilterBuilder.build(), SortBy.name(), new SimpleCancelHandle());
    } catch (InvalidSearchFilterException | AtlasUserOperationFailedException | DirectoryNotFoundException e) {
      if (logger.isErrorEnabled()) {
        logger.error("Searching for users failed", e);
      }
      throw new ServerErrorException(e.getMessage(), null, e);
    }
    // startIndex arrives zero-based and is reported one-based, so 0 becomes 1; retrievePage gets
    // the zero-based value. totalResults counts all matches regardless of the page.
    ListResponse.ListResponseBuilder builder = ListResponse.builder()
        .totalResults(searchResult.size()) //the total number of matching users
        .startIndex(startIndex + 1); //the requested startIndex (which starts with 1)
    // A count of 0 or less returns every match and reports the total as itemsPerPage. A positive
    // count reports the requested count even if the page holds fewer users.
    if (count > 0) {
      //if count is > 0 we retrieve a page of the users
      List<Optional<AtlasUser>> atlasUsers;
      try {
        atlasUsers = searchResult.retrievePage(startIndex, count);
      } catch (AtlasUserOperationFailedException e) {
        if (logger.isErrorEnabled()) {
          logger.error("Retrieving page with users failed", e);
        }
        throw new ServerErrorException(e.getMessage(), null, e);
      }
      builder.itemsPerPage(count); //the requested maximum number of users to return

      //create scim user objects
      for (Optional<AtlasUser> optionalAtlasUser : atlasUsers) {
        // Absent entries are logged and skipped, so a page can hold fewer resources than
        // itemsPerPage.
        if (optionalAtlasUser.isPresent()) {
          ScimCoreUser scimCoreUser = buildScimUser(optionalAtlasUser.get(), attributes, excludedAttributes);
          builder.resource(scimCoreUser);
        } else {
          logger.error("Resulting User not present while loading users");
        }
      }
    } else {
      //if count is <= 0 we return all found users
      builder.itemsPerPage(searchResult.size());
      //create scim user objects
      for (Optional<AtlasUser> optionalAtlasUser : searchResult) {
        if (optionalAtlasUser.isPresent()) {
          ScimCoreUser scimCoreUser = buildScimUser(optionalAtlasUser.get(), attributes, excludedAttributes);
          builder.resource(scimCoreUser);
        } else {
          logger.error("Resulting User not present while loading users");
        }
      }
    }
    return builder.build();
  }

  /**
   * Gets the SCIM2.0 user object by the ID
   *
   * @param userId the id of the user
   * @return a scim user object, ready to be serialized as json
   * @throws UserNotFoundException if there is no user with this id
   */
  @Nonnull
  public ScimCoreUser getUser(@Nonnull String userId, @Nonnull Set<String> attributes,
      @Nonnull Set<String> excludedAttributes, @Nonnull SyncStatusFacade syncStatusFacade) throws ScimException {
    AtlasUserReference userRef =
        AtlasUserReference.create("ATTR_ID", userId, configuration.getDirectoryId());
    AtlasUserResult readResult = atlasUserAdapter.readFirstUniqueUser(userRef, attributeTransformerMap.keySet());
    Optional<AtlasUser> optionalResultingUser = readResult.getResultingUser();
    // Read errors and missing users both end as UserNotFoundException.
    if (UserSyncUtils.checkSuccess(readResult) && optionalResultingUser.isPresent()) {
      AtlasUser resultingUser = optionalResultingUser.get();
      return buildScimUser(resultingUser, attributes, excludedAttributes);
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Reading user with id {} failed: {}", StringUtil.sanitize(userId), JSONUtil.asJson(readResult));
    }
    throw new UserNotFoundException(userId);
  }

  /**
   * Creates the user in UD and returns it.
   *
   * @return the created SCIMCoreUser, ready to be serialized as json, and the executed operation
   * @throws ServerErrorException if the user could not be created
   */
  @Nonnull
  public Tuple<ScimCoreUser, AtlasUserResult.Operation> createUser(@Nonnull StructuredData data,
      @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes,
      @Nonnull SyncStatusFacade syncStatusFacade) throws ScimException {
    // Without a userId the user is identified by its transformed ATTR_NAME, which must therefore
    // be non-empty and not dropped.
    AtlasUser atlasUserToCreate = buildAtlasUser(null, data, true);
    // Checked before createOrUpdate, so a POST for an ATTR_NAME that already exists is answered
    // with 409 and never reaches createOrUpdate.
    checkForUniquenessOfUserName(atlasUserToCreate);

    AtlasUserResult createResult = atlasUserAdapter.createOrUpdate(atlasUserToCreate,
        configuration.getCopyBehaviour(), attributeTransformerMap.keySet());
    // The result is recorded in the sync status before success is checked, so failures are
    // recorded too.
    syncStatusFacade.add(createResult);
    Optional<AtlasUser> optionalResultingUser = createResult.getResultingUser();
    if (UserSyncUtils.checkSuccess(createResult) && optionalResultingUser.isPresent()) {
      AtlasUser resultingUser = optionalResultingUser.get();
      return new Tuple<>(buildScimUser(resultingUser, attributes, excludedAttributes), createResult.getOperation());
    }
    // The failure details go into the sync status only while debug logging is on; the exception
    // always carries the joined result messages.
    if (logger.isDebugEnabled()) {
      syncStatusFacade.add("Creating user failed: " + JSONUtil.asJson(createResult), SyncStatusFacade.LogLevel.ERROR, logger);
    }
    // Messages are joined with " / ", e.g. ["a", "b"] becomes "a / b"; without messages the fixed
    // text is used.
    throw new ServerErrorException(String.join(" / ",
        createResult.getMessages().orElse(Collections.singletonList("Creating user failed"))));
  }

  /*
   * This method checks for uniqueness of ATTR_NAME.
   * This does not include the ATTR_FULLNAME as SCIM2.0 User objects can have the
   * same displayname.
   */
  private void checkForUniquenessOfUserName(AtlasUser inputUser) throws BadRequestException, ResourceConflictException {
    // Only ATTR_NAME must be unique. A user without ATTR_NAME after transformation is a 400.
    String attributeValue = inputUser.get("ATTR_NAME")
        .orElseThrow(() -> BadRequestException.invalidValue("ATTR_NAME is missing after transformation"));
    AtlasUserResult result = atlasUserAdapter.readFirstUniqueUser(
        AtlasUserReference.create("ATTR_NAME", attributeValue, configuration.getDirectoryId()));
    if (result.getResultingUser().isPresent()) {
      throw new ResourceConflictException("User with this ATTR_NAME already exists", "uniqueness", null);
    }
  }

  /**
   * Updates the user in UD and returns it. The User gets identified by its internal id
   * ATTR_ID. The transformations are applied with their default values.
   *
   * @return the updated SCIMCoreUser, ready to be serialized as json, and the executed operation
   */
  @Nonnull
  public Tuple<ScimCoreUser, AtlasUserResult.Operation> updateUser(@Nonnull String userId, @Nonnull StructuredData data,
      @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes,
      @Nonnull SyncStatusFacade syncStatusFacade) throws ScimException {
    AtlasUser atlasUserToUpdate = buildAtlasUser(userId, data, true);
    AtlasUserResult updateResult = atlasUserAdapter.update(atlasUserToUpdate, attributeTransformerMap.keySet());
    syncStatusFacade.add(updateResult);

    Optional<AtlasUser> optionalResultingUser = updateResult.getResultingUser();
    if (UserSyncUtils.checkSuccess(updateResult) && optionalResultingUser.isPresent()) {
      AtlasUser resultingUser = optionalResultingUser.get();
      return new Tuple<>(buildScimUser(resultingUser, attributes, excludedAttributes), updateResult.getOperation());
    }
    if (logger.isDebugEnabled()) {
      syncStatusFacade.add("Updating user failed: " + JSONUtil.asJson(updateResult), SyncStatusFacade.LogLevel.ERROR, logger);
    }
    throw new ServerErrorException(String.join(" / ",
        updateResult.getMessages().orElse(Collections.singletonList("Updating user failed"))));
  }

  /**
   * Patches the user in UD and returns it. The User gets identified by its internal id
   * ATTR_ID. Groups to add and to remove are assigned and unassigned separately.
   *
   * @return the patched SCIMCoreUser, ready to be serialized as json, and the executed operation
   */
  @Nonnull
  public Tuple<ScimCoreUser, AtlasUserResult.Operation> patchUser(@Nonnull String userId, @Nonnull StructuredData data,
      @Nonnull Set<StructuredData> groupsToAdd, @Nonnull Set<StructuredData> groupsToRemove,
      @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes,
      @Nonnull SyncStatusFacade syncStatusFacade) throws ScimException {

    // The full transformer map is used only when the patch carries a source key that is mapped to
    // ATTR_GROUPS; every other patch uses the patch transformer map.
    boolean transformWithDefaults = patchContainsGroupsAttribute(data); //we really need the groups attribute -> for all other we don't care if it has defaultValues
    AtlasUser atlasUserToUpdate = buildAtlasUser(userId, data, transformWithDefaults);
    boolean modifiedGroups = false;

    //If groups should be added or removed, we should not only use the data from the request (because this data could have been transformed)
    //Instead we first check for the groups to add or remove since these groups need to be assigned to the user
    //Then we apply operation_replace with the groups we have determined
    //(normally - without additional groups-to-add or groups-to-remove - we must apply the replace_operation with all new groups)

    //if one of these sets is not empty we found new data where we have to ...
    if (!CollectionUtil.isNullOrEmpty(groupsToAdd) || !CollectionUtil.isNullOrEmpty(groupsToRemove)) {
      //... remove all groups from the update-request, because we will handle this outside, when we know the actual groups
      atlasUserToUpdate = AtlasUser.builder().from(atlasUserToUpdate).without("ATTR_GROUPS").build();

      //sets of groups we will remove or add after transformation
      Set<String> transformedGroupsToRemove = new HashSet<>();
      // Once groupsToAdd or groupsToRemove is non-empty, ATTR_GROUPS has already been stripped
      // from the user to update. Membership is then changed only by the explicit unassign and
      // assign calls below, never by the update.
      Set<String> transformedGroupsToAdd = new HashSet<>();

      //build complete set of groups from the groups-to-remove types groups
      try {
        for (StructuredData groupToRemove : groupsToRemove) {
          // Each group is transformed on its own as {"groups": value} with the patch transformer
          // map. Every value of every resulting target attribute is collected, not only the
          // ATTR_GROUPS values.
          applyTransformations(MapUtil.of("groups", groupToRemove), null, null,
              attributeTransformerMapForPatch).getTransformedAttributes().values().stream()
              .flatMap(Collection::stream)
              .forEach(transformedGroupsToRemove::add);
        }
        for (StructuredData groupToAdd : groupsToAdd) {
          applyTransformations(MapUtil.of("groups", groupToAdd), null, null,
              attributeTransformerMapForPatch).getTransformedAttributes().values().stream()
              .flatMap(Collection::stream)
              .forEach(transformedGroupsToAdd::add);
        }
      } catch (TransformationFailedException e) {
        syncStatusFacade.add("Transforming incoming attributes failed: " + e.getMessage()
            + ". See system logs (support zip) for more details.", SyncStatusFacade.LogLevel.ERROR, logger);
        throw new ServerErrorException("Transforming incoming attributes failed", null, e);
      }
      //if we have the same group in 'to-remove' and in 'to-add' we want to keep this group and do nothing, so remove them from groups-to-remove
      transformedGroupsToRemove.removeAll(transformedGroupsToAdd);

      // Groups named in both sets were dropped from the removal set just above, so they end up
      // only added; e.g. remove {A, B} and add {B} unassigns A and assigns B. Removals run before
      // additions. The first failing call throws, which leaves assignments already made in place
      // and skips the attribute update below.
      for (String transformedGroup : transformedGroupsToRemove) {
        boolean membersRemoved = removeMembersFromGroup(
            Collections.singleton(UserOrGroupRef.createUserRef(userId)), transformedGroup, syncStatusFacade);
        modifiedGroups = modifiedGroups || membersRemoved;
      }
      for (String transformedGroup : transformedGroupsToAdd) {
        boolean membersAdded = addMemberIdsToGroup(Collections.singletonList(userId), transformedGroup, syncStatusFacade);
        modifiedGroups = modifiedGroups || membersAdded;
      }
    }

    AtlasUserResult updateResult = atlasUserAdapter.update(atlasUserToUpdate, attributeTransformerMap.keySet());
    // NOT_MODIFIED only when no membership changed and the attribute update reported no change.
    // Any group change makes the patch UPDATED, even if the user record itself stayed the same.
    AtlasUserResult.Operation op =
        (!modifiedGroups && !updateResult.isModified()) ? AtlasUserResult.Operation.NOT_MODIFIED : AtlasUserResult.Operation.UPDATED;
    // This combined result, not updateResult, goes into the sync status, so that its operation
    // reflects group changes as well. It carries no initial user.
    AtlasUserResultBuilder combinedResult = AtlasUserResult.builder(atlasUserToUpdate.getReference())
        .inputUser(atlasUserToUpdate)
        .initialUser(null)
        .errorType(updateResult.getErrorType())
        .operation(op);
    updateResult.getResultingUser().ifPresent(combinedResult::resultingUser);
    updateResult.getMessages().ifPresent(m -> m.forEach(combinedResult::addMessage));

    syncStatusFacade.add(combinedResult.build());

    Optional<AtlasUser> optionalResultingUser = updateResult.getResultingUser();
    if (UserSyncUtils.checkSuccess(updateResult) && optionalResultingUser.isPresent()) {
      AtlasUser resultingUser = optionalResultingUser.get();
      return new Tuple<>(buildScimUser(resultingUser, attributes, excludedAttributes), op);
    }
    if (logger.isDebugEnabled()) {
      syncStatusFacade.add("Patching user failed: " + JSONUtil.asJson(updateResult), SyncStatusFacade.LogLevel.ERROR, logger);
    }
    throw new ServerErrorException(String.join(" / ",
        updateResult.getMessages().orElse(Collections.singletonList("Updating user failed"))));
  }

  private boolean patchContainsGroupsAttribute(@Nonnull StructuredData data) {
    // Compares the configured source keys of ATTR_GROUPS mappings with the top-level keys of the
    // patch data. Mappings without a source key are ignored.
    return configuration.getAttributeTransformationConfigs().stream()
        .filter(c -> c.getTarget().getName().equals("ATTR_GROUPS"))
        .map(c -> c.getSource().getKey())
        .filter(Objects::nonNull)
        .anyMatch(data.asStringMap()::containsKey);
  }

  /**
   * Deletes the user with the given id
   */
  public void deleteUser(@Nonnull String userId, @Nonnull SyncStatusFacade syncStatusFacade)
      throws ResourceNotFoundException, ServerErrorException, NotModifiedException {
    AtlasUserReference ref = AtlasUserReference.create("ATTR_ID", userId, configuration.getDirectoryId());
    AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser(ref, attributeTransformerMap.keySet());
    Optional<AtlasUser> optionalAtlasUser = atlasUserResult.getResultingUser();
    // A failed read and a missing user are both answered as not found.
    if (!UserSyncUtils.checkSuccess(atlasUserResult) || !optionalAtlasUser.isPresent()) {
      syncStatusFacade.add("Could not delete user. The user with the id " + StringUtil.sanitize(userId) + " was not found", SyncStatusFacade.LogLevel.ERROR, logger);
      throw new UserNotFoundException(userId);
    }

    // Deleting a user never removes it directly. It runs the configured cleanup for this one user,
    // stamped with the current time.
    CleanupFunction cleanupFunction = new CleanupFunction(System.currentTimeMillis(), configuration.getCleanupBehaviour(),
        getCleanupDecider(), atlasUserAdapter, Collections.emptyList(), configuration.isRemoveAllGroupAssignmentsOnCleanup(),
        configuration.getGroupsOrRegexNotBeRemoved(), configuration.getSlowdownDelayInMs());
    Optional<AtlasUserResult> optionalCleanupResult = cleanupFunction.apply(optionalAtlasUser.get(), syncStatusFacade.getSyncStatus(), false);
    // An empty result means the cleanup behaviour chose not to touch the user; this is reported as
    // NotModifiedException, not as success.
    if (!optionalCleanupResult.isPresent()) {
      syncStatusFacade.add("Cleanup was not executed (according to the connector configuration)", SyncStatusFacade.LogLevel.INFO, logger);
      throw new NotModifiedException("Cleanup was not executed (according to the connector configuration)");
    }
    AtlasUserResult cleanupResult = optionalCleanupResult.get();
    if (!UserSyncUtils.checkSuccess(cleanupResult)) {
      syncStatusFacade.add("Cleaning up user failed: " + JSONUtil.asJson(cleanupResult), SyncStatusFacade.LogLevel.ERROR, logger);
      throw new ServerErrorException(String.join(" / ",
          cleanupResult.getMessages().orElse(Collections.singletonList("Cleaning up user failed"))));
    }
    syncStatusFacade.add("User was cleaned up (according to the connector configuration)", SyncStatusFacade.LogLevel.INFO, logger);
  }

  /**
   * Returns all groups from UD.
   *
   * @param startIndex the startIndex which is transmitted via REST
   * @param count      the maximum number of groups to return
   * @return a list response of SCIMCoreGroup objects ready to be serialized as json
   */
  @Nonnull
  public ListResponse getDirectoryGroups(int startIndex, int count, @Nullable Filter filter, @Nonnull Set<String> attributes,
      @Nonnull Set<String> excludedAttributes, @Nonnull SyncStatusFacade syncStatusFacade) throws ScimException {
    // Only a single EQUAL filter on displayName is supported. Its value is used directly as the
    // group name, without the group transformation; anything else is a 400.
    if (filter != null) {
      //filter by groupId
      if (filter.getFilterType() == FilterType.EQUAL && !filter.isCombiningFilter()
          && "displayName".equalsIgnoreCase(filter.getAttributePath().toString())) {
        String groupName = filter.getComparisonValue().textValue();
        if (logger.isDebugEnabled()) {
          logger.debug("Filter by groupId {}", StringUtil.sanitize(groupName));
        }
        try {
          ScimCoreGroup group =
              getDirectoryGroup(groupName, attributes, excludedAttributes, syncStatusFacade);
          return ListResponse.createSingleResourceListResponse(startIndex, group);
        } catch (ResourceNotFoundException e) {
          if (logger.isDebugEnabled()) {
            logger.debug("Group with name {} was not found", StringUtil.sanitize(groupName), e);
          }
          return ListResponse.createEmptyListResponse(startIndex);
        }
      }
      syncStatusFacade.add("Unsupported group filter: " + JSONUtil.asJson(filter), SyncStatusFacade.LogLevel.ERROR, logger);
      throw new BadRequestException("Unsupported group filter", "invalidFilter");
    }

    final GroupSearchResult groupSearchResult;
    try {
      // With hiding enabled, the search requires ATTRIBUTE_SCIM_EXTERNAL_ID, so totals and paging
      // count only visible groups.
      Set<String> requiredAttributes = configuration.isHideLocalDirectoryGroups()
          ? Collections.singleton(ATTRIBUTE_SCIM_EXTERNAL_ID) : Collections.emptySet();
      // startIndex and count are handed to the adapter unchanged; the response reports startIndex
      // one-based.
      groupSearchResult = atlasGroupAdapter.search(startIndex, count, configuration.getDirectoryId(), null, requiredAttributes, null);
    } catch (AtlasUserOperationFailedException e) {
      syncStatusFacade.add("Searching for groups failed. See system logs (support zip) for more details.", SyncStatusFacade.LogLevel.ERROR, logger);
      if (logger.isErrorEnabled()) {
        logger.error("Searching for groups failed", e);
      }
      throw new ServerErrorException(e.getMessage(), null, e);
    }

    ListResponse.ListResponseBuilder builder = ListResponse.builder()
        .totalResults(groupSearchResult.getTotalGroupCount()) //the total number of matching groups
        .itemsPerPage(count) //the requested maximum number of groups to return
        .startIndex(startIndex + 1); //the requested startIndex (which starts with 1)

    List<AtlasGroup> groups = groupSearchResult.getGroups();
    for (AtlasGroup group : groups) {
      // Each group on the page costs a membership query and a subgroup query.
      Collection<UserOrGroupRef> memberRefs = getGroupMembers(group.getReference().getGroupName(), syncStatusFacade);
      ScimCoreGroup scimCoreGroup = buildScimGroup(group, memberRefs, attributes, excludedAttributes);
      builder.resource(scimCoreGroup);
    }

    return builder.build();
  }

  /**
   * Gets the SCIM2.0 group object by its name
   *
   * @param groupName the (unique) group-name of the group to retrieve
   * @return a scim group object, ready to be serialized as json
   * @throws ResourceNotFoundException if the resource could not be found
   */
  @Nonnull
  public ScimCoreGroup getDirectoryGroup(@Nonnull String groupName, @Nonnull Set<String> attributes,
      @Nonnull Set<String> excludedAttributes, @Nonnull SyncStatusFacade syncStatusFacade) throws ScimException {
    final AtlasGroupResult readResult =
        atlasGroupAdapter.read(AtlasGroupReference.create(groupName, configuration.getDirectoryId()));
    Optional<AtlasGroup> optionalResultingGroup = readResult.getResultingGroup();
    if (readResult.isSuccess() && optionalResultingGroup.isPresent()) {
      AtlasGroup group = optionalResultingGroup.get();
      // Hidden local groups surface as GroupNotFoundException from here, before the not-found
      // status entry below is written.
      checkForLocalDirectoryGroup(group);
      Collection<UserOrGroupRef> memberRefs = getGroupMembers(group.getReference().getGroupName(), syncStatusFacade);
      return buildScimGroup(group, memberRefs, attributes, excludedAttributes);
    }
    syncStatusFacade.add("Requested group " + StringUtil.sanitize(groupName) + " was not found", SyncStatusFacade.LogLevel.ERROR, logger);
    throw new GroupNotFoundException(groupName);
  }

  /**
   * Checks if a group exists and is not a hidden local directory group. Otherwise it should not be handled via SCIM.
   */
  private void checkForLocalDirectoryGroup(@Nonnull String groupName) throws GroupNotFoundException {
    // Unlike the overload, this one always reads the group, so a missing or unreadable group
    // throws GroupNotFoundException even when hiding is disabled.
    AtlasGroup atlasGroup = atlasGroupAdapter
        .read(AtlasGroupReference.create(groupName, configuration.getDirectoryId())).getResultingGroup()
        .orElseThrow(() -> new GroupNotFoundException(groupName));
    checkForLocalDirectoryGroup(atlasGroup);
  }

  /**
   * With hiding enabled, a group without ATTRIBUTE_SCIM_EXTERNAL_ID is reported as not found,
   * which keeps it out of every SCIM operation. With hiding disabled, nothing is checked here.
   */
  private void checkForLocalDirectoryGroup(@Nonnull AtlasGroup group) throws GroupNotFoundException {
    if (!configuration.isHideLocalDirectoryGroups()) {
      return;
    }
    if (!group.get(ATTRIBUTE_SCIM_EXTERNAL_ID).isPresent()) {
      throw new GroupNotFoundException(group.getGroupName());
    }
  }

  /**
   * Creates the group in UD. If an equal group already exists, it is updated instead; a different
   * group with the same name is a conflict.
   */
  @Nonnull
  public Tuple<ScimCoreGroup, AtlasGroupResult.Operation> createOrUpdateDirectoryGroup(@Nonnull StructuredData data,
      @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes,
      @Nonnull SyncStatusFacade syncStatusFacade) throws ScimException {
    // The displayName goes through the group transformer first, so both the lookup and the new
    // group use the transformed name.
    StructuredData transformedData = transformGroup(data);
    final AtlasGroup atlasGroupToCreate = buildAtlasGroup(null, transformedData);
    final AtlasGroupResult findByGroupNameResult = atlasGroupAdapter.read(atlasGroupToCreate.getReference());
    Optional<AtlasGroup> optionalResultingGroup = findByGroupNameResult.getResultingGroup();
    if (findByGroupNameResult.isSuccess() && optionalResultingGroup.isPresent()) {
      AtlasGroup resultingGroup = optionalResultingGroup.get();
      // An existing group equal to the requested one turns the POST into an update; any difference
      // is a 409 conflict.
      if (Objects.equals(atlasGroupToCreate, resultingGroup)) {
        return updateAtlasGroup(atlasGroupToCreate, attributes, excludedAttributes, syncStatusFacade);
      }
      syncStatusFacade.add("Could not create group. Group with name "
          + StringUtil.sanitize(atlasGroupToCreate.getGroupName()) + " already exists", SyncStatusFacade.LogLevel.ERROR, logger);
      throw new ResourceConflictException("Group with name " + atlasGroupToCreate.getGroupName() + " already exists", "uniqueness", null);
    }
    return createAtlasGroup(atlasGroupToCreate, attributes, excludedAttributes, syncStatusFacade);
  }

  /**
   * Creates the group in UD and returns it.
   *
   * @return a scim group object, ready to be serialized as json
   * @throws ScimException Errors during creation of the group or assignment of its members
   */
  @Nonnull
  private Tuple<ScimCoreGroup, AtlasGroupResult.Operation> createAtlasGroup(@Nonnull AtlasGroup atlasGroupToCreate,
      @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes,
      @Nonnull SyncStatusFacade syncStatusFacade) throws ScimException {
    // Creating the group and assigning its members are separate steps; if assignment fails
    // afterwards, the created group remains.
    final AtlasGroupResult createResult = atlasGroupAdapter.create(atlasGroupToCreate);
    Optional<AtlasGroup> optionalResultingGroup = createResult.getResultingGroup();
    if (!createResult.isSuccess() || !optionalResultingGroup.isPresent()) {
      syncStatusFacade.add("Creating group failed: " + JSONUtil.asJson(createResult), SyncStatusFacade.LogLevel.ERROR, logger);
      throw new ServerErrorException(String.join(" / ",
          createResult.getMessages().orElse(Collections.singletonList("Creating group failed"))));
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Created group: {}", JSONUtil.asJson(createResult));
    }
    AtlasGroup createdGroup = optionalResultingGroup.get();
    String groupName = createdGroup.getGroupName();
    // A created group without a name cannot be addressed, so this is a 500 even though the group
    // now exists.
    if (groupName == null) {
      syncStatusFacade.add("Group contains no groupId after creation: " + JSONUtil.asJson(createResult), SyncStatusFacade.LogLevel.ERROR, logger);
      throw new ServerErrorException("Group contains no groupId after creation");
    }

    syncStatusFacade.add("Created group " + StringUtil.sanitize(groupName), SyncStatusFacade.LogLevel.DEBUG, logger);
    Set<String> membersToAssign = atlasGroupToCreate.getAttributeValues("ATTR_MEMBERS");

    if (!membersToAssign.isEmpty()) {
      setMemberIdsForGroup(membersToAssign, groupName, syncStatusFacade);
    }
    return new Tuple<>(getDirectoryGroup(createdGroup.getGroupName(), attributes, excludedAttributes, syncStatusFacade), AtlasGroupResult.Operation.ADDED);
  }

  @Nonnull
  private StructuredData transformGroup(@Nonnull StructuredData data) throws ServerErrorException {
    //incorporate the data into the structured data which stores the groups, because the groups value is used by the transformer
    Map<String, Map<String, String>> inputData =
        MapUtil.of("groups", MapUtil.of("values", data.findString(DISPLAYNAME_EXPRESSION)));
    TransformationResults transformationResults;
    try {
      transformationResults = applyTransformations(inputData, null, null, attributeTransformerMapForPatch);
    } catch (TransformationFailedException e) {
      throw new ServerErrorException("Could not create AtlasUser because of failing transformation: " + e.getMessage(), null, e);
    }
    // The first ATTR_GROUPS value wins and further values are ignored. Without a value, null is
    // written back as the displayName.
    String transformedGroupName = transformationResults.getTransformedAttributes().get("ATTR_GROUPS").stream().findFirst().orElse(null);
    // Writes into the caller's data and returns that same object.
    data.put("displayName", transformedGroupName);
    return data;
  }

  /**
   * Updates the group in UD and returns it. The group gets identified by its name.
   *
   * @return a scim group object, ready to be serialized as json
   */
  @Nonnull
  public Tuple<ScimCoreGroup, AtlasGroupResult.Operation> updateDirectoryGroup(@Nonnull String groupId, @Nonnull StructuredData data,
      @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes,
      @Nonnull SyncStatusFacade syncStatusFacade) throws ScimException {
    StructuredData transformedData = transformGroup(data);
    // The reference comes from the path id, while ATTR_GROUPNAME comes from the transformed
    // displayName. If the two differ, updateAtlasGroup rejects the request as a rename.
    final AtlasGroup atlasGroupToUpdate = buildAtlasGroup(groupId, transformedData);
    // not allowed to change the name, so use the existing one
    return updateAtlasGroup(atlasGroupToUpdate, attributes, excludedAttributes, syncStatusFacade);
  }

  /**
   * Updates the members of the group in UD and returns it. The group gets identified by its UD internal name.
   * Renaming the group is rejected.
   *
   * @return a scim group object, ready to be serialized as json
   */
  @Nonnull
  private Tuple<ScimCoreGroup, AtlasGroupResult.Operation> updateAtlasGroup(@Nonnull AtlasGroup atlasGroupToUpdate,
      @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes,
      @Nonnull SyncStatusFacade syncStatusFacade) throws ScimException {
    // Hidden local groups are rejected before the rename check, so they answer as not found rather
    // than as a rename.
    checkForLocalDirectoryGroup(atlasGroupToUpdate);
    String groupName = atlasGroupToUpdate.getGroupName();
    //check if the update tries to change the group name
    if (!StringUtil.isNullOrEmpty(groupName)
        && !Objects.equals(atlasGroupToUpdate.getReference().getGroupName(), groupName)) {
      syncStatusFacade.add("Renaming a group is not allowed: " + JSONUtil.asJson(atlasGroupToUpdate), SyncStatusFacade.LogLevel.ERROR, logger);
      throw BadRequestException.mutability("Renaming a group is not allowed");
    }
    //get the member-values
    setMemberIdsForGroup(atlasGroupToUpdate.getAttributeValues("ATTR_MEMBERS"), groupName, syncStatusFacade);

    // Read back after the member changes so the response shows the stored state.
    return new Tuple<>(getDirectoryGroup(groupName, attributes, excludedAttributes, syncStatusFacade), AtlasGroupResult.Operation.UPDATED);
  }

  /**
   * Deletes the group with the given name.
   * <p>
   * If, according to the connectorConfiguration, users should never be removed from this group, it is not deleted
   * and a NotModifiedException is thrown.
   */
  public void deleteDirectoryGroup(@Nonnull String groupName, @Nonnull SyncStatusFacade syncStatusFacade) throws ScimException {
    // Hidden local groups and unreadable groups fail with GroupNotFoundException before any
    // configuration check.
    checkForLocalDirectoryGroup(groupName);

    // The "Never Remove Users From These Groups" setting blocks deleting the group as well; the
    // caller gets NotModifiedException.
    if (shouldNeverRemoveUsersFromThisGroup(groupName)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Group {} should be deleted but according to "
            + "\"Never Remove Users From These Groups\" this group should never be removed from users", StringUtil.sanitize(groupName));
      }

      throw new NotModifiedException("Deleting this group is not allowed due to the configuration");
    }

    final AtlasGroupReference ref = AtlasGroupReference.create(groupName, configuration.getDirectoryId());
    final AtlasGroupResult deleteResult = atlasGroupAdapter.delete(ref);
    if (!deleteResult.isSuccess()) {
      syncStatusFacade.add("Deleting group " + StringUtil.sanitize(groupName) + " failed: " + JSONUtil.asJson(deleteResult), SyncStatusFacade.LogLevel.ERROR, logger);
      throw new ServerErrorException(String.join(" / ",
          deleteResult.getMessages().orElse(Collections.singletonList("Deleting group failed"))));
    }
    syncStatusFacade.add("Deleted group " + StringUtil.sanitize(groupName), SyncStatusFacade.LogLevel.INFO, logger);

  }

  /**
   * Retrieve the group members for a group. The members include users and subgroups.
   *
   * @return A collection holding only the user-ids and group names of the members.
   */
  @Nonnull
  public Collection<UserOrGroupRef> getGroupMembers(@Nonnull String groupName, @Nonnull SyncStatusFacade syncStatusFacade) throws ScimException {
    List<UserOrGroupRef> members = new ArrayList<>();

    try {
      UserSearchResult directMemberships = atlasGroupAdapter.getDirectMemberships(
          AtlasGroupReference.create(groupName, configuration.getDirectoryId()));
      Iterator<Map<String, String>> userWithAttributesIterator = directMemberships.coreAttributesIterator();
      while (userWithAttributesIterator.hasNext()) {
        Map<String, String> coreAttributes = userWithAttributesIterator.next();
        String id = coreAttributes.get("ATTR_ID");

        // Members without ATTR_ID cannot be referenced via SCIM and are left out.
        if (StringUtil.isNullOrEmpty(id)) {
          if (logger.isDebugEnabled()) {
            logger.debug("User has no externalId: {}", JSONUtil.asJson(coreAttributes));
          }
          //we have no id -> we cannot return this user via scim-rest-api, skip
          continue;
        }
        members.add(UserOrGroupRef.createUserRef(id));
      }

      GroupSearchResult groupSearchResult = atlasGroupAdapter.getSubGroupsOf(AtlasGroupReference.create(groupName, configuration.getDirectoryId()));
      // A failed subgroup query fails the whole call with 500, and the user members collected so
      // far are discarded.
      if (!groupSearchResult.isSuccess()) {
        syncStatusFacade.add("Loading subgroups of group " + StringUtil.sanitize(groupName) + " failed: " + JSONUtil.asJson(groupSearchResult), SyncStatusFacade.LogLevel.ERROR, logger);
        throw new ServerErrorException(groupSearchResult.getException().getMessage(), null, groupSearchResult.getException());
      }
      List<AtlasGroup> groupMemberships = groupSearchResult.getGroups();

      for (AtlasGroup subgroup : groupMemberships) {
        try {
          // Hidden local subgroups are left out of the member list.
          checkForLocalDirectoryGroup(subgroup);
          members.add(UserOrGroupRef.createGroupRef(subgroup.getReference().getGroupName()));
        } catch (GroupNotFoundException e) {
          logger.debug("Local group {} was not added to the group members because hide local groups is enabled in configuration",
              subgroup.getGroupName());
        }
      }

    } catch (AtlasUserOperationFailedException | DirectoryNotFoundException | InvalidSearchFilterException e) {
      syncStatusFacade
          .add("Loading group members of group " + StringUtil.sanitize(groupName) + " failed: " + e.getMessage() + ". "
              + "See system log (support zip) for more details", SyncStatusFacade.LogLevel.ERROR, logger);
      if (logger.isErrorEnabled()) {
        logger.error("Loading group members of group " + StringUtil.sanitize(groupName) + " failed", e);
      }
      throw new ServerErrorException(e.getMessage(), null, e);

    }

    return members;
  }

  /**
   * Set members of group to be the same as the given list of memberIds by adding and/or removing the
   * differences of the currentMembers and the desired Members.
   *
   * @param memberIds list of memberIds to be members of the group
   * @param groupName the group to which these members shall be added
   * @return True, if the membership has been modified
   */
  public boolean setMemberIdsForGroup(@Nullable Collection<String> memberIds, @Nonnull String groupName,
      @Nonnull SyncStatusFacade syncStatusFacade) throws ScimException {
    // null leaves membership untouched, while an empty collection asks to remove every current
    // member, subject to the configured removal rules.
    if (memberIds == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("List of memberIds is empty, no members to assign");
      }
      return false;
    }
    if (logger.isTraceEnabled()) {
      logger.trace("Submitted memberIds: {}", JSONUtil.asJson(memberIds));
    }
    // The target group must exist and be visible before its current members are read.
    checkForLocalDirectoryGroup(groupName);

    //get current group members
    Collection<UserOrGroupRef> memberRefs = getGroupMembers(groupName, syncStatusFacade);

    if (logger.isTraceEnabled()) {
      logger.trace("Current memberIds: {}", JSONUtil.asJson(memberRefs));
    }

    //find changes
    Set<String> memberIdsToAdd = new HashSet<>(memberIds);
    // Ids are compared as plain strings, whatever the member type. Example: with current members
    // u1 and u2 and desired members u2 and u3, u1 is removed, u3 is added and u2 is left alone.
    Set<UserOrGroupRef> memberRefsToRemove = new HashSet<>();

    //find users and groups to remove
    for (UserOrGroupRef memberRef : memberRefs) {
      String memberId = memberRef.getId();
      if (!memberIds.contains(memberId)) {
        memberRefsToRemove.add(memberRef);
      } else {
        memberIdsToAdd.remove(memberId);
      }
    }
    // Removals run first. If they throw, for example NotModifiedException for a group members must
    // never be removed from, no member is added.
    boolean memberRemoved = removeMembersFromGroup(memberRefsToRemove, groupName, syncStatusFacade);
    boolean memberAdded = addMemberIdsToGroup(memberIdsToAdd, groupName, syncStatusFacade);
    return memberAdded || memberRemoved;
  }

  /**
   * Adds the given members to the group "groupName".
   * Each id is looked up as a user id first and otherwise as a group name.
   *
   * @param membersValues Collection of ids representing the users or groups to be added.
   * @return <code>true</code> if the membership has been modified.
   * @throws ServerErrorException if a member could not be added to the group.
   * @throws ResourceNotFoundException if a member could not be found.
   * @throws NotModifiedException if group-assignment is not allowed due to the configuration
   */
  public boolean addMemberIdsToGroup(@Nonnull Collection<String> membersValues, @Nonnull String groupName, @Nonnull SyncStatusFacade syncStatusFacade)
      throws ServerErrorException, ResourceNotFoundException, NotModifiedException {

    Set<UserOrGroupRef> membersToAdd = new HashSet<>();
    //find memberIds of userId-strings
    for (String memberId : membersValues) {
      UserOrGroupRef ref = null;
      // Each id is tried as a user ATTR_ID first and only then as a group name, so an id that
      // matches both is treated as a user. One unknown id aborts the whole call before any
      // assignment is made.
      AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_ID", memberId, configuration.getDirectoryId()));
      if (UserSyncUtils.checkSuccess(atlasUserResult)
          && atlasUserResult.getResultingUser().isPresent()) {
        ref = UserOrGroupRef.createUserRef(memberId);
      }
      if (ref == null) {
        AtlasGroupResult atlasGroupResult = atlasGroupAdapter.read(AtlasGroupReference.create(memberId, configuration.getDirectoryId()));
        if (atlasGroupResult.isSuccess()
            && atlasGroupResult.getResultingGroup().isPresent()) {
          ref = UserOrGroupRef.createGroupRef(memberId);
        }
      }
      if (ref == null) {
        throw new ResourceNotFoundException("Resource with id " + memberId + " could not be found.");
      }
      membersToAdd.add(ref);
    }
    return addMembersToGroup(membersToAdd, groupName, syncStatusFacade);
  }

  /**
   * Adds the given users and groups to the group "groupName".
   *
   * @param memberRefs Collection of memberRefs to be added to group
   * @return <code>true</code> if the membership has been modified.
   * @throws ServerErrorException if a member could not be added to the group.
   * @throws NotModifiedException if group-assignment is not allowed due to the configuration
   */
  private boolean addMembersToGroup(@Nonnull Collection<UserOrGroupRef> memberRefs, @Nonnull String groupName, @Nonnull SyncStatusFacade syncStatusFacade)
      throws ServerErrorException, NotModifiedException, GroupNotFoundException {
    if (logger.isDebugEnabled()) {
      logger.debug("Assign members {} to group {}", JSONUtil.asJson(memberRefs), StringUtil.sanitize(groupName));
    }

    // The configuration checks run before the hidden-group check and before any assignment, and
    // they throw even when memberRefs is empty. The allow list is checked first, then the deny
    // list, so a group on both lists is rejected.
    if (!shouldOnlyAssignThisGroup(groupName)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Group {} should be added to members {} but according to "
                + "\"Only Assign These SCIM 2.0 Groups\" "
                + "this group is not allowed to be assigned",
            StringUtil.sanitize(groupName),
            JSONUtil.asJson(memberRefs));
      }
      throw new NotModifiedException("Adding members to this group is not allowed due to the configuration");
    }

    if (shouldNeverAssignThisGroup(groupName)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Group {} should be added to members {} but according to "
            + "\"Never Assign These SCIM 2.0 Groups\" this group is not allowed to be assigned", StringUtil.sanitize(groupName), JSONUtil.asJson(memberRefs));
      }
      throw new NotModifiedException("Adding members to this group is not allowed due to the configuration");
    }
    // Runs after the configuration checks, so a group that is both disallowed and hidden answers
    // with NotModifiedException.
    checkForLocalDirectoryGroup(groupName);

    boolean modified = false;

    for (UserOrGroupRef memberRef : memberRefs) {
      AtlasGroupResult assignResult;
      if (memberRef.getType() == UserOrGroupRef.Type.GROUP) {
        //we are adding a group -> check if the group is local
        checkForLocalDirectoryGroup(memberRef.getId());
        // Nested groups get the same hidden-group check as the target group, so a hidden local
        // subgroup aborts the call with GroupNotFoundException.
        assignResult = atlasGroupAdapter.addGroupToGroup(
            AtlasGroupReference.create(memberRef.getId(), configuration.getDirectoryId()),
            AtlasGroupReference.create(groupName, configuration.getDirectoryId()));
      } else {
        assignResult = atlasGroupAdapter.addUserToGroup(
            AtlasUserReference.create("ATTR_ID", memberRef.getId(), configuration.getDirectoryId()),
            AtlasGroupReference.create(groupName, configuration.getDirectoryId()));
      }
      // The first failed assignment throws, and members assigned earlier in this loop stay
      // assigned. The failure goes into the sync status at DEBUG level only; the details travel in
      // the exception message.
      if (assignResult.isSuccess()) {
        syncStatusFacade.add("Added member " + JSONUtil.asJson(memberRef) + " to group " + StringUtil.sanitize(groupName), SyncStatusFacade.LogLevel.DEBUG, logger);
        // Only changes the adapter reports as modifications make the result true.
        modified = modified || assignResult.isModified();
      } else {
        syncStatusFacade.add("Adding member " + JSONUtil.asJson(memberRef) + " to group " + StringUtil.sanitize(groupName) + " failed: " + JSONUtil.asJson(assignResult),
            SyncStatusFacade.LogLevel.DEBUG, logger);
        throw new ServerErrorException(String.join(" / ",
            assignResult.getMessages().orElse(Collections.singletonList("Assigning users failed"))));
      }
    }
    return modified;
  }

  /**
   * Removes the given members from the group "groupName".
   * Each id is looked up as a user id first and otherwise as a group name.
   *
   * @param membersValues Collection of ids representing the users or groups to be removed.
   * @throws ServerErrorException if a member could not be removed from the group.
   * @throws NotModifiedException if group-assignment is not allowed due to the configuration
   * @throws ResourceNotFoundException if the group or a member could not be found
   */
  public boolean removeMemberIdsFromGroup(@Nonnull Collection<String> membersValues, @Nonnull String groupName,
      @Nonnull SyncStatusFacade syncStatusFacade) throws ServerErrorException, ResourceNotFoundException, NotModifiedException {

    Set<UserOrGroupRef> membersToRemove = new HashSet<>();
    //find memberIds of userId-strings
    for (String memberId : membersValues) {
      // Same lookup order as when adding: user ATTR_ID first, then group name. One unknown id
      // aborts the call before anything is removed.
      UserOrGroupRef ref = null;
      AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_ID", memberId, configuration.getDirectoryId()));
      if (UserSyncUtils.checkSuccess(atlasUserResult)
          && atlasUserResult.getResultingUser().isPresent()) {
        ref = UserOrGroupRef.createUserRef(memberId);
      }
      if (ref == null) {
        AtlasGroupResult atlasGroupResult = atlasGroupAdapter.read(AtlasGroupReference.create(memberId, configuration.getDirectoryId()));
        if (atlasGroupResult.isSuccess()
            && atlasGroupResult.getResultingGroup().isPresent()) {
          ref = UserOrGroupRef.createGroupRef(memberId);
        }
      }
      if (ref == null) {
        throw new ResourceNotFoundException("Resource with id " + memberId + " could not be found.");
      }
      membersToRemove.add(ref);
    }
    return removeMembersFromGroup(membersToRemove, groupName, syncStatusFacade);
  }

  /**
   * Removes the given users and groups from the group "groupName".
   *
   * @param memberRefs Collection of memberRefs representing the members to be removed.
   * @throws ServerErrorException if a member could not be removed from the group.
   * @throws NotModifiedException if group-assignment is not allowed due to the configuration
   */
  private boolean removeMembersFromGroup(@Nonnull Collection<UserOrGroupRef> memberRefs, @Nonnull String groupName,
      @Nonnull SyncStatusFacade syncStatusFacade) throws ServerErrorException, NotModifiedException, GroupNotFoundException {

    if (logger.isDebugEnabled()) {
      logger.debug("Unassign members {} from group {}", JSONUtil.asJson(memberRefs), StringUtil.sanitize(groupName));
    }

    // Checked before the hidden-group rule, and it throws even when memberRefs is empty. The same
    // setting also blocks deleting the group and the removals made while patching users.
    if (shouldNeverRemoveUsersFromThisGroup(groupName)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Group {} should be removed from members {} but according to "
            + "\"Never Remove Users From These Groups\" this group should never be removed", StringUtil.sanitize(groupName), JSONUtil.asJson(memberRefs));
      }
      throw new NotModifiedException("Removing members from this group is not allowed due to the configuration");
    }
    checkForLocalDirectoryGroup(groupName);
    boolean modified = false;

    for (UserOrGroupRef memberRef : memberRefs) {
      AtlasGroupResult unassignResult;
      if (memberRef.getType() == UserOrGroupRef.Type.GROUP) {
        //we are removing a group -> check if the group is local
        checkForLocalDirectoryGroup(memberRef.getId());
        // Same hidden-group check for subgroups as when adding.
        unassignResult = atlasGroupAdapter.removeGroupFromGroup(
            AtlasGroupReference.create(memberRef.getId(), configuration.getDirectoryId()),
            AtlasGroupReference.create(groupName, configuration.getDirectoryId()));
      } else {
        unassignResult = atlasGroupAdapter.removeUserFromGroup(
            AtlasUserReference.create("ATTR_ID", memberRef.getId(), configuration.getDirectoryId()),
            AtlasGroupReference.create(groupName, configuration.getDirectoryId()));
      }

      // As with assignment, the first failure throws and earlier removals stay done.
      if (unassignResult.isSuccess()) {
        syncStatusFacade.add("Removed member " + memberRef.getId() + " from group " + StringUtil.sanitize(groupName), SyncStatusFacade.LogLevel.DEBUG, logger);
        modified = modified || unassignResult.isModified();
      } else {
        syncStatusFacade.add("Removing member " + memberRef.getId() + " from group " + StringUtil.sanitize(groupName) + " failed: " + JSONUtil.asJson(unassignResult), SyncStatusFacade.LogLevel.DEBUG, logger);
        throw new ServerErrorException(String.join(" / ",
            unassignResult.getMessages().orElse(Collections.singletonList("Unassigning users failed"))));
      }
    }
    return modified;

  }

  /**
   * Checks if members may be assigned to this group ("Only Assign These SCIM 2.0 Groups"; an empty list allows all groups)
   */
  private boolean shouldOnlyAssignThisGroup(@Nonnull String groupName) {
    final List<String> groupsToAssignFilter = configuration.getGroupsToAssignFilter();
    // Entries are regular expressions matched against the whole name via String.matches; e.g.
    // "dev-.*" accepts "dev-team" but not "x-dev-team". An empty list allows every group. An entry
    // that is not a valid pattern makes the call throw.
    return groupsToAssignFilter.isEmpty() || groupsToAssignFilter.stream().anyMatch(groupName::matches);
  }

  /**
   * Checks if we should never assign members to this group ("Never Assign These SCIM 2.0 Groups")
   */
  private boolean shouldNeverAssignThisGroup(String groupName) {
    final List<String> groupsToAssignNever = configuration.getGroupsToAssignNever();
    // Full-name regular expressions as above; an empty list blocks nothing.
    return !groupsToAssignNever.isEmpty() && groupsToAssignNever.stream().anyMatch(groupName::matches);
  }

  /**
   * Checks if members must never be removed from this group ("Never Remove Users From These Groups")
   */
  private boolean shouldNeverRemoveUsersFromThisGroup(@Nonnull String groupName) {
    final List<String> groupsToKeep = configuration.getGroupsToKeep();
    // Full-name regular expressions as above; an empty list protects no group.
    return !groupsToKeep.isEmpty() && groupsToKeep.stream().anyMatch(groupName::matches);
  }
}
