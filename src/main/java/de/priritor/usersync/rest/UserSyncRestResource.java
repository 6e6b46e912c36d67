/*
 * Serves the /usersync REST API as JSON: managing sync connectors, starting full or single-user
 * syncs, reading and deleting sync status records and their per-user results, testing regex
 * transformations and previewing required groups. Most handlers first call
 * privilegeChecker.checkSysAdmin, which throws InsufficientUserPrivilegeException before any
 * service call is made; syncSingle instead takes the required role from the connector's
 * configuration, and testTransformations and rootTo404 check nothing. Connector responses are
 * assembled into a ConnectorEntity from the connector, its validation result, host attributes, the
 * last sync status, a directory selection and the connector's notifications. The injected services
 * sit in final fields, and the class keeps no other mutable state between requests.
 */
package de.priritor.usersync.rest;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.CollectionUtil;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.util.boundedregex.RegexAndReplacementResult;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.api.RestfulTableResultEntity;
import de.priritor.reconfigure.cronexpressionrest.CronExpressionValidator;
import de.priritor.reconfigure.privilege.PrivilegeCheckerImpl;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.usersync.api.CollectionAndTotal;
import de.priritor.usersync.api.ConnectorAndValidationResult;
import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.Notification;
import de.priritor.usersync.api.NotificationService;
import de.priritor.usersync.api.RequiredGroupChecker;
import de.priritor.usersync.api.SupportInformationGenerator;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.SyncUserResultRepository;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.SyncAlreadyRunningException;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.auditlog.UserSyncAuditLogService;
import de.priritor.usersync.builtin.scim.rest.PATCH;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.impl.HostApplicationAttributeProvider;
import de.priritor.usersync.impl.requiredgroups.RequiredGroupCheckerHolder;
import de.priritor.usersync.rest.entities.ConnectorConfigurationEntity;
import de.priritor.usersync.rest.entities.ConnectorEntity;
import de.priritor.usersync.rest.entities.CountEntity;
import de.priritor.usersync.rest.entities.CreateConnectorEntity;
import de.priritor.usersync.rest.entities.DirectorySelection;
import de.priritor.usersync.rest.entities.PreviewRequiredGroupsEntity;
import de.priritor.usersync.rest.entities.ReducedSyncStatus;
import de.priritor.usersync.rest.entities.SyncSingleUserEntity;
import de.priritor.usersync.rest.entities.SyncStatusEntity;
import de.priritor.usersync.rest.entities.TransformationsAndTestValue;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.util.UserSyncUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rest resource for a {@link ConnectorService}
 */
@Named("userSyncRestResource")
@Path("/usersync")
public class UserSyncRestResource
{
	private static final Logger logger = LoggerFactory.getLogger(UserSyncRestResource.class);

	/**
	 * Shared header value attached to most responses so browsers and proxies neither cache nor
	 * reuse connector and status data between requests.
	 */
	private static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");

	private final ConnectorFactoryRegistry connectorFactoryRegistry;
	private final UserSyncService userSyncService;
	private final ConnectorService connectorService;
	private final NotificationService notificationService;
	private final SyncStatusRepository syncStatusRepository;
	private final SyncUserResultRepository syncUserResultRepository;
	private final PrivilegeChecker privilegeChecker;
	private final HostApplicationAttributeProvider hostApplicationAttributeProvider;
	private final SupportInformationGenerator supportInformationGenerator;
	private final CronExpressionValidator cronExpressionValidator;
	private final UserSyncAuditLogService userSyncAuditLogService;

	/**
	 * Constructor injection; each dependency is stored as given and none is checked for null here.
	 */
	@Inject
	public UserSyncRestResource(final ConnectorFactoryRegistry connectorFactoryRegistry,
								final UserSyncService userSyncService,
								final ConnectorService connectorService,
								final NotificationService notificationService,
								final SyncStatusRepository syncStatusRepository,
								final SyncUserResultRepository syncUserResultRepository,
								final PrivilegeChecker privilegeChecker,
								final HostApplicationAttributeProvider hostApplicationAttributeProvider,
								final SupportInformationGenerator supportInformationGenerator,
								final CronExpressionValidator cronExpressionValidator,
								final UserSyncAuditLogService userSyncAuditLogService)
	{
		this.connectorFactoryRegistry = connectorFactoryRegistry;
		this.userSyncService = userSyncService;
		this.connectorService = connectorService;
		this.notificationService = notificationService;
		this.syncStatusRepository = syncStatusRepository;
		this.syncUserResultRepository = syncUserResultRepository;
		this.privilegeChecker = privilegeChecker;
		this.hostApplicationAttributeProvider = hostApplicationAttributeProvider;
		this.supportInformationGenerator = supportInformationGenerator;
		this.cronExpressionValidator = cronExpressionValidator;
		this.userSyncAuditLogService = userSyncAuditLogService;
	}

