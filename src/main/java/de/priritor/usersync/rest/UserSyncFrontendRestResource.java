/*
 * Serves, under /usersync/frontend, the JSON that the User Sync admin pages load: a connector
 * class's edit page, validation of a frontend state fragment, connector descriptions and the
 * initial state. Every endpoint first calls checkSysAdmin on the request, which may throw
 * InsufficientUserPrivilegeException out of the method. Only after that does it delegate to
 * UserSyncFrontendService and turn the result into a JSON response. The 200 and 204 responses all
 * carry the shared no-cache header; the 404 of the page endpoint does not.
 */
package de.priritor.usersync.rest;

import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.frontend.UserSyncFrontendService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

/**
 * The REST back end of User Sync's part of the admin frontend: connector edit pages, state validation, connector
 * descriptions and the initial state.
 */
@Component
@Path("/usersync/frontend")
public class UserSyncFrontendRestResource {

    /**
     * Parsed once and shared by all requests; CacheControl.valueOf turns the header string into
     * the value each response sets, so clients and proxies neither store nor reuse these answers.
     */
    private static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");

    private final PrivilegeChecker privilegeChecker;
    private final UserSyncFrontendService userSyncFrontendService;

    @Inject
    public UserSyncFrontendRestResource(PrivilegeChecker privilegeChecker, UserSyncFrontendService userSyncFrontendService) {
        this.privilegeChecker = privilegeChecker;
        this.userSyncFrontendService = userSyncFrontendService;
    }

    /** The edit page of a connector class, built from its frontend definition; 404 if no factory for it is registered. */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/page/{connectorClassName}")
    public Response getConfigurationPage(@PathParam("connectorClassName") final String connectorClassName, @Context final HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        // Runs before the lookup, so a caller without the privilege gets the exception rather than
        // a 404 that would show whether the class name is known.
        privilegeChecker.checkSysAdmin(request);
        final String page = userSyncFrontendService.getDynamicFrontendProvider().provideFragment(connectorClassName);
        // Null means the provider has no fragment for this class name; the 404 goes out with no
        // body and no cache header.
        if (page == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok(page).cacheControl(ccNoCache).build();
    }

    /** Validates a fragment of the frontend state; 204 if User Sync does not validate it. */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/validate/{uiPath}/{frontendStatePath}")
    public Response validateFrontendStateFragment(String jsonString, @PathParam("uiPath") final String uiPath,
                                                  @PathParam("frontendStatePath") final String frontendStatePath, @Context final HttpServletRequest request)
            throws InsufficientUserPrivilegeException, IOException {
        privilegeChecker.checkSysAdmin(request);
        // Both path segments pick the validator; a null result is answered with 204 and no body,
        // distinct from a 200 that carries the serialized ValidationResult.
        final ValidationResult result = userSyncFrontendService.validateFrontendStateFragment(jsonString, uiPath, frontendStatePath);
        if (result == null) {
            return Response.noContent().cacheControl(ccNoCache).build();
        }
        return Response.ok(JSONUtil.asJson(result)).cacheControl(ccNoCache).build();
    }

    /**
     * Descriptions of the connector types, serialized by JSONUtil into the body string.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/connectordescriptions")
    public Response getConnectorDescriptions(@Context final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        return Response.ok(JSONUtil.asJson(userSyncFrontendService.getConnectorDescriptions())).cacheControl(ccNoCache).build();
    }

    /** User Sync's initial part of the frontend state, under {@code us}. */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/state")
    public Response getFrontendState(@Context final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // A fresh map that the service fills in place; the whole map, with whatever keys it added,
        // is then serialized.
        final Map<String, Object> frontendState = new HashMap<>();
        userSyncFrontendService.addUserSyncFrontendState(frontendState);
        return Response.ok(JSONUtil.asJson(frontendState)).cacheControl(ccNoCache).build();
    }
}
