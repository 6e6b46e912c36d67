/*
 * A REST resource under /nosso that reads and toggles the nosso flag on the shared
 * RunningConfiguration. GET reports the current flag without a privilege check. PUT /off and PUT
 * /on first require sysadmin rights, answer 304 when the flag is already in the requested state,
 * and otherwise set the flag, persist it and fire a configuration-updated event. Every response is
 * marked no-cache, and bodies are JSON-serialised EnableNossoResult objects.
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

@Path("/nosso")
@Component
public class EnableNossoRestResource {

    private final RunningConfiguration pluginConfiguration;
    private final PrivilegeChecker privilegeChecker;

    @Inject
    public EnableNossoRestResource(PrivilegeChecker privilegeChecker, RunningConfiguration pluginConfiguration) {
        this.privilegeChecker = privilegeChecker;
        this.pluginConfiguration = pluginConfiguration;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response status() throws JsonProcessingException {
        boolean status = pluginConfiguration.isNossoEnabled();
        // The message is derived only from the flag, so GET never fails on configuration state.
        String message = status ? "Nosso is enabled" : "Nosso is disabled";
        return Response.ok(Utils.asJson(new EnableNossoResult(message, status))).cacheControl(Utils.ccNoCache).build();
    }

    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/off")
    public Response disableNosso(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException, JsonProcessingException {
        // Runs before any state is read; a failing check throws
        // InsufficientUserPrivilegeException, so nothing is changed or revealed.
        privilegeChecker.checkSysAdmin(request);

        if (!pluginConfiguration.isNossoEnabled()) {
            return Response.notModified().cacheControl(Utils.ccNoCache).build();
        }

        // Nosso can be turned off only while the configuration is valid; otherwise the response is
        // a 500 whose status true says nosso is still on.
        if (pluginConfiguration.isValid()) {
            pluginConfiguration.setNossoEnabled(false);
            // The flag is persisted first and then the update event is fired.
            pluginConfiguration.store();
            pluginConfiguration.fireConfigurationUpdated();

            return Response.ok(Utils.asJson(new EnableNossoResult("Nosso has been disabled", false))).cacheControl(Utils.ccNoCache).build();
        }

        return Response.serverError().entity(Utils.asJson(new EnableNossoResult("Configuration is invalid, nosso has NOT been disabled.", true))).cacheControl(Utils.ccNoCache).build();
    }

    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/on")
    public Response enableNosso(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException, JsonProcessingException {
        // Enabling uses the generic privilege check with the sysadmin privilege, and unlike
        // disabling it does not require isValid.
        privilegeChecker.checkPrivileges(request, privilegeChecker.getPrivilegeFactory().isSysadmin());

        if (pluginConfiguration.isNossoEnabled()) {
            return Response.notModified().cacheControl(Utils.ccNoCache).build();
        }

        pluginConfiguration.setNossoEnabled(true);
        pluginConfiguration.store();
        pluginConfiguration.fireConfigurationUpdated();
        return Response.ok(Utils.asJson(new EnableNossoResult("Nosso has been enabled.", true))).cacheControl(Utils.ccNoCache).build();
    }

    /**
     * JSON body for every response; its public fields are serialised as "message" and "status",
     * where status is the nosso flag after the call.
     */
    public static class EnableNossoResult {

        public String message;
        public boolean status;

        public EnableNossoResult(String message, boolean status) {
            this.message = message;
            this.status = status;
        }

    }

}