	/**
	 * A GET on the bare /usersync path answers 404 without a body, so no privilege check is
	 * needed.
	 */
	@GET
	public Response rootTo404()
	{
		return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
	}

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@ReadOnlyAccessAllowed
	@Path("/factories")
	public Response listFactories(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException
	{
		privilegeChecker.checkSysAdmin(request);
		// Serializes whatever the registry reports as registered factories; the list is not
		// filtered or sorted here.
		return Response.ok().entity(JSONUtil.asJson(connectorFactoryRegistry.getRegisteredConnectorFactoryEntities())).cacheControl(ccNoCache).build();
	}

	/**
	 * Retrieves all Connectors.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@ReadOnlyAccessAllowed
	@Path("/connector")
	public Response listConnectors(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException
	{
		privilegeChecker.checkSysAdmin(request);
		// For each connector, host attributes, all directories, the last sync status and its
		// notifications are fetched again, so the cost grows with the number of connectors;
		// notifications are looked up under CONNECTOR_CONTEXT_PREFIX followed by the connector's
		// unique id.
		return Response.ok().entity(JSONUtil.asJson(connectorService.getConnectors().stream()
			.map(connectorAndValidationResult -> new ConnectorEntity(connectorAndValidationResult.getConnector(),
				                 connectorAndValidationResult.getValidationResult(),
				                 hostApplicationAttributeProvider.getHostApplicationAttributes(),
				                 syncStatusRepository.getLast(connectorAndValidationResult.getUniqueId()),
				                 new DirectorySelection(connectorService.getAllDirectories(), connectorAndValidationResult.getConnector().isIncludeAllDirectories()),
				                 notificationService.getAll(Notification.CONNECTOR_CONTEXT_PREFIX + connectorAndValidationResult.getUniqueId()),
				                 cronExpressionValidator))
			.collect(Collectors.toList()))).cacheControl(ccNoCache).build();
	}

	/**
	 * Retrieves one page of Connectors.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/connector/list")
	public Response listConnectorsForFrontend(
		@QueryParam("page") @DefaultValue("0") int page,
		@QueryParam("limit") @DefaultValue("10") int limit,
		@Context HttpServletRequest request) throws InsufficientUserPrivilegeException
	{
		privilegeChecker.checkSysAdmin(request);
		// Builds the same entities as listConnectors for every connector before paging, so the
		// last status and notifications are loaded even for connectors that fall outside the
		// requested page.
		final List<ConnectorEntity> connectorEntityList = connectorService.getConnectors().stream()
			.map(connectorAndValidationResult -> new ConnectorEntity(connectorAndValidationResult.getConnector(),
				                 connectorAndValidationResult.getValidationResult(),
				                 hostApplicationAttributeProvider.getHostApplicationAttributes(),
				                 syncStatusRepository.getLast(connectorAndValidationResult.getUniqueId()),
				                 new DirectorySelection(connectorService.getAllDirectories(),connectorAndValidationResult.getConnector().isIncludeAllDirectories()),
				                 notificationService.getAll(Notification.CONNECTOR_CONTEXT_PREFIX + connectorAndValidationResult.getUniqueId()),
				                 cronExpressionValidator))
			.collect(Collectors.toList());
		// RestUtil.cutToPage picks the slice for page and limit and builds the response, so paging
		// rules and the cache header for this endpoint are decided there.
		return RestUtil.cutToPage(connectorEntityList, page, limit);
	}


	/**
	 * Retrieves a Connector by ID.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@ReadOnlyAccessAllowed
	@Path("/connector/{id}")
	public Response getConnector(@PathParam("id") final String id, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, ConnectorFactoryNotAvailableException, ConnectorNotFoundException, ConfigurationFailedException
	{
		privilegeChecker.checkSysAdmin(request);
		// An unknown id surfaces as ConnectorNotFoundException, which this method declares rather
		// than catches, so its HTTP status comes from the framework's exception mapping.
		final ConnectorAndValidationResult<?, ?> connectorAndValidationResult = this.connectorService.getConnectorByUniqueId(id);
		final Map<String, String> hostApplicationAttributes = hostApplicationAttributeProvider.getHostApplicationAttributes();
		final DirectorySelection directorySelection = new DirectorySelection(connectorService.getAllDirectories(), connectorAndValidationResult.getConnector().isIncludeAllDirectories());
		
		final ConnectorEntity entity = new ConnectorEntity(connectorAndValidationResult.getConnector(), connectorAndValidationResult.getValidationResult(), hostApplicationAttributes,
			syncStatusRepository.getLast(id), directorySelection, notificationService.getAll(Notification.CONNECTOR_CONTEXT_PREFIX + connectorAndValidationResult.getUniqueId()),
			cronExpressionValidator);
		return Response.ok().entity(JSONUtil.asJson(entity)).cacheControl(ccNoCache).build();
	}

	/**
	 * Retrieves all SyncStatus for one connector.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@ReadOnlyAccessAllowed
	@Path("/connector/{connectorId}/syncstatus")
	public Response listSyncStatusForConnector(
		@PathParam("connectorId") final String connectorId,
		@QueryParam("page") @DefaultValue("0") int page,
		@QueryParam("limit") @DefaultValue("10") int limit,
		@Context HttpServletRequest request) throws InsufficientUserPrivilegeException
	{
		privilegeChecker.checkSysAdmin(request);
		// The total is counted separately from the page so the table can show how many records
		// exist beyond the page it receives.
		final int total = syncStatusRepository.countForConnector(connectorId);

		// Offset is page times limit: page 2 with limit 10 skips 20 records and returns records 21
		// to 30, each reduced to a ReducedSyncStatus.
		final List<ReducedSyncStatus> statusList = syncStatusRepository.getAllForConnector(connectorId, page * limit, limit).stream()
			.map(ReducedSyncStatus::new)
			.collect(Collectors.toList());

		return new RestfulTableResultEntity<>(statusList, total).toResponse();
	}

	/**
	 * Creates a new connector based on the connector class name in the body.
	 *
	 * @param jsonString which contains the class name of the connector to create
	 */
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@POST
	@ReadOnlyAccessAllowed
	@Path("/connector")
	public Response createConnector(final String jsonString, @Context HttpServletRequest request) throws
		InsufficientUserPrivilegeException, ConnectorFactoryNotAvailableException, ConfigurationFailedException
	{
		privilegeChecker.checkSysAdmin(request);
		// The body only has to carry the connector class name; a null or empty name is rejected
		// with 400 before any connector is created.
		final CreateConnectorEntity createConnectorEntity = JSONUtil.fromJson(jsonString, CreateConnectorEntity.class);

		if (createConnectorEntity.getConnectorClassName() == null || createConnectorEntity.getConnectorClassName().isEmpty())
		{
			return Response.status(Response.Status.BAD_REQUEST).cacheControl(ccNoCache).build();
		}

		// The new connector is validated right away and the result is returned with it; null is
		// passed as the last sync status because the connector has only just been created.
		Connector<?> connector = connectorService.create(createConnectorEntity.getConnectorClassName());
		final ConnectorEntity entity = new ConnectorEntity(connector, connectorService.validate(connector),
			hostApplicationAttributeProvider.getHostApplicationAttributes(), null,
			new DirectorySelection(connectorService.getAllDirectories(), connector.isIncludeAllDirectories()),
			notificationService.getAll(Notification.CONNECTOR_CONTEXT_PREFIX + connector.getUniqueId()), cronExpressionValidator);
		// Answers 201 Created with the full entity, including the unique id the service assigned.
		return Response.status(Response.Status.CREATED).entity(JSONUtil.asJson(entity)).cacheControl(ccNoCache).build();
	}

	/**
	 * Sets the configuration of a connector replacing the whole configuration.
	 *
	 */
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@PUT
	@ReadOnlyAccessAllowed
	@Path("/connector/{id}")
	public Response configureConnector(@PathParam("id") String id, String json, @Context HttpServletRequest request)
		throws InsufficientUserPrivilegeException, ConnectorFactoryNotAvailableException, ConnectorNotFoundException, ConfigurationFailedException
	{
		privilegeChecker.checkSysAdmin(request);
		// The configuration arrives as a JSON string nested in the configurationJson field of the
		// body and is handed to the service unchanged.
		final ConnectorConfigurationEntity configEntity = JSONUtil.fromJson(json, ConnectorConfigurationEntity.class);
		final String jsonString = configEntity.configurationJson;
		if (jsonString == null || jsonString.isEmpty())
		{
			return Response.status(Response.Status.BAD_REQUEST).entity("{ \"message\" : \"configuration must not be null or empty\" }").cacheControl(ccNoCache).build();
		}

		// The service replaces the whole configuration; the validation result is returned inside
		// the entity with status 200 even when it reports errors, unlike the PATCH handler.
		final ConnectorAndValidationResult<?,?> connectorAndValidationResult = this.connectorService.configure(id, jsonString);
		return Response.ok().entity(JSONUtil.asJson(new ConnectorEntity(connectorAndValidationResult.getConnector(), connectorAndValidationResult.getValidationResult(),
			hostApplicationAttributeProvider.getHostApplicationAttributes(), this.syncStatusRepository.getLast(id),
			new DirectorySelection(connectorService.getAllDirectories(),connectorAndValidationResult.getConnector().isIncludeAllDirectories()),
			notificationService.getAll(Notification.CONNECTOR_CONTEXT_PREFIX + connectorAndValidationResult.getUniqueId()),
			cronExpressionValidator)
		)).cacheControl(ccNoCache).build();
	}

	/**
	 * Modifies the configuration of a connector using a JSON Patch if the content type is application/json-patch+json,
	 * otherwise using a JSON Merge Patch.
	 */
	@Consumes({MediaType.APPLICATION_JSON, "application/merge-patch+json", "application/json-patch+json"})
	@Produces(MediaType.APPLICATION_JSON)
	@PATCH
	@ReadOnlyAccessAllowed
	@Path("/connector/{id}")
	public Response patchConnectorConfiguration(@PathParam("id") final String id, String patchForConfigurationJson, @Context HttpServletRequest request)
		throws InsufficientUserPrivilegeException, ConnectorFactoryNotAvailableException, ConnectorNotFoundException, ConfigurationFailedException
	{
		privilegeChecker.checkSysAdmin(request);
		// An empty patch body is rejected before the connector is even looked up.
		if (patchForConfigurationJson == null || patchForConfigurationJson.isEmpty())
		{
			return Response.status(Response.Status.BAD_REQUEST).entity("{ \"message\" : \"configuration patch must not be null or empty\" }").cacheControl(ccNoCache).build();
		}
		JsonNode existingConfigurationJson;
		try
		{
			// The current configuration is turned into a JsonNode as the base document, since both
			// patch formats need an existing document to apply to.
			final ConnectorAndValidationResult<?,?> existingConnectorAndValidationResult = this.connectorService.getConnectorByUniqueId(id);
			existingConfigurationJson = JSONUtil.asJsonNode(existingConnectorAndValidationResult.getConnector().getConfiguration());
		}
		catch (ConnectorNotFoundException e)
		{
			// Not found, config patching only works on existing configs.
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		final JsonNode patchedJson;
		// Chooses between JSON Patch and JSON Merge Patch by a substring test on Content-Type, so
		// parameters still match: "application/json-patch+json; charset=UTF-8" uses JSON Patch,
		// while "application/json", "application/merge-patch+json" or a missing header use merge
		// patch.
		final String contentType = request.getContentType();
		try
		{
			if (contentType != null && contentType.contains("application/json-patch+json"))
			{
				patchedJson = JSONUtil.applyPatch(existingConfigurationJson, JSONUtil.asJsonNode(patchForConfigurationJson));
			}
			else
			{
				patchedJson = JSONUtil.applyMergePatch(existingConfigurationJson, JSONUtil.asJsonNode(patchForConfigurationJson));
			}
		}
		catch (JSONUtil.JsonPatchFailedException e)
		{
			// A patch that cannot be applied yields 400 with the exception message embedded in the
			// JSON message text.
			return Response.status(Response.Status.BAD_REQUEST).entity("{ \"message\" : \"Patch failed:" + e.getMessage() + "\"}").build();
		}
		// The patched document goes back through configure as a complete configuration, the same
		// path as a PUT.
		final ConnectorAndValidationResult<?,?> connectorAndValidationResult = this.connectorService.configure(id, patchedJson.toString());
		final ValidationResult validationResult = connectorAndValidationResult.getValidationResult();
		// An invalid result is answered with 400 and only the validation result as body, instead
		// of the connector entity.
		if(!validationResult.isValid())
		{
			return Response.status(Response.Status.BAD_REQUEST).entity(JSONUtil.asJson(validationResult)).build();
		}
		return Response.status(Response.Status.OK).entity(JSONUtil.asJson(new ConnectorEntity(connectorAndValidationResult.getConnector(), connectorAndValidationResult.getValidationResult(),
			hostApplicationAttributeProvider.getHostApplicationAttributes(), this.syncStatusRepository.getLast(id),
			new DirectorySelection(connectorService.getAllDirectories(),connectorAndValidationResult.getConnector().isIncludeAllDirectories()),
			notificationService.getAll(Notification.CONNECTOR_CONTEXT_PREFIX + connectorAndValidationResult.getUniqueId()),
			cronExpressionValidator)
		)).cacheControl(ccNoCache).build();
	}

	/**
	 * Removes a connector by ID.
	 */
	@DELETE
	@Path("/connector/{id}")
	public Response deleteConnector(@PathParam("id") final String id, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException
	{
		privilegeChecker.checkSysAdmin(request);
		// The service reports through its boolean whether a connector with this id existed; true
		// gives 204 without a body, false gives 404.
		if (this.connectorService.delete(id))
		{
			return Response.noContent().build();
		}
		else
		{
			return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
		}
	}

	/**
	 * Starts a sync for a connector and returns its status.
	 * @param id connector id
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@POST
	@ReadOnlyAccessAllowed
	@Path("/connector/{id}/sync")
	public Response startSync(@PathParam("id") String id, @QueryParam("simulate") boolean simulate,
	                          @QueryParam("local") boolean runLocal, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, ConnectorNotAvailableException, SyncAlreadyRunningException, ConfigurationFailedException, ConnectorFactoryNotAvailableException, ConnectorNotFoundException
	{
		privilegeChecker.checkSysAdmin(request);
		// Absent simulate or local query parameters bind to false, so a bare POST starts a real
		// sync; an already running sync surfaces as SyncAlreadyRunningException, which is declared
		// and not caught.
		final SyncStatus syncStatus = userSyncService.sync(id, simulate, runLocal);
		return Response.ok().entity(JSONUtil.asJson(new SyncStatusEntity(syncStatus))).cacheControl(ccNoCache).build();
	}

	@GET
	@ReadOnlyAccessAllowed
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/connector/{connectorId}/loaduser")
	public Response loadUserData(@PathParam("connectorId") final String connectorId, @QueryParam("id") final String identifier, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, ConfigurationFailedException, ConnectorNotFoundException, ConnectorFactoryNotAvailableException, TransformationFailedException, UserFindFailedException
	{
		privilegeChecker.checkSysAdmin(request);
		// Reads raw attributes for one identifier straight from the connector's backend, passing
		// an empty StructuredData as extra input; the raw object is serialized as it is returned.
		final Connector<?> connector = this.connectorService.getConnectorByUniqueId(connectorId).getConnector();
		final Object userData = connector.loadUserAttributesFromBackend(identifier, StructuredData.create());
		if (userData == null)
		{
			// The guard skips sanitizing the identifier when debug logging is off; the identifier
			// is sanitized because it comes straight from the query string.
			if (logger.isDebugEnabled())
			{
				logger.debug("No user found for id {}", StringUtil.sanitize(identifier));
			}
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		return Response.ok().entity(JSONUtil.asJson(userData)).build();
	}

	@POST
	@ReadOnlyAccessAllowed
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/connector/{connectorUID}/syncsingle")
	public Response syncSingle(@PathParam("connectorUID") final String connectorId,
							   final String singleSyncDataJson,
							   @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, ConfigurationFailedException, ConnectorNotFoundException, ConnectorNotAvailableException, ConnectorFactoryNotAvailableException
	{
		// The role needed to call this endpoint is read from the connector's own configuration, so
		// the connector is looked up before any privilege check runs.
		final PrivilegeCheckerImpl.Role allowedRole = this.connectorService.getConnectorByUniqueId(connectorId).getConnector().getConfiguration().getSyncSingleUserRestPermission();
		switch (allowedRole)
		{
			case SYSADMIN ->
			{
				privilegeChecker.checkSysAdmin(request);
			}
			case ADMIN ->
			{
				privilegeChecker.checkAdmin(request);
			}
			case USER ->
			{
				privilegeChecker.checkUser(request);
			}
			default ->
			{
				// Any role value other than the three handled is treated as a configuration error
				// rather than as a denial.
				throw new ConfigurationFailedException("Unsupported sync single user REST permission in configuration: " + allowedRole);
			}
		}
		// Defaults used when the body is empty or blank: no additional data, an empty identifier,
		// no primary-attribute override and a real, non-simulated run.
		MapStructuredData additionalData = StructuredData.create();
		String overridingPrimaryAttribute = null;
		boolean simulate = false;
		String identifier = "";

		if (singleSyncDataJson != null && !singleSyncDataJson.trim().isEmpty())
		{
			try
			{
				final SyncSingleUserEntity syncEntity = JSONUtil.fromJson(singleSyncDataJson, SyncSingleUserEntity.class);
				additionalData = syncEntity.getAdditionalData();
				identifier = syncEntity.getIdentifier();
				simulate = syncEntity.isSimulate();
				// The username flag wins over an explicit attribute and selects the fixed name
				// "ATTR_NAME"; an explicit attribute that is blank, such as "  ", becomes null so
				// the service sees no override.
				if (syncEntity.isOverridePrimaryAttributeWithUsername())
				{
					overridingPrimaryAttribute = "ATTR_NAME";
				}
				else
				{
					overridingPrimaryAttribute = syncEntity.getOverridingPrimaryAttribute();
					if (overridingPrimaryAttribute != null && overridingPrimaryAttribute.trim().isEmpty())
					{
						overridingPrimaryAttribute = null;
					}
				}
			}
			catch (Exception e)
			{
				// Any parse or mapping failure is answered with 200 and a failure result rather
				// than an error status; the raw body is logged at warn level along with the
				// exception.
				logger.warn("Reading additional data from {} failed", singleSyncDataJson, e);
				return Response.ok()
					.entity(JSONUtil.asJson(SyncSingleUserResult.createFailure("Reading Data failed, check logs for details: " + e.getMessage())))
					.cacheControl(ccNoCache).build();
			}
		}

		// Runs the sync for the identifier; the third argument is passed as null.
		final SyncSingleUserResult result = this.userSyncService.syncSingleUser(identifier, additionalData, null, overridingPrimaryAttribute, connectorId, simulate);
		// The sync has already run at this point; the checks below only decide how much of the
		// result the caller sees, trying sysadmin, then admin, then user.
		try
		{
			privilegeChecker.checkSysAdmin(request);
			return Response.ok().entity(JSONUtil.asJson(result)).cacheControl(ccNoCache).build();
		}
		catch (InsufficientUserPrivilegeException e)
		{
			try
			{
				privilegeChecker.checkAdmin(request);
				return Response.ok().entity(JSONUtil.asJson(result)).cacheControl(ccNoCache).build();
			}
			catch (InsufficientUserPrivilegeException e1)
			{
				// Plain users get an empty response instead of the sync result.
				try
				{
					// A caller with only user rights gets 204 with no body, so, for example, with
					// the role set to USER a plain user triggers the sync but never sees its
					// outcome.
					privilegeChecker.checkUser(request);
					return Response.noContent().build();
				}
				catch (InsufficientUserPrivilegeException e2)
				{
					// Reached only when the caller is not even a user; the exception carries the
					// request's remote user name.
					throw InsufficientUserPrivilegeException.insufficientPrivilege(request.getRemoteUser());
				}
			}
		}
	}

	/**
	 * Retrieves all SyncStatus
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@ReadOnlyAccessAllowed
	@Path("/syncstatus")
	public Response getAllSyncStatus(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException
	{
		privilegeChecker.checkSysAdmin(request);
		// Returns every stored status without paging, each reduced to a ReducedSyncStatus.
		return Response.ok()
			.entity(JSONUtil.asJson(syncStatusRepository.getAll().stream()
				.map(ReducedSyncStatus::new)
				.collect(Collectors.toList())))
			.cacheControl(ccNoCache)
			.build();
	}

	/**
	 * Retrieves a {@link SyncStatus} by ID.
	 */
	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@ReadOnlyAccessAllowed
	@Path("/syncstatus/{id}")
	public Response getSyncStatus(@PathParam("id") final int id, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException
	{
		privilegeChecker.checkSysAdmin(request);
		// The id is bound as an int by JAX-RS, and an unknown id gives 404.
		final Optional<? extends SyncStatus> statusOpt = this.syncStatusRepository.get(id);
		if (statusOpt.isPresent())
		{
			return Response.ok().entity(JSONUtil.asJson(new SyncStatusEntity(statusOpt.get()))).cacheControl(ccNoCache).build();
		}
		return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
	}

	@GET
	@ReadOnlyAccessAllowed
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/syncstatus/{id}/resultlist")
	public Response getSyncUserResultsForFrontend(
		@PathParam("id") final int id,
		@QueryParam("operations") List<AtlasUserResult.Operation> includedOperations,
		@QueryParam("search") String search,
		@DefaultValue("0") @QueryParam("page") int page,
		@DefaultValue("10") @QueryParam("limit") int limit,
		@Context HttpServletRequest request) throws InsufficientUserPrivilegeException
	{
		// Unlike getSyncUserResults, this endpoint pages by page number and limit, filters by a
		// search term and passes the operations list on as given.
		privilegeChecker.checkSysAdmin(request);

		final Optional<? extends SyncStatus> syncStatus = this.syncStatusRepository.get(id);

		if (!syncStatus.isPresent())
		{
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		//Ensure page and limit have valid values to prevent false queries
		final int effectivePage = page >= 0 ? page : 0;
		// Negative pages fall back to 0 and a limit of zero or less falls back to 10, so page=-3
		// with limit=0 is read as page 0 with limit 10.
		final int effectiveLimit = limit > 0 ? limit : 10;



		// The product is computed in long and capped at Integer.MAX_VALUE: page 300000000 with
		// limit 10 gives 3000000000, which becomes offset 2147483647 instead of wrapping to a
		// negative int.
		long offsetAsLong = (long)effectivePage * effectiveLimit;
		final int offset = offsetAsLong < Integer.MAX_VALUE ? (int)offsetAsLong : Integer.MAX_VALUE;
		// The search term goes through StringUtil.nullOrToLowerCase before reaching the
		// repository; the result holds both the page of results and the total.
		CollectionAndTotal<SyncUserResult> syncUserResultList = this.syncUserResultRepository.fetchResults(id, includedOperations, StringUtil.nullOrToLowerCase(search), offset, effectiveLimit);

		return Response.ok().entity(JSONUtil.asJson(syncUserResultList)).cacheControl(ccNoCache).build();
	}

	@Produces(MediaType.APPLICATION_JSON)
	@GET
	@ReadOnlyAccessAllowed
	@Path("/syncstatus/{id}/results")
	public Response getSyncUserResults(@QueryParam("operations") final List<AtlasUserResult.Operation> includedOperations,
	                                   @DefaultValue("0") @QueryParam("start") final int startIndex,
	                                   @DefaultValue("10") @QueryParam("count") final int count,
	                                   @PathParam("id") final int id,
	                                   @Context HttpServletRequest request) throws InsufficientUserPrivilegeException
	{
		privilegeChecker.checkSysAdmin(request);
		final Optional<? extends SyncStatus> statusOpt = this.syncStatusRepository.get(id);
		if (statusOpt.isPresent())
		{
			final SyncStatus syncStatus = statusOpt.get();

			String warningMessage = null;
			// Here start and count go to the repository unchanged, with no clamping as in the
			// paged endpoint above.
			if (count < 0)
			{
				// A negative count requests all results; warn when the result count has reached its maximum.
				final int resultCount = statusOpt.get().getResultCount();
				// The warning needs the stored result count to equal MAX_RESULTS exactly, and then
				// reports that count as both limit and total.
				if (resultCount == SyncStatus.MAX_RESULTS)
				{
					warningMessage = "Result list is limited to " + SyncStatus.MAX_RESULTS + " of " + resultCount + " results";
				}
			}

			final List<AtlasUserResult.Operation> operations;
			// Null entries are dropped from the requested operations; a missing or empty list
			// means every operation, so a request without an operations parameter returns results
			// of all kinds.
			if(!CollectionUtil.isNullOrEmpty(includedOperations))
			{
				operations = includedOperations.stream().filter(Objects::nonNull).collect(Collectors.toList());
			}
			else
			{
				operations = Arrays.asList(AtlasUserResult.Operation.values());
			}
			// Only the content is kept here; the total that fetchResults also returns is not used
			// by this endpoint.
			final Collection<SyncUserResult> syncUserResultList  = this.syncUserResultRepository.fetchResults(id, operations, startIndex, count).getContent();
			// The entity combines the status, its results, the optional warning and support
			// information generated for the status's connector.
			final SyncStatusEntity syncStatusWithResults =
				new SyncStatusEntity(syncStatus, syncUserResultList, warningMessage,
					supportInformationGenerator.generate(syncStatus.getConnectorUID(), true));
			return Response.ok().entity(JSONUtil.asJson(syncStatusWithResults)).cacheControl(ccNoCache).build();
		}
		return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
	}

	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@GET
	@ReadOnlyAccessAllowed
	@Path("/syncstatus/{id}/resultfile")
	public Response getFile(@PathParam("id") final int id, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException
	{
		privilegeChecker.checkSysAdmin(request);
		Optional<? extends SyncStatus> statusOpt = this.syncStatusRepository.get(id);
		if (statusOpt.isPresent())
		{
			SyncStatus syncStatus = statusOpt.get();
			// Three cases give 404, each with its own text: the status is unknown, it has no
			// result file path, or the file cannot be read.
			String resultFilePath = syncStatus.getResultFilePath();
			if (resultFilePath == null)
			{
				return Response.status(Response.Status.NOT_FOUND).entity("No ResultFile in status").cacheControl(ccNoCache).build();
			}
			File file = new File(resultFilePath);
			// canRead is also false when the file does not exist, so a deleted file and a missing
			// read permission give the same answer.
			if (!file.canRead())
			{
				return Response.status(Response.Status.NOT_FOUND).entity("Could not read " + resultFilePath).cacheControl(ccNoCache).build();
			}
			// The file is streamed as an attachment named after the last component of its path;
			// unlike the 404 answers, this response has no no-cache header.
			return Response.ok(file, MediaType.APPLICATION_OCTET_STREAM)
				.header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"")
				.build();
		}
		return Response.status(Response.Status.NOT_FOUND).entity("Status not found").cacheControl(ccNoCache).build();
	}

	@DELETE
	@ReadOnlyAccessAllowed
	@Path("/syncstatus/{id}")
	public Response deleteSyncStatus(final @PathParam("id") int id, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException
	{
		privilegeChecker.checkSysAdmin(request);
		// The repository reports through its boolean whether the status existed: 204 if it did,
		// 404 if not.
		if (this.syncStatusRepository.delete(id))
		{
			return Response.noContent().cacheControl(ccNoCache).build();
		}
		else
		{
			return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
		}
	}

	@POST
	@ReadOnlyAccessAllowed
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/syncstatus/{id}/cancel")
	public Response cancelSync(@PathParam("id") final int id, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException
	{
		privilegeChecker.checkSysAdmin(request);
		final Optional<? extends SyncStatus> statusOpt = this.syncStatusRepository.get(id);
		if (statusOpt.isPresent())
		{
			final SyncStatus status = statusOpt.get();
			// Only a RUNNING status is moved to CANCELLING; a status in any other state is
			// returned unchanged with 200, so a repeated cancel is harmless.
			if (status.getStatus() == Task.Status.RUNNING)
			{
				status.setStatus(Task.Status.CANCELLING);
				// Only real syncs are written to the audit log; for simulated runs the
				// cancellation is only set on the status.
				if (!status.isSimulate())
				{
					// Only log cancellation for real syncs, not for simulations.
					userSyncAuditLogService.syncCanceled(status, connectorService);
				}
			}
			return Response.ok().entity(JSONUtil.asJson(new SyncStatusEntity(status))).cacheControl(ccNoCache).build();
		}
		return Response.status(Response.Status.NOT_FOUND).cacheControl(ccNoCache).build();
	}

	@DELETE
	@ReadOnlyAccessAllowed
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/syncstatus/cleanup/{olderThan}")
	public Response cleanup(@PathParam("olderThan") final long olderThan, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException
	{
		privilegeChecker.checkSysAdmin(request);
		// olderThan is passed to the repository unchanged, and the number of removed status
		// records is returned wrapped in a CountEntity.
		return Response.ok().entity(JSONUtil.asJson(new CountEntity(this.syncStatusRepository.cleanup(olderThan)))).cacheControl(ccNoCache).build();
	}

	@DELETE
	@ReadOnlyAccessAllowed
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/syncstatus/cleanuplegacy/{olderThan}")
	public Response cleanupLegacy(@PathParam("olderThan") final long olderThan, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException
	{
		privilegeChecker.checkSysAdmin(request);
		// The legacy cleanup also returns the removed count, but passes the CountEntity itself to
		// the response instead of a JSON string.
		return Response.ok().entity(new CountEntity(this.syncStatusRepository.cleanupLegacy(olderThan))).cacheControl(ccNoCache).build();
	}

	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@POST
	@ReadOnlyAccessAllowed
	@Path("/testtransformations")
	public Response testTransformations(final String jsonString, @Context HttpServletRequest request)
	{
		// No privilege check here; the endpoint only evaluates the transformations sent in the
		// body and reads no stored data.
		final TransformationsAndTestValue transformationsAndTestValue = JSONUtil.fromJson(jsonString, TransformationsAndTestValue.class);
		// The transformations are checked for validity before use, so the test value is only run
		// through them once the check passes.
		final RegexAndReplacementResult checkResult = RegexAndReplacement.checkValid(transformationsAndTestValue.transformations);
		if (checkResult.isOk())
		{
			final RegexAndReplacementResult result = RegexAndReplacement.apply(transformationsAndTestValue.testValue, transformationsAndTestValue.transformations);
			return Response.ok().entity(JSONUtil.asJson(result)).cacheControl(ccNoCache).build();
		}
		else
		{
			// A failed check is also answered with 200, so callers have to read the result body to
			// tell success from failure.
			return Response.ok().entity(JSONUtil.asJson(checkResult)).cacheControl(ccNoCache).build();
		}
	}

	@POST
	@ReadOnlyAccessAllowed
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{connectorid}/previewrequiredgroups")
	public Response fetchRequiredGroups(final String jsonString, @PathParam("connectorid") final String connectorId, @Context HttpServletRequest request)
		throws InsufficientUserPrivilegeException, ConnectorFactoryNotAvailableException, ConfigurationFailedException, GeneralSyncException
	{
		privilegeChecker.checkSysAdmin(request);
		// The body describes the required-group rules; RequiredGroupChecker.create turns them into
		// a checker holder that the service applies to the connector's groups.
		final PreviewRequiredGroupsEntity previewRequiredGroupsEntity = JSONUtil.fromJson(jsonString, PreviewRequiredGroupsEntity.class);
		final Map<String, String> groupIdsAndNames;
		try
		{
			final RequiredGroupCheckerHolder requiredGroupCheckerHolder = RequiredGroupChecker.create(previewRequiredGroupsEntity);
			// The service returns group ids mapped to names; an unknown connector id gives 404,
			// while the other exceptions are declared and not caught.
			groupIdsAndNames = this.connectorService.fetchRequiredConnectorGroups(connectorId, requiredGroupCheckerHolder);
		}
		catch (ConnectorNotFoundException e)
		{
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		// The map is returned as a list of key and value pairs rather than as a JSON object.
		return Response.ok().entity(JSONUtil.asJson(UserSyncUtils.asKeyValueList(groupIdsAndNames))).build();
	}




}
