/*
 * Offers two sysadmin-only PUT endpoints that try out candidate email-domain or header rules. The
 * JSON body carries the rule list and a test value. These run through the same selector methods
 * used for real selection, with the configured regex timeout, and the resulting id comes back as
 * JSON with no caching.
 */
package com.priritor.atlasplugins.samlsso.idpselection;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;

import java.io.IOException;
import java.util.Collections;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Path("/testidpselection")
@Component
public class IdpSelectionTestResource {

    private final IdpByRequestHeaderSelector idpByRequestHeaderSelector;
    private final IdpByEmailDomainSelector idpByEmailDomainSelector;
    private final RunningConfiguration pluginConfiguration;
    private final PrivilegeChecker privilegeChecker;
    /**
     * Used only to parse the request bodies; responses are built through Utils.asJson.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Inject
    public IdpSelectionTestResource(IdpByRequestHeaderSelector idpByRequestHeaderSelector, IdpByEmailDomainSelector idpByEmailDomainSelector, RunningConfiguration pluginConfiguration, PrivilegeChecker privilegeChecker) {
        this.idpByRequestHeaderSelector = idpByRequestHeaderSelector;
        this.idpByEmailDomainSelector = idpByEmailDomainSelector;
        this.pluginConfiguration = pluginConfiguration;
        this.privilegeChecker = privilegeChecker;
    }

    @Path("/email")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response testEmailDomains(String testDataString, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, IOException {
        // checkSysAdmin can throw InsufficientUserPrivilegeException, which leaves the method
        // before the body is parsed.
        privilegeChecker.checkSysAdmin(request);

        EmailTestData testData = objectMapper.readValue(testDataString, EmailTestData.class);

        // The rules come from the body, not the stored configuration, so they can be tried before
        // saving. A blank test value yields 0.
        int result = idpByEmailDomainSelector.selectIdpByEmailDomain(testData.testValue, testData.lines, pluginConfiguration.getRegexTimeout());
        return Response.ok(Utils.asJson(new TestResult(result, ""))).cacheControl(Utils.ccNoCache).build();
    }

    @Path("/header")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response testHeader(String testDataString, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, IOException {
        privilegeChecker.checkSysAdmin(request);

        HeaderTestData testData = objectMapper.readValue(testDataString, HeaderTestData.class);

        // Lowercasing matches the lowercased rule names the selector looks up. A null name stays a
        // null key in the singleton map, which no named rule can match, so the result is 0.
        if (testData.name != null) {
            testData.name = testData.name.toLowerCase();
        }
        // The map holds only the tested header. The dummy tracker takes the match and warning
        // messages the selector writes.
        int result = idpByRequestHeaderSelector.selectIdPbyRequestHeaderList(
                Collections.singletonMap(testData.name, testData.value), testData.lines, AuthenticationTracker.createDummy());
        return Response.ok(Utils.asJson(new TestResult(result, ""))).cacheControl(Utils.ccNoCache).build();

    }

}
