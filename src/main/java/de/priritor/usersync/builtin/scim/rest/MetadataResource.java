/*
 * Serves fixed SCIM discovery documents for a connector path: resource types, schemas and the
 * service provider configuration. Each GET reads its JSON body from the classpath and adds the
 * shared ccNoCache cache control. Each document path also accepts POST, only to answer 405 Method
 * Not Allowed with no body. The connectorId path segment is declared, but no method reads it, so
 * every connector gets the same documents. The class allows anonymous access.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

import static de.priritor.reconfigure.Utils.readFromClasspath;
import static de.priritor.usersync.builtin.scim.rest.AbstractResource.ccNoCache;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@SuppressWarnings("squid:S1192") // string constant "application/scim+json"
@Path("usersync/connector/{connectorId}/scim/v2")
@AnonymousAllowed
@UnrestrictedAccess
@Component
public class MetadataResource {

    @GET
    @Path("ResourceTypes")
    @Produces({APPLICATION_JSON, "application/scim+json"})
    public Response getResourceTypes() {
        // The file is read again on each request rather than held in memory. The response is
        // served as plain JSON or as application/scim+json, depending on what the client accepts.
        return Response.ok(readFromClasspath("/scim/ResourceTypes.json")).cacheControl(ccNoCache).build();
    }

    @POST
    @Path("ResourceTypes")
    public Response postResourceTypes() {
        return Response.status(HttpServletResponse.SC_METHOD_NOT_ALLOWED).cacheControl(ccNoCache).build();
    }

    @GET
    @Path("Schemas")
    @Produces({APPLICATION_JSON, "application/scim+json"})
    public Response getSchemas() {
        return Response.ok(readFromClasspath("/scim/Schemas.json")).cacheControl(ccNoCache).build();
    }

    @POST
    @Path("Schemas")
    public Response postSchemas() {
        return Response.status(HttpServletResponse.SC_METHOD_NOT_ALLOWED).cacheControl(ccNoCache).build();
    }

    @GET
    @Path("ServiceProviderConfig")
    @Produces({APPLICATION_JSON, "application/scim+json"})
    public Response getServiceProviderConfig() {
        return Response.ok(readFromClasspath("/scim/ServiceProviderConfig.json")).cacheControl(ccNoCache).build();
    }

    @POST
    @Path("ServiceProviderConfig")
    public Response postServiceProviderConfig() {
        return Response.status(HttpServletResponse.SC_METHOD_NOT_ALLOWED).cacheControl(ccNoCache).build();
    }


}
