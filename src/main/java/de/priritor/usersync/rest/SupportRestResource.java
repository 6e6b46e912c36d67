/*
 * Produces support information as JSON under /usersync/support for system administrators. With the
 * default id "all" it asks SupportInformationGenerator for the full report; otherwise it asks for
 * the report of the connector with that id. The sanitize flag, true unless the query says
 * otherwise, is passed through to the generator.
 */
package de.priritor.usersync.rest;

import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorSupportInformation;
import de.priritor.usersync.api.SupportInformationGenerator;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component("userSyncSupportRestResource")
@Path("/usersync/support")
public class SupportRestResource {

    /**
     * Keeps clients and proxies from caching generated support reports.
     */
    private static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");

    private final PrivilegeChecker privilegeChecker;
    private final SupportInformationGenerator supportInformationGenerator;

    @Inject
    public SupportRestResource(PrivilegeChecker privilegeChecker, SupportInformationGenerator supportInformationGenerator) {
        this.privilegeChecker = privilegeChecker;
        this.supportInformationGenerator = supportInformationGenerator;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response generateSupportInformation(@DefaultValue("true") @QueryParam("sanitize") boolean sanitize,
                                               @DefaultValue("all") @QueryParam("id") String id,
                                               @Context final HttpServletRequest request) throws InsufficientUserPrivilegeException {
        privilegeChecker.checkSysAdmin(request);
        // Only the exact string "all" selects the full report; any other value, including "ALL",
        // is treated as a connector id.
        if (id.equals("all")) {
            return Response.ok(JSONUtil.asJson(supportInformationGenerator.generate(sanitize))).cacheControl(ccNoCache).build();
        } else {
            ConnectorSupportInformation connectorSupportInformation = supportInformationGenerator.generate(id, sanitize);
            // A null result means no connector matched the id, and the endpoint answers 404
            // without the cache header.
            if (connectorSupportInformation == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            return Response.ok(JSONUtil.asJson(supportInformationGenerator.generate(id, sanitize))).cacheControl(ccNoCache).build();
        }
    }

}
