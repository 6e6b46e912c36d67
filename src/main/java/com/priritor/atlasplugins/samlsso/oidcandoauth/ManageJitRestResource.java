/*
 * Handles a POST at /managejit that sets up a just-in-time user connector for an identity
 * provider. The handler first requires a system administrator. It then reads a JSON body with
 * idpType, idpName and protocolType and loads an attribute-transformation preset chosen by
 * protocol and IdP type. Next it asks the connector service to create a JitConnector, builds that
 * connector's configuration (a unique name, a newly created directory, the preset and the lookup
 * attribute) and applies it by the connector's unique id. Creation has to come first, because
 * configuring needs the id and the configuration object that creation produces. Missing input or a
 * missing preset gives 400, connector failures give 500, and success returns the new id plus the
 * connector list.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.priritor.atlasplugins.samlsso.ResourceLoader;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.frontend.SamlSsoConfigurationService;
import com.priritor.atlasplugins.samlsso.servlet.ErrorResponse;

import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.builtin.jit.JitConnector;
import de.priritor.usersync.builtin.jit.JitConnectorConfiguration;
import de.priritor.usersync.builtin.jit.JitConnectorConfigurationImpl;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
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

@Path("/managejit")
@Component
public class ManageJitRestResource {

    /**
     * Keys expected in the JSON request body. Only PROTOCOL_TYPE is public.
     */
    private static final String IDP_TYPE = "idpType";
    private static final String IDP_NAME = "idpName";
    public static final String PROTOCOL_TYPE = "protocolType";
    private final SamlSsoConfigurationService samlSsoConfigurationService;
    private final PrivilegeChecker privilegeChecker;
    private final ConnectorService connectorService;

    /**
     * All three collaborators are injected and are used for every request.
     */
    @Inject
    public ManageJitRestResource(ConnectorService connectorService, PrivilegeChecker privilegeChecker, SamlSsoConfigurationService samlSsoConfigurationService)
    {
        this.privilegeChecker = privilegeChecker;
        this.connectorService = connectorService;
        this.samlSsoConfigurationService = samlSsoConfigurationService;
    }

    /**
     * The privilege check runs before the body is parsed, so a non-admin gets no validation
     * feedback at all. Each error response and the success response carry the no-cache header.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createJitConnector(String jsonStr, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, DirectoryNameExistsAlreadyException, InvalidOperationException, JsonProcessingException {
        privilegeChecker.checkSysAdmin(request);
        Map<String, String> postBody = JSONUtil.deserializeMap(jsonStr, String.class, String.class);
        // An empty JSON object is rejected before any field checks.
        if(postBody.isEmpty())
        {
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.asJson(new ErrorResponse("No body in request to backend"))).cacheControl(Utils.ccNoCache).build();
        }

        // The required fields are checked in the order idpType, idpName, protocolType, and only
        // the first failure is reported. For example, the body {"idpType":"x"} gets "No idpName in
        // request to backend". A key that is present with an empty value fails the same way as a
        // missing key.
        if(!postBody.containsKey(IDP_TYPE) || StringUtil.isNullOrEmpty(postBody.get(IDP_TYPE)))
        {
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.asJson(new ErrorResponse("No idpType in request to backend"))).cacheControl(Utils.ccNoCache).build();
        }

        if(!postBody.containsKey(IDP_NAME) || StringUtil.isNullOrEmpty(postBody.get(IDP_NAME)))
        {
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.asJson(new ErrorResponse("No idpName in request to backend"))).cacheControl(Utils.ccNoCache).build();
        }

        if(!postBody.containsKey(PROTOCOL_TYPE) || StringUtil.isNullOrEmpty(postBody.get(PROTOCOL_TYPE)))
        {
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.asJson(new ErrorResponse("No protocolType in request to backend"))).cacheControl(Utils.ccNoCache).build();
        }

        // The trimmed values are used both to build the preset path and to build the connector
        // name.
        String protocolType = postBody.get(PROTOCOL_TYPE).trim();
        String idpType = postBody.get(IDP_TYPE).trim();
        String idpName = postBody.get(IDP_NAME).trim();
        // The preset is resolved from the resource
        // data/jitConnectors/<protocolType>/<idpType>.json. For example, protocolType "oidc" with
        // idpType "generic" reads data/jitConnectors/oidc/generic.json.
        List<AttributeTransformationConfig> presetToUse = loadPreset(protocolType, idpType);

        // This check can't tell an absent resource from one that deserializes to an empty list.
        // Both give this 400.
        if(presetToUse.isEmpty())
        {
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.asJson(new ErrorResponse("Could not load preset"))).cacheControl(Utils.ccNoCache).build();
        }

        Connector<JitConnectorConfiguration> connector = null;
        // A failed creation stops the request before any directory is created.
        try {
            connector = connectorService.create(JitConnector.class);
        } catch (ConnectorFactoryNotAvailableException | ConfigurationFailedException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(Utils.asJson(new ErrorResponse("Cannot create connector " + e.getMessage()))).cacheControl(Utils.ccNoCache).build();
        }

        // Building the configuration also creates a directory. DirectoryNameExistsAlreadyException
        // and InvalidOperationException from this step are not caught here and propagate out of
        // the method.
        JitConnectorConfigurationImpl config = configureConnector(connector, idpName, idpType, presetToUse);
        try {
            // The configuration is applied by the unique id of the connector created above. Its
            // three checked exceptions become a 500 that includes the exception message.
            connectorService.configure(connector.getUniqueId(), config);
        } catch (ConfigurationFailedException | ConnectorNotFoundException | ConnectorFactoryNotAvailableException e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(Utils.asJson(new ErrorResponse("Something went wrong when configuring the connector " + e.getMessage()))).cacheControl(Utils.ccNoCache).build();
        }

        Map<String, Object> resp = new HashMap<>();
        resp.put("uniqueId", connector.getUniqueId());
        // The connector list is built after configuration has been applied.
        resp.put("newConnectors", samlSsoConfigurationService.createConnectorList());

        return Response.ok().entity(Utils.asJson(resp)).cacheControl(Utils.ccNoCache).build();
    }

    /**
     * Casts the connector's configuration to JitConnectorConfigurationImpl, so the cast throws if
     * the connector returns another implementation. The base name "Jit for <idpName> (<idpType>)"
     * (for example "Jit for Corp (oidc)") is made unique by the connector service. A directory is
     * created under that name, and its id is stored on the configuration. Users are looked up by
     * the attribute "auth_attribute".
     */
    @Nonnull
    private JitConnectorConfigurationImpl configureConnector(@Nonnull Connector<JitConnectorConfiguration> toConfigure, @Nonnull String idpName, @Nonnull String idpType, @Nonnull List<AttributeTransformationConfig> presetToUse) throws InvalidOperationException, DirectoryNameExistsAlreadyException {

        JitConnectorConfigurationImpl config = (JitConnectorConfigurationImpl) toConfigure.getConfiguration();
        String connectorName = connectorService.makeDirectoryNameUnique("Jit for " + idpName + " (" + idpType + ")");
        config.setName(connectorName);
        long dirId = connectorService.createDirectory(connectorName, "");
        config.setDirectoryId(dirId);
        config.setAttributeTransformationConfigs(presetToUse);
        config.setFindByAttributeName("auth_attribute");
        return config;
    }

    /**
     * Returns an empty list when the resource does not exist, and otherwise deserializes the
     * resource's JSON as a list of transformation configs.
     */
    @Nonnull
    private List<AttributeTransformationConfig> loadPreset(@Nonnull String protocolType, @Nonnull String idpType)
    {
        String path = "data/jitConnectors/" + protocolType + "/" + idpType + ".json";
        if(!ResourceLoader.exists(path))
        {
            return Collections.emptyList();
        }
        return JSONUtil.deserializeList(ResourceLoader.load(path), AttributeTransformationConfig.class);
    }
}
