package de.priritor.usersync.builtin.scim.rest;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.NotImplementedException;

import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.Tuple;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.builtin.scim.ScimConnector;
import de.priritor.usersync.builtin.scim.exception.ScimExceptionWrapper;
import de.priritor.usersync.builtin.scim.group.ScimCoreGroup;

import groovy.lang.Script;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * SCIM 2.0 Group Resource
 */
@Path("usersync/connector/{connectorId}/scim/v2/Groups")
@AnonymousAllowed
@UnrestrictedAccess
@Component
public class GroupResource extends AbstractResource {

	/**
	 * The class allows anonymous access, so authentication happens in handleScimRequest, which
	 * every endpoint here calls except the unimplemented search.
	 */
	private static final Logger logger = LoggerFactory.getLogger(GroupResource.class);
	private static final String MESSAGE_GROUPID_MUST_NOT_BE_EMPTY = "GroupId must not be empty";
	/**
	 * Used for list values in member patches: it collects the value field of each element into one
	 * list.
	 */
	private static final Script COLLECT_VALUE_EXPRESSION = StructuredData.prepareFind("value.collect{it}");
	/**
	 * Used when a member patch value is a single object rather than a list.
	 */
	private static final Script VALUE_EXPRESSION = StructuredData.prepareFind("value");
	/**
	 * Prefixes the request lines written to the status log with local time.
	 */
	DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	@Inject
	public GroupResource(@Nonnull ConnectorService connectorService, @Nonnull PrivilegeChecker privilegeChecker,
			@Nonnull  LicenseChecker licenseChecker, @Nonnull SyncStatusRepository syncStatusRepository) {
		super(connectorService, privilegeChecker, licenseChecker, syncStatusRepository);
	}

	/**
	 * Turns a connector result into an HTTP response and logs the status into the sync record. The
	 * body is added to the record only when debug logging is on.
	 */
	@Nonnull
	private Response logAndReturnResponse(@Nonnull Tuple<ScimCoreGroup, AtlasGroupResult.Operation> result, @Nonnull SyncStatusFacade syncStatusFacade) {
		Response.Status status = operationToStatus(result.right());
		syncStatusFacade.add("<-- Response: " + JSONUtil.asJson(status), SyncStatusFacade.LogLevel.DEBUG, logger);

		String responseBody = JSONUtil.asJson(result.left());
		if (logger.isDebugEnabled()) {
			syncStatusFacade.add(responseBody, SyncStatusFacade.LogLevel.DEBUG, logger);
		}
		// Sets SUCCESS only when the record is not already FAILED or PARTIALLY_FAILED, so an
		// earlier failure in a shared record is not overwritten.
		if (syncStatusFacade.getSyncStatus() != null && syncStatusFacade.getSyncStatus().getSyncStatusResult() != SyncStatus.Result.FAILED && syncStatusFacade.getSyncStatus().getSyncStatusResult() != SyncStatus.Result.PARTIALLY_FAILED) {
			syncStatusFacade.getSyncStatus().setSyncStatusResult(SyncStatus.Result.SUCCESS);
		}
		return Response.status(status).entity(responseBody).cacheControl(ccNoCache).build();
	}

	@Nonnull
	protected static Response.Status operationToStatus(@Nonnull AtlasGroupResult.Operation operation) {
		switch (operation) {
			case NOT_MODIFIED: return Response.Status.NOT_MODIFIED;

			case FILTERED:
			case DELETED: return Response.Status.NO_CONTENT;

			case MEMBER_ADDED:
			case MEMBER_REMOVED:
			case UPDATED: return Response.Status.OK;

			case ADDED: return Response.Status.CREATED;

			default: return Response.Status.BAD_REQUEST;
		}
	}

