/*
 * REST endpoint at /testdata that returns generated fake users for a posted test connector
 * configuration. The caller must pass a sysadmin check before the body is parsed. Users come from
 * the same generator the connector uses and are returned as JSON without being stored or synced.
 */
package de.priritor.usersync.builtin.testconnector;

import de.priritor.atlasuser.impl.SimpleCancelHandle;
import de.priritor.commons.data.ListStructuredData;
import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/testdata")
public class TestConnectorRestResource {

    private final PrivilegeChecker privilegeChecker;

    @Inject
    public TestConnectorRestResource(PrivilegeChecker privilegeChecker) {
        this.privilegeChecker = privilegeChecker;
    }

    @Consumes("application/json")
    @Produces("application/json")
    @POST
    @Path("/")
    public Response createTestdata(String testConnectorConfigurationJson, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        // Runs before any parsing, so a caller without sysadmin rights gets the privilege
        // exception and no work is done.
        privilegeChecker.checkSysAdmin(request);
        TestConnectorConfiguration testConnectorConfiguration = JSONUtil.fromJson(testConnectorConfigurationJson, TestConnectorConfiguration.class);
        // Only the count, group count and email domain from the configuration are used; a fresh
        // cancel handle is created for each request.
        ListStructuredData testdata = TestUserCreator.createFakeUsers(testConnectorConfiguration.getCount(), testConnectorConfiguration.getGroupCount(), testConnectorConfiguration.getEmailDomain(), new SimpleCancelHandle());
        return Response.ok().entity(JSONUtil.asJson(testdata)).build();
    }
}
