/*
 * Handles a POST that builds a new identity provider configuration from a JSON body holding the
 * caller's current configuration. The caller must be a system administrator. The new entry gets an
 * id one above the highest existing id and a weight ten above the highest existing weight. It is
 * created by NewIdpConfigurationProvider for the requested protocol and IdP type and returned as
 * JSON. The method reads the submitted configuration but does not change it.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.Utils;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/newidp")
public class NewIdpResource {
    private final NewIdpConfigurationProvider newIdpConfigurationProvider;
    private final PrivilegeChecker privilegeChecker;
    /**
     * Used only to bind the raw request body to NewIdPInformation.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Inject
    public NewIdpResource(NewIdpConfigurationProvider newIdpConfigurationProvider, PrivilegeChecker privilegeChecker) {
        this.newIdpConfigurationProvider = newIdpConfigurationProvider;
        this.privilegeChecker = privilegeChecker;
    }

    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response createNewIdP(String newIdPInformationString, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, IOException {
        // Runs before the body is parsed, so a non-admin request fails with
        // InsufficientUserPrivilegeException and the payload is never read.
        this.privilegeChecker.checkSysAdmin(request);
        var newIdPInformation = objectMapper.readValue(newIdPInformationString, NewIdPInformation.class);
        var configurationData = newIdPInformation.currentConfigurationData;
        // Without currentConfigurationData or protocolType nothing can be derived, so the response
        // is 400 with an empty body; idpType alone may be absent.
        if (configurationData == null || newIdPInformation.protocolType == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        CommonIdpConfigurationData newIdpConfig = null;
        IdPType idpType;
        // A missing idpType falls back to OTHER instead of being rejected.
        if (newIdPInformation.idpType == null) {
            idpType = IdPType.OTHER;
        } else {
            idpType = newIdPInformation.idpType;
        }
        // Example: existing ids 1, 2 and 5 give a max of 5, so the new id is 6; an empty list hits
        // orElse(0) and yields id 1.
        int maxId = configurationData.idpConfigurations.stream().mapToInt(idp -> idp.id).max().orElse(0);
        // Example: weights 10 and 20 give 30 for the new entry; with no entries the weight is 10.
        int maxWeight = configurationData.idpConfigurations.stream().mapToInt(idp -> idp.weight).max().orElse(0);

        newIdpConfig = this.newIdpConfigurationProvider.createNewIdPConfiguration(newIdPInformation.protocolType, idpType, maxId + 1, maxWeight + 10);

        return Response.ok().entity(Utils.asJson(newIdpConfig)).build();
    }

    /**
     * Request body shape; Jackson fills these public fields by their JSON property names.
     */
    public static class NewIdPInformation {
        public ConfigurationData currentConfigurationData;
        public IdPType idpType;
        public ProtocolType protocolType;
    }

}
