/*
 * Serves SCIM 2.0 user endpoints for one connector, chosen by the connectorId path segment, over
 * JAX-RS. Each endpoint except the search stub passes a callback to the inherited
 * handleScimRequest, which hands it a ScimConnector and a SyncStatusFacade. The callback checks
 * the path and body, turns the query strings into connector arguments through ScimRequestUtils,
 * calls the connector and builds a no-cache JSON Response. Create, update and patch all end in
 * logAndReturnResponse, which maps the connector's operation to an HTTP status and marks the
 * shared sync status as successful. The two GET endpoints pass an extra false argument to
 * handleScimRequest that the write endpoints omit.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.NotImplementedException;
import com.unboundid.scim2.common.exceptions.NotModifiedException;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.data.ListStructuredData;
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
import de.priritor.usersync.builtin.scim.user.ScimCoreUser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
 * A rest resource in scim 2.0 format providing access to user management
 * (getUsers, getUser, createUser, updateUser, patchUser, deleteUser)
 */
@Path("usersync/connector/{connectorId}/scim/v2/Users")
@AnonymousAllowed
@UnrestrictedAccess
@Component
@SuppressWarnings("unused")
public class UserResource extends AbstractResource {

    /**
     * Debug level decides whether request and response bodies are copied into the sync status log;
     * trace level only adds summary lines for the GET endpoints.
     */
    private static final Logger logger = LoggerFactory.getLogger(UserResource.class);

    private static final String PATH_PARAM_USER_ID = "userId";


    /**
     * Used by each endpoint that takes a user id when that id is null or empty.
     */
    private static final String MESSAGE_USER_ID_MUST_NOT_BE_EMPTY = "UserId must not be empty";

    /**
     * Creates the SCIM user resource.
     */
    @Inject
    public UserResource(
            @Nonnull final ConnectorService connectorService,
            @Nonnull final PrivilegeChecker privilegeChecker,
            @Nonnull final LicenseChecker licenseChecker,
            @Nonnull final SyncStatusRepository syncStatusRepository) {
        // All four collaborators go to the base class; this class keeps no instance fields of its
        // own.
        super(connectorService, privilegeChecker, licenseChecker, syncStatusRepository);
    }

    /**
     * Result handling shared by create, update and patch: the left side of the tuple becomes the
     * JSON body and the right side picks the status. For example, (user, UPDATED) yields 200 with
     * the serialized user.
     */
    @Nonnull
    private Response logAndReturnResponse(@Nonnull final Tuple<ScimCoreUser, AtlasUserResult.Operation> result, @Nonnull final SyncStatusFacade syncStatusFacade) {
        Response.Status status = operationToStatus(result.right());
        final String responseBody = JSONUtil.asJson(result.left());
        // The status and body are written to the sync status log only at debug level, so a
        // production log does not carry full user payloads.
        if (logger.isDebugEnabled()) {
            syncStatusFacade.add("<-- Response: " + JSONUtil.asJson(status), SyncStatusFacade.LogLevel.DEBUG, logger);
            syncStatusFacade.add(responseBody, SyncStatusFacade.LogLevel.DEBUG, logger);
        }
        // A result already set to FAILED or PARTIALLY_FAILED during the connector call is left
        // alone. Only otherwise, and only when a sync status exists, is it raised to SUCCESS.
        if (syncStatusFacade.getSyncStatus() != null && syncStatusFacade.getSyncStatus().getSyncStatusResult() != SyncStatus.Result.FAILED && syncStatusFacade.getSyncStatus().getSyncStatusResult() != SyncStatus.Result.PARTIALLY_FAILED) {
            syncStatusFacade.getSyncStatus().setSyncStatusResult(SyncStatus.Result.SUCCESS);
        }
        // The serialized user is attached as the entity whatever the status, so a DELETED or
        // FILTERED result still builds a 204 response with this body set.
        return Response.status(status)
                .entity(responseBody)
                .cacheControl(ccNoCache).build();
    }


