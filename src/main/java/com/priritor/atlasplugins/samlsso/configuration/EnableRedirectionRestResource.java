/*
 * A REST resource under /redirection that reports and toggles redirection of the login page to SSO
 * on the shared RunningConfiguration. GET returns the current state without a privilege check.
 * Both PUT endpoints require sysadmin rights and answer 304 when the state already matches.
 * Otherwise they change the flag, store it and fire a configuration-updated event. Turning
 * redirection on is allowed only while the configuration is valid.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.priritor.atlasplugins.samlsso.Utils;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Path("/redirection")
@Component
public class EnableRedirectionRestResource {

    private final RunningConfiguration pluginConfiguration;
    private final PrivilegeChecker privilegeChecker;

    @Inject
    public EnableRedirectionRestResource(PrivilegeChecker privilegeChecker, RunningConfiguration pluginConfiguration) {
        this.privilegeChecker = privilegeChecker;
        this.pluginConfiguration = pluginConfiguration;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response status() throws JsonProcessingException {
        // The status message is derived only from the flag.
        boolean status = pluginConfiguration.isRedirectToSso();
        String message = status ? "Redirection is enabled" : "Redirection is disabled";
        return Response.ok(Utils.asJson(new EnableRedirectionResult(message, status))).cacheControl(Utils.ccNoCache).build();
    }

    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/off")
    public Response disableRedirection(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException, JsonProcessingException {
        // Throws before anything is read or written if the caller is not a sysadmin.
        privilegeChecker.checkSysAdmin(request);

        if (!pluginConfiguration.isRedirectToSso()) {
            return Response.notModified().cacheControl(Utils.ccNoCache).build();
        }

        // The state is read through isRedirectToSso but written through setOverrideLoginUrl, so
        // changing either accessor changes what these endpoints toggle; disabling has no validity
        // check.
        pluginConfiguration.setOverrideLoginUrl(false);

        pluginConfiguration.store();
        pluginConfiguration.fireConfigurationUpdated();

        return Response.ok(Utils.asJson(new EnableRedirectionResult("Redirection has been disabled", false))).cacheControl(Utils.ccNoCache).build();
    }

    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/on")
    public Response enableRedirection(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException, JsonProcessingException {
        privilegeChecker.checkSysAdmin(request);

        if (pluginConfiguration.isRedirectToSso()) {
            return Response.notModified().cacheControl(Utils.ccNoCache).build();
        }

        // Enabling redirection needs a valid configuration; otherwise the response is a 500 whose
        // status false says redirection stays off.
        if (pluginConfiguration.isValid()) {
            pluginConfiguration.setOverrideLoginUrl(true);
            // The setting is persisted before the update event is fired, in the same order as on
            // the disable path.
            pluginConfiguration.store();
            pluginConfiguration.fireConfigurationUpdated();
            return Response.ok(Utils.asJson(new EnableRedirectionResult("Redirection has been enabled.", true))).cacheControl(Utils.ccNoCache).build();
        }

        return Response.serverError().entity(Utils.asJson(new EnableRedirectionResult("Configuration is invalid, redirection has NOT been enabled.", false))).cacheControl(Utils.ccNoCache).build();
    }

    /**
     * Immutable JSON body; the getters expose the values as "message" and "status" for
     * serialisation.
     */
    public static class EnableRedirectionResult {

        private final String message;
        private final boolean status;

        public EnableRedirectionResult(String message, boolean status) {
            this.message = message;
            this.status = status;
        }

        public String getMessage() {
            return message;
        }

        public boolean isStatus() {
            return status;
        }

    }

}