	/**
	 * SCIM2.0 Get Groups
	 * 
	 * @param request The Http Servlet Request
	 * @param connectorId The Connector ID for which the active user should be used
	 * @param startIndex Starting index of the search results
	 * @param count Maximum number of results to return
	 * @param attributes Comma separated list of requested group attributes
	 * @param excludedAttributes Comma separated list of group attributes to drop from the response
	 * @param filter The SCIM filter expression
	 * @return A Response with the list of corresponding (filtered) Groups
	 * @throws ScimExceptionWrapper Object containing only the error status
	 */
	@GET
	@Produces({"application/json", "application/scim+json"})
	public Response getGroups(@Context @Nonnull HttpServletRequest request,
							  @PathParam(PATH_PARAM_CONNECTOR_ID) @Nullable String connectorId,
							  @QueryParam(QUERY_PARAM_START_INDEX) int startIndex,
							  @QueryParam(QUERY_PARAM_COUNT) int count,
							  @QueryParam(QUERY_PARAM_ATTRIBUTES) @Nullable String attributes,
							  @QueryParam(QUERY_PARAM_EXCLUDE_ATTRIBUTES) @Nullable String excludedAttributes,
							  @QueryParam(QUERY_PARAM_FILTER) @Nullable String filter
	) throws ScimExceptionWrapper {

		// Reads pass false, so they neither create nor renew a status record and the handler
		// receives the null facade.
		return handleScimRequest(request, connectorId, false, (ScimConnector scimConnector, SyncStatusFacade syncStatusFacade) -> {
			if (logger.isTraceEnabled()) {
				logger.trace("--> GET /Groups/ - startIndex: {}, count: {}, filter: {}", startIndex, count, filter);
			}

			// startIndex and count are primitive ints, so parameters missing from the query arrive
			// as 0 before ScimRequestUtils parses them.
			ListResponse listResponse = scimConnector.getDirectoryGroups(
					ScimRequestUtils.parseStartIndex(startIndex), ScimRequestUtils.parseCount(count),
					ScimRequestUtils.parseFilter(filter),
					ScimRequestUtils.parseMultiValuedAttributes(attributes),
					ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes),
					syncStatusFacade);

			if (logger.isTraceEnabled()) {
				logger.trace("Returned {} groups", listResponse.getResources().size());
			}
			return Response.ok(JSONUtil.asJson(listResponse)).cacheControl(ccNoCache).build();
		});
	}

	/**
	 * SCIM2.0 Get Group
	 * 
	 * @param request The Http Servlet Request
	 * @param connectorId The Connector ID for which the active user should be used
	 * @param groupName The name of the group to be returned
	 * @param attributes Comma separated list of requested group attributes
	 * @param excludedAttributes Comma separated list of group attributes to drop from the response
	 * @return Returns a Response object with the corresponding Group
	 * @throws ScimExceptionWrapper Object containing only the error status
	 */
	@GET
	@Path("/{id}")
	@Produces({"application/json", "application/scim+json"})
	public Response getGroup(@Context @Nonnull HttpServletRequest request,
							 @PathParam(PATH_PARAM_CONNECTOR_ID) @Nullable String connectorId,
							 @PathParam(PATH_PARAM_ID) @Nullable String groupName,
							 @QueryParam(QUERY_PARAM_ATTRIBUTES) @Nullable String attributes,
							 @QueryParam(QUERY_PARAM_EXCLUDE_ATTRIBUTES) @Nullable String excludedAttributes
	) throws ScimExceptionWrapper {

		return handleScimRequest(request, connectorId, false, (scimConnector, syncStatusFacade) -> {
			// The id is checked inside the handler, so connector, license and authentication
			// errors take precedence over a missing id.
			if (groupName == null || groupName.isEmpty()) {
				throw BadRequestException.noTarget(MESSAGE_GROUPID_MUST_NOT_BE_EMPTY);
			}

			if (logger.isTraceEnabled()) {
				// User-supplied names are sanitized before they are written to the log.
				logger.trace("--> GET /Groups/{} ", StringUtil.sanitize(groupName));
			}

			ScimCoreGroup scimGroup = scimConnector.getDirectoryGroup(groupName,
					ScimRequestUtils.parseMultiValuedAttributes(attributes),
					ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes),
					syncStatusFacade);

			if (logger.isTraceEnabled()) {
				logger.trace("Returned group with id {}", StringUtil.sanitize(groupName));
			}
			return Response.ok(JSONUtil.asJson(scimGroup)).cacheControl(ccNoCache).build();
		});
	}

	/**
	 * SCIM2.0 Create Group
	 * 
	 * @param request The Http Servlet Request
	 * @param connectorId The Connector ID for which the active user should be used
	 * @param attributes Comma separated list of requested group attributes
	 * @param excludedAttributes Comma separated list of group attributes to drop from the response
	 * @return Returns a Response Object with the corresponding Group 
	 * @throws ScimExceptionWrapper Object containing only the error status
	 */
	@POST
	@Produces({"application/json", "application/scim+json"})
	@Consumes({"application/json", "application/scim+json"})
	public Response createGroup(@Context @Nonnull HttpServletRequest request,
							   @PathParam(PATH_PARAM_CONNECTOR_ID) @Nullable String connectorId,
							   @QueryParam(QUERY_PARAM_ATTRIBUTES) @Nullable String attributes,
							   @QueryParam(QUERY_PARAM_EXCLUDE_ATTRIBUTES) @Nullable String excludedAttributes,
							   String resourceString
	) throws ScimExceptionWrapper {
		return handleScimRequest(request, connectorId, (scimConnector, syncStatusFacade) -> {
			if (StringUtil.isNullOrEmpty(resourceString)) {
				throw BadRequestException.invalidValue("Request contains no resource string");
			}
			syncStatusFacade.add(LocalDateTime.now().format(formatter) + " --> POST /Groups/", SyncStatusFacade.LogLevel.DEBUG, logger);
			// The raw request body goes into the status record only when debug logging is on.
			if (logger.isDebugEnabled()) {
				syncStatusFacade.add(resourceString, SyncStatusFacade.LogLevel.DEBUG, logger);
			}
			StructuredData data = StructuredData.parseJson(resourceString);
			// POST may also update an existing group. The returned operation decides between 201
			// and the other codes.
			Tuple<ScimCoreGroup, AtlasGroupResult.Operation> result = scimConnector.createOrUpdateDirectoryGroup(data,
					ScimRequestUtils.parseMultiValuedAttributes(attributes),
					ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes),
					syncStatusFacade);
			return logAndReturnResponse(result, syncStatusFacade);
		});
	}

	/**
	 * SCIM2.0 Update Group
	 * 
	 * @param request The Http Servlet Request
	 * @param connectorId The Connector ID for which the active user should be used
	 * @param groupId The unique group identifier
	 * @param attributes Comma separated list of requested group attributes
	 * @param excludedAttributes Comma separated list of group attributes to drop from the response
	 * @return Returns a Response Object with the corresponding Group
	 * @throws ScimExceptionWrapper Object containing only the error status
	 */
	@PUT
	@Path("{id}")
	@Produces({"application/json", "application/scim+json"})
	@Consumes({"application/json", "application/scim+json"})
	public Response updateGroup(@Context @Nonnull HttpServletRequest request,
								@PathParam(PATH_PARAM_CONNECTOR_ID) @Nullable String connectorId,
								@PathParam(PATH_PARAM_ID) @Nullable String groupId,
								@QueryParam(QUERY_PARAM_ATTRIBUTES) @Nullable String attributes,
								@QueryParam(QUERY_PARAM_EXCLUDE_ATTRIBUTES) @Nullable String excludedAttributes,
								String resourceString) throws ScimExceptionWrapper {
		return handleScimRequest(request, connectorId, (scimConnector, syncStatusFacade) -> {
			if (groupId == null || groupId.isEmpty()) {
				throw BadRequestException.noTarget(MESSAGE_GROUPID_MUST_NOT_BE_EMPTY);
			}
			if (StringUtil.isNullOrEmpty(resourceString)) {
				throw BadRequestException.invalidValue("Request contains no resource string");
			}

			syncStatusFacade.add(LocalDateTime.now().format(formatter) + " --> PUT /Groups/" + groupId, SyncStatusFacade.LogLevel.DEBUG, logger);
			if (logger.isDebugEnabled()) {
				syncStatusFacade.add(resourceString, SyncStatusFacade.LogLevel.DEBUG, logger);
			}

			StructuredData data = StructuredData.parseJson(resourceString);
			Tuple<ScimCoreGroup, AtlasGroupResult.Operation> result = scimConnector.updateDirectoryGroup(groupId, data, 
					ScimRequestUtils.parseMultiValuedAttributes(attributes),
					ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes),
					syncStatusFacade);

			return logAndReturnResponse(result, syncStatusFacade);
		});
	}

	@PATCH
	@Path("{id}")
	@Produces({"application/json", "application/scim+json"})
	@Consumes({"application/json", "application/scim+json"})
	public Response patchGroup(@Context @Nonnull HttpServletRequest request,
							   @PathParam(PATH_PARAM_CONNECTOR_ID) @Nullable String connectorId,
							   @PathParam(PATH_PARAM_ID) @Nullable String groupName,
							   @QueryParam(QUERY_PARAM_ATTRIBUTES) @Nullable String attributes,
							   @QueryParam(QUERY_PARAM_EXCLUDE_ATTRIBUTES) @Nullable String excludedAttributes,
							   @Nullable String resourceString
	) throws ScimExceptionWrapper {
		return handleScimRequest(request, connectorId, (scimConnector, syncStatusFacade) -> {
			// Unlike the other endpoints, this one uses isNullOrEmpty, with the same effect.
			if (StringUtil.isNullOrEmpty(groupName)) {
				throw BadRequestException.noTarget(MESSAGE_GROUPID_MUST_NOT_BE_EMPTY);
			}

			if (StringUtil.isNullOrEmpty(resourceString)) {
				throw BadRequestException.invalidValue("PATCH request did not contain any PATCH operations");
			}
			syncStatusFacade.add(LocalDateTime.now().format(formatter) + " --> PATCH /Groups/" + groupName, SyncStatusFacade.LogLevel.DEBUG, logger);
			if (logger.isDebugEnabled()) {
				syncStatusFacade.add(resourceString, SyncStatusFacade.LogLevel.DEBUG, logger);
			}

			// Operations run in the order given. A displayName operation is only logged, and paths
			// other than members are skipped silently.
			PatchRequest patchRequest = PatchRequest.fromJson(resourceString);
			for (PatchRequest.PatchOperation operation : patchRequest.getOperations()) {
				if ("displayName".equalsIgnoreCase(operation.getPath())) {
					syncStatusFacade.add("Ignoring displayName in patch request, renaming a group is not allowed", SyncStatusFacade.LogLevel.DEBUG, logger);
				}
				if ("members".equalsIgnoreCase(operation.getPath())) {
					List<String> memberIds;
					// A list value is reduced to its value fields, and anything else counts as one
					// object with a value field. A list that yields no list becomes an empty id
					// list, which is still passed on.
					if (operation.getValue().isList()) {
						StructuredData foundValues = operation.getValue().find(COLLECT_VALUE_EXPRESSION);
						if (foundValues != null && foundValues.isList()) {
							memberIds = foundValues.asStringList();
						} else {
							memberIds = Collections.emptyList();
						}
					} else {
						memberIds = Collections.singletonList(operation.getValue().findString(VALUE_EXPRESSION));
					}
					switch (operation.getOp()) {
					case ADD: scimConnector.addMemberIdsToGroup(memberIds, groupName, syncStatusFacade); break;
					// REPLACE collapses duplicate ids into a set, while ADD and REMOVE receive the
					// ids as sent, duplicates included.
					case REPLACE: scimConnector.setMemberIdsForGroup(new HashSet<>(memberIds), groupName, syncStatusFacade); break;
					case REMOVE: scimConnector.removeMemberIdsFromGroup(memberIds, groupName, syncStatusFacade); break;
					// IllegalStateException is not a ScimException, so handleScimRequest lets it
					// through without wrapping it.
					default: throw new IllegalStateException("Unexpected value: " + operation.getOp());
					}
				}
			}
			
			// Now we return the updated group.
			ScimCoreGroup updatedGroup = scimConnector.getDirectoryGroup(groupName, 
					ScimRequestUtils.parseMultiValuedAttributes(attributes),
					ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes),
					syncStatusFacade);
			// The group is read back after all operations and always reported as UPDATED (200),
			// even when no operation changed anything.
			return logAndReturnResponse(new Tuple<>(updatedGroup, AtlasGroupResult.Operation.UPDATED), syncStatusFacade);
		});
	}

	/**
	 * SCIM2.0 Delete Group
	 * 
	 * @param request The Http Servlet Request
	 * @param connectorId The Connector ID for which the active user should be used
 	 * @param groupName The name of the group to be deleted
	 * @return Response with no content
	 * @throws ScimExceptionWrapper Object containing only the error status
	 */
	@DELETE
	@Path("/{id}")
	@Produces({"application/json", "application/scim+json"})
	public Response deleteGroup(@Context @Nonnull HttpServletRequest request, @PathParam(PATH_PARAM_CONNECTOR_ID) @Nullable String connectorId,
								@PathParam(PATH_PARAM_ID) @Nullable String groupName) throws ScimExceptionWrapper {
		return handleScimRequest(request, connectorId, (scimConnector, syncStatusFacade) -> {
			if (groupName == null || groupName.isEmpty()) {
				throw BadRequestException.noTarget(MESSAGE_GROUPID_MUST_NOT_BE_EMPTY);
			}

            syncStatusFacade.add(LocalDateTime.now().format(formatter) + " --> DELETE /Groups/" + groupName, SyncStatusFacade.LogLevel.DEBUG, logger);
			scimConnector.deleteDirectoryGroup(groupName, syncStatusFacade);
			// A successful delete answers 204 with no body.
			return Response.noContent().cacheControl(ccNoCache).build();
		});
	}

	/**
	 * Search via POST, which is not implemented.
	 *
	 * @return Never returns normally
	 * @throws ScimExceptionWrapper Always, wrapping a not implemented error
	 */
	@POST
	@Path("/.search")
	@Produces({"application/json", "application/scim+json"})
	@Consumes({"application/json", "application/scim+json"})
	public Response getGroupsByPost() throws ScimExceptionWrapper {
		// Fails before any connector check, so no connector is loaded and no status record is
		// attached.
		throw new ScimExceptionWrapper(new NotImplementedException("This endpoint is not implemented"), null);
	}

}