    /**
     * Static because it needs no instance state. NONE and any value not listed both map to 400,
     * and FAILED maps to 500.
     */
    @Nonnull
    protected static Response.Status operationToStatus(@Nonnull final AtlasUserResult.Operation operation) {
        switch (operation) {
            case ADDED:
                return Response.Status.CREATED;
            case UPDATED:
                return Response.Status.OK;
            case DELETED:
            // DELETED and FILTERED fall through to the same 204 No Content.
            case FILTERED:
                return Response.Status.NO_CONTENT;
            case NOT_MODIFIED:
                return Response.Status.NOT_MODIFIED;
            case NONE:
                return Response.Status.BAD_REQUEST;
            case FAILED:
                return Response.Status.INTERNAL_SERVER_ERROR;
            default:
                return Response.Status.BAD_REQUEST;
        }
    }

    /**
     * startIndex and count are primitive ints, so JAX-RS injects 0 when either parameter is
     * absent. These raw values pass through ScimRequestUtils before they reach the connector.
     */
    @GET
    @Produces({"application/json", "application/scim+json"})
    public Response getUsers(
            @Context @Nonnull final HttpServletRequest request,
            @PathParam("connectorId") @Nullable final String connectorId,
            @QueryParam("startIndex") final int startIndex,
            @QueryParam("count") final int count,
            @QueryParam("attributes") @Nullable final String attributes,
            @QueryParam("excludedAttributes") @Nullable final String excludedAttributes,
            @QueryParam("filter") @Nullable final String filter) throws ScimExceptionWrapper {
        return this.handleScimRequest(request, connectorId, false, (ScimConnector scimConnector, SyncStatusFacade syncStatusFacade) -> {
            if (logger.isTraceEnabled()) {
                logger.trace("--> GET /Users/ - startIndex: {}, count: {}, filter: {}", startIndex, count, filter);
            }
            // attributes and excludedAttributes, both comma-style multi-valued strings, go through
            // the same parser. filter is parsed separately.
            final ListResponse listResponse = scimConnector.getUsers(ScimRequestUtils.parseStartIndex(startIndex), ScimRequestUtils.parseCount(count), ScimRequestUtils.parseFilter(filter),
                    ScimRequestUtils.parseMultiValuedAttributes(attributes), ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes), syncStatusFacade);
            if (logger.isTraceEnabled()) {
                logger.trace("Returned {} users", listResponse.getResources().size());
            }
            // Read requests return 200 straight away and, unlike the write endpoints, do not touch
            // the sync status result.
            return Response.ok(JSONUtil.asJson(listResponse)).cacheControl(ccNoCache).build();
        });
    }

    /**
     * A null or empty id fails with a noTarget BadRequestException before any connector call.
     */
    @GET
    @Path("/{" + PATH_PARAM_USER_ID + "}")
    @Produces({"application/json", "application/scim+json"})
    public Response getUser(
            @Context @Nonnull final HttpServletRequest request,
            @PathParam("connectorId") @Nullable final String connectorId,
            @PathParam(PATH_PARAM_USER_ID) @Nullable final String userId,
            @QueryParam("attributes") @Nullable final String attributes,
            @QueryParam("excludedAttributes") @Nullable final String excludedAttributes) throws ScimExceptionWrapper {
        return this.handleScimRequest(request, connectorId, false, (ScimConnector scimConnector, SyncStatusFacade syncStatusFacade) -> {
            if (userId == null || userId.isEmpty()) {
                throw BadRequestException.noTarget(MESSAGE_USER_ID_MUST_NOT_BE_EMPTY);
            }
            if (logger.isTraceEnabled()) {
                // The id comes from the URL, so it is sanitized before it is written to the trace
                // log.
                logger.trace("--> GET /Users/{} ", StringUtil.sanitize(userId));
            }
            final ScimCoreUser scimUser = scimConnector.getUser(userId, ScimRequestUtils.parseMultiValuedAttributes(attributes), ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes),
                    syncStatusFacade);
            if (logger.isTraceEnabled()) {
                logger.trace("Returned user with id {}", StringUtil.sanitize(userId));
            }
            // Returns 200 with the user serialized as it came from the connector, already reduced
            // by the attribute selections.
            return Response.ok(JSONUtil.asJson(scimUser)).cacheControl(ccNoCache).build();
        });
    }

    /**
     * The request body arrives as a raw string. A null or empty body is rejected as an invalid
     * value before any parsing.
     */
    @POST
    @Produces({"application/json", "application/scim+json"})
    @Consumes({"application/json", "application/scim+json"})
    public Response createUser(
            @Context @Nonnull final HttpServletRequest request,
            @PathParam("connectorId") @Nullable final String connectorId,
            @QueryParam("attributes") @Nullable final String attributes,
            @QueryParam("excludedAttributes") @Nullable final String excludedAttributes,
            @Nullable final String resourceString) throws ScimExceptionWrapper {
        return this.handleScimRequest(request, connectorId, (ScimConnector scimConnector, SyncStatusFacade syncStatusFacade) -> {
            if (resourceString == null || resourceString.isEmpty()) {
                throw BadRequestException.invalidValue("Request contains no resource string");
            } else {
                // The body is logged before parsing, so even a body that fails to parse appears in
                // the sync status at debug level.
                if (logger.isDebugEnabled()) {
                    syncStatusFacade.add("--> POST /Users/", SyncStatusFacade.LogLevel.DEBUG, logger);
                    syncStatusFacade.add(resourceString, SyncStatusFacade.LogLevel.DEBUG, logger);
                }
                final StructuredData data = StructuredData.parseJson(resourceString);
                // The connector returns the stored user together with the operation it performed.
                // For example, ADDED becomes 201 in logAndReturnResponse.
                final Tuple<ScimCoreUser, AtlasUserResult.Operation> result = scimConnector.createUser(data, ScimRequestUtils.parseMultiValuedAttributes(attributes), ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes), syncStatusFacade);
                return logAndReturnResponse(result, syncStatusFacade);
            }
        });
    }

    /**
     * The user id is checked before the body, so a request missing both reports the id error.
     */
    @PUT
    @Path("{" + PATH_PARAM_USER_ID + "}")
    @Produces({"application/json", "application/scim+json"})
    @Consumes({"application/json", "application/scim+json"})
    public Response updateUser(
            @Context @Nonnull final HttpServletRequest request,
            @PathParam("connectorId") @Nullable final String connectorId,
            @PathParam(PATH_PARAM_USER_ID) @Nullable final String userId,
            @QueryParam("attributes") @Nullable final String attributes,
            @QueryParam("excludedAttributes") @Nullable final String excludedAttributes,
            @Nullable final String resourceString) throws ScimExceptionWrapper {
        return this.handleScimRequest(request, connectorId, (ScimConnector scimConnector, SyncStatusFacade syncStatusFacade) -> {
            if (userId == null || userId.isEmpty()) {
                throw BadRequestException.noTarget(MESSAGE_USER_ID_MUST_NOT_BE_EMPTY);
            } else if (resourceString == null || resourceString.isEmpty()) {
                throw BadRequestException.invalidValue("Request contains no resource string");
            } else {
                if (logger.isDebugEnabled()) {
                    syncStatusFacade.add("PUT /Users/" + userId, SyncStatusFacade.LogLevel.DEBUG, logger);
                    syncStatusFacade.add(resourceString, SyncStatusFacade.LogLevel.DEBUG, logger);
                }
                // The same parse-then-delegate sequence as in createUser, with the path id passed
                // alongside the parsed resource.
                final StructuredData data = StructuredData.parseJson(resourceString);
                final Tuple<ScimCoreUser, AtlasUserResult.Operation> result = scimConnector.updateUser(userId, data, ScimRequestUtils.parseMultiValuedAttributes(attributes), ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes), syncStatusFacade);
                return logAndReturnResponse(result, syncStatusFacade);
            }
        });
    }

    /**
     * Patch operations are split into two kinds. Operations whose path is "groups" fill the add,
     * remove and replace sets. All other operations go into a path-keyed attribute map, where a
     * later operation on the same path overwrites an earlier one.
     */
    @PATCH
    @Path("{" + PATH_PARAM_USER_ID + "}")
    @Produces({"application/json", "application/scim+json"})
    @Consumes({"application/json", "application/scim+json"})
    public Response patchUser(
            @Context @Nonnull final HttpServletRequest request,
            @PathParam("connectorId") @Nullable final String connectorId,
            @PathParam(PATH_PARAM_USER_ID) @Nullable final String userId,
            @QueryParam("attributes") @Nullable final String attributes,
            @QueryParam("excludedAttributes") @Nullable final String excludedAttributes,
            @Nullable final String resourceString) throws ScimExceptionWrapper {
        return this.handleScimRequest(request, connectorId, (ScimConnector scimConnector, SyncStatusFacade syncStatusFacade) -> {
            if (StringUtil.isNullOrEmpty(userId)) {
                throw BadRequestException.noTarget(MESSAGE_USER_ID_MUST_NOT_BE_EMPTY);
            } else if (StringUtil.isNullOrEmpty(resourceString)) {
                throw BadRequestException.invalidValue("PATCH request did not contain any PATCH operations");
            } else {
                if (logger.isDebugEnabled()) {
                    syncStatusFacade.add("PATCH /Users/" + userId, SyncStatusFacade.LogLevel.DEBUG, logger);
                    syncStatusFacade.add(resourceString, SyncStatusFacade.LogLevel.DEBUG, logger);
                }
                // The whole body is parsed as a SCIM PatchRequest before any operation is looked
                // at, so a malformed body stops the request before the connector is called.
                final PatchRequest patchRequest = PatchRequest.fromJson(resourceString);
                final Map<String, StructuredData> attributesToUpdate = new HashMap<>();
                final Set<StructuredData> groupsToAdd = new HashSet<>();
                final Set<StructuredData> groupsToRemove = new HashSet<>();
                final Set<StructuredData> groupsToReplace = new HashSet<>();
                // Tracks that a replace occurred at all, separately from the set's contents. A
                // replace whose value is an empty list still sets the flag and clears the user's
                // groups.
                boolean groupsReplaced = false;
                for (final PatchRequest.PatchOperation patchOperation : patchRequest.getOperations()) {

                    // The match ignores case, so "Groups" counts. A filtered path such as
                    // groups[value eq "x"] does not match and is treated as an ordinary attribute.
                    if ("groups".equalsIgnoreCase(patchOperation.getPath()))
                        switch (patchOperation.getOp()) {
                            case REMOVE:
                                final StructuredData valuesToRemove = patchOperation.getValue();
                                // A group value may be a single object or a list. A list is
                                // flattened into the set, and the set drops duplicate entries.
                                if (valuesToRemove.isList()) {
                                    groupsToRemove.addAll(valuesToRemove.asList());
                                } else {
                                    groupsToRemove.add(valuesToRemove);
                                }
                                break;
                            case ADD:
                                final StructuredData valueToAdd = patchOperation.getValue();
                                if (valueToAdd.isList()) {
                                    groupsToAdd.addAll(valueToAdd.asList());
                                } else {
                                    groupsToAdd.add(valueToAdd);
                                }
                                break;
                            case REPLACE:
                                final StructuredData valuesToReplace = patchOperation.getValue();
                                if (valuesToReplace.isList()) {
                                    groupsToReplace.addAll(valuesToReplace.asList());
                                } else {
                                    groupsToReplace.add(valuesToReplace);
                                }
                                groupsReplaced = true;
                                break;
                            default:
                                // Only remove, add and replace are handled. Any other op aborts
                                // the whole request with an IllegalStateException.
                                throw new IllegalStateException("Unexpected value: " + patchOperation.getOp());
                        }
                    else
                        switch (patchOperation.getOp()) {
                            case REMOVE:
                                // an empty value clears the attribute
                                attributesToUpdate.put(patchOperation.getPath(), StructuredData.create());
                                break;
                            case ADD:
                            case REPLACE:
                                // For ordinary attributes, add and replace behave the same. For
                                // example, two operations on "title" leave only the second value
                                // in the map.
                                attributesToUpdate.put(patchOperation.getPath(), patchOperation.getValue());
                                break;
                            default:
                                throw new IllegalStateException("Unexpected value: " + patchOperation.getOp());
                        }
                }
                // replaced groups are passed on as a regular "groups" attribute
                if (groupsReplaced) {
                    // The replaced groups are stored as a list value. groupsToAdd and
                    // groupsToRemove are still passed to the connector separately, so add and
                    // remove operations in the same request also reach it.
                    attributesToUpdate.put("groups", new ListStructuredData(groupsToReplace));
                }
                // The attribute map is wrapped into one StructuredData object. The connector
                // receives it together with the add and remove sets and the attribute selections.
                final Tuple<ScimCoreUser, AtlasUserResult.Operation> result = scimConnector.patchUser(userId, StructuredData.create(attributesToUpdate), groupsToAdd, groupsToRemove, ScimRequestUtils.parseMultiValuedAttributes(attributes), ScimRequestUtils.parseMultiValuedAttributes(excludedAttributes), syncStatusFacade);
                return logAndReturnResponse(result, syncStatusFacade);
            }
        });
    }

    /**
     * Unlike the other write endpoints, this one does not go through logAndReturnResponse and
     * leaves the sync status result unchanged.
     */
    @DELETE
    @Path("/{" + PATH_PARAM_USER_ID + "}")
    @Produces({"application/json", "application/scim+json"})
    public Response deleteUser(
            @Context @Nonnull final HttpServletRequest request,
            @PathParam("connectorId") @Nullable final String connectorId,
            @PathParam(PATH_PARAM_USER_ID) @Nullable final String userId) throws ScimExceptionWrapper {
        return this.handleScimRequest(request, connectorId, (ScimConnector scimConnector, SyncStatusFacade syncStatusFacade) -> {
            if (userId == null || userId.isEmpty()) {
                throw BadRequestException.noTarget(MESSAGE_USER_ID_MUST_NOT_BE_EMPTY);
            }
            try {
                // This log line is written at DEBUG level without checking whether debug is
                // enabled.
                syncStatusFacade.add("DELETE /Users/" + userId, SyncStatusFacade.LogLevel.DEBUG, logger);
                scimConnector.deleteUser(userId, syncStatusFacade);
            } catch (final NotModifiedException e) {
                // A NotModifiedException from the connector is turned into a 304 here instead of
                // propagating. Any other connector outcome that returns normally gives 204.
                return Response.notModified().cacheControl(ccNoCache).build();
            }
            return Response.noContent().cacheControl(ccNoCache).build();
        });
    }

    /**
     * Returns no response. The method throws a wrapped NotImplementedException without calling
     * handleScimRequest, so no connector is looked up and the body is ignored.
     */
    @POST
    @Path("/.search")
    @Produces({"application/json", "application/scim+json"})
    @Consumes({"application/json", "application/scim+json"})
    public Response getUsersByPost(final String resourceString) throws ScimExceptionWrapper {
        final NotImplementedException notImplementedException = new NotImplementedException("This endpoint is not implemented");
        throw new ScimExceptionWrapper(notImplementedException, null);
    }


}
