/*
 * Serves notifications over JAX-RS under /usersync/notifications, calling checkSysAdmin before
 * NotificationService is touched. The listing endpoints return all notifications or those of one
 * contextId, wrapped in RestfulTableResultEntity. A single notification is addressed by contextId
 * and messageId, and deleting it acknowledges it through the service.
 */
package de.priritor.usersync.rest;

import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.api.RestfulTableResultEntity;
import de.priritor.usersync.api.Notification;
import de.priritor.usersync.api.NotificationService;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/usersync/notifications")
public class NotificationRestResource {

    /**
     * Used only on the single-notification success response; the list responses are built by
     * RestfulTableResultEntity.toResponse.
     */
    private static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");

    private final PrivilegeChecker privilegeChecker;
    private final NotificationService notificationService;

    @Inject
    public NotificationRestResource(PrivilegeChecker privilegeChecker, NotificationService notificationService) {
        this.privilegeChecker = privilegeChecker;
        this.notificationService = notificationService;
    }

    /**
     * The path "/" maps to the class path itself; the whole result of getAll() is returned without
     * paging.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/")
    public Response getAllNotifications(@Context final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        return new RestfulTableResultEntity<>(notificationService.getAll()).toResponse();
    }

    /**
     * Same table shape as the full list, but the service filters it to the given contextId.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{contextId}")
    public Response getNotificationsPerConnector(@PathParam("contextId") final String contextId, @Context final HttpServletRequest request)
            throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        return new RestfulTableResultEntity<>(notificationService.getAll(contextId)).toResponse();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{contextId}/{messageId}")
    public Response getNotification(@PathParam("contextId") final String contextId, @PathParam("messageId") final String messageId,
                                    @Context final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        final Notification notification = this.notificationService.get(contextId, messageId);
        // A null from the service means there is no notification for that contextId and messageId
        // pair, and the endpoint answers 404.
        if (notification == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok(JSONUtil.asJson(notification)).cacheControl(ccNoCache).build();
    }

    @DELETE
    @Path("/{contextId}/{messageId}")
    public Response deleteNotification(@PathParam("contextId") final String contextId, @PathParam("messageId") final String messageId,
                                       @Context final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // Deleting means acknowledging, and 204 is returned whenever ack returns normally.
        this.notificationService.ack(contextId, messageId);
        return Response.status(Response.Status.NO_CONTENT).build();
    }
}
