/*
 * Exposes the plugin configuration under the config path for reading, full replacement, partial
 * patching and clearing. Every endpoint first requires a system administrator. PUT and PATCH share
 * one pipeline: build a ConfigurationData, validate it, then apply it through
 * RunningConfiguration.update inside the transaction template. The Boolean that update returns
 * selects a success status or a 500. Most responses carry a no-cache header, so clients re-read
 * the configuration after a change.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import static de.priritor.commons.util.JSONUtil.applyMergePatch;
import static de.priritor.commons.util.JSONUtil.applyPatch;
import static de.priritor.commons.util.JSONUtil.asJson;
import static de.priritor.commons.util.JSONUtil.asJsonNode;
import static de.priritor.commons.util.JSONUtil.fromJson;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;

import de.priritor.commons.util.JSONUtil.JsonPatchFailedException;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.commons.validate.api.Validator;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.builtin.scim.rest.PATCH;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/")
@Component
public class PluginConfigurationRestResource {

    /**
     * Shared by PUT and PATCH, both as the log line and as the JSON message when update does not
     * report success.
     */
    private static final String MSG_UPDATE_FAILED = "Updating configuration failed, check logfiles for more details";
    private static final Logger logger = LoggerFactory.getLogger(PluginConfigurationRestResource.class);
    private final TransactionTemplate transactionTemplate;
    private final RunningConfiguration runningConfiguration;
    /**
     * Typed as the generic interface with a Void context, which is why both call sites pass null
     * as the second argument.
     */
    private final Validator<ConfigurationData, Void> configurationDataValidator;
    private final JsonConfigurationLoader jsonConfigurationLoader;
    private final PrivilegeChecker privilegeChecker;

    @Inject
    public PluginConfigurationRestResource(RunningConfiguration runningConfiguration, PrivilegeChecker privilegeChecker,
                                           JsonConfigurationLoader jsonConfigurationLoader, ConfigurationDataValidator configurationDataValidator, @ComponentImport TransactionTemplate transactionTemplate) {
        logger.debug("Constructing PluginConfigurationRestResource");
        this.runningConfiguration = runningConfiguration;
        this.jsonConfigurationLoader = jsonConfigurationLoader;
        this.privilegeChecker = privilegeChecker;
        this.transactionTemplate = transactionTemplate;
        this.configurationDataValidator = configurationDataValidator;
    }

    @GET
    @Path("config")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getConfig(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException, JsonProcessingException {
        // Privilege check comes before any configuration is read.
        this.privilegeChecker.checkSysAdmin(request);

        // The read runs through transactionTemplate.execute, and the result is serialized with
        // Utils.asJson and marked no-cache.
        return Response.ok(Utils.asJson(transactionTemplate.execute(runningConfiguration::getConfigurationData))).cacheControl(Utils.ccNoCache).build();
    }

    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @ReadOnlyAccessAllowed
    @Path("config")
    public Response updateConfig(String configJsonString, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, JsonProcessingException {
        this.privilegeChecker.checkSysAdmin(request);

        ConfigurationData config;
        try {
            // The loader also receives the host product from the running configuration, so the
            // same JSON may load differently per product; a ConfigurationLoadException is answered
            // with 500 and the exception message, not 400.
            config = this.jsonConfigurationLoader.load(configJsonString, this.runningConfiguration.getHostProduct());
        } catch (ConfigurationLoadException e) {
            if (logger.isErrorEnabled()) {
                logger.error("Parsing configuration from JSON failed: ", e);
            }
            return Response.serverError().entity(Utils.createMessageForJson("Parsing configuration failed: " + e.getMessage())).cacheControl(Utils.ccNoCache).build();
        }

        // The version must equal CURRENT_VERSION exactly; a configuration with any other version,
        // older or newer, is rejected with 400 before validation runs.
        if (config.version != ConfigurationData.CURRENT_VERSION) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.createMessageForJson("Updating configuration failed, the configuration version does not correspond to the current version " + ConfigurationData.CURRENT_VERSION)).cacheControl(Utils.ccNoCache).build();
        }

        // null is the Void validation context.
        var validationResult = configurationDataValidator.validate(config, null);

        if (!validationResult.isValid()) {
            if (logger.isErrorEnabled()) {
                logger.error("Configuration data is not valid: {}", validationResult);
            }

            // The body is the serialized ValidationResult itself, so the client receives the
            // validator's full output.
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.asJson(validationResult)).cacheControl(Utils.ccNoCache).build();
        }

        // execute returns a boxed Boolean; Boolean.TRUE.equals treats both false and null as a
        // failed update.
        Boolean updateResult = transactionTemplate.execute(() -> runningConfiguration.update(config));
        if (Boolean.TRUE.equals(updateResult)) {
            // A successful PUT returns 204 with no body, while a successful PATCH returns the
            // stored configuration.
            return Response.noContent().cacheControl(Utils.ccNoCache).build();
        } else {
            logger.error(MSG_UPDATE_FAILED);
            return Response.serverError().cacheControl(Utils.ccNoCache).entity(Utils.createMessageForJson(MSG_UPDATE_FAILED)).build();
        }
    }

    @DELETE
    @ReadOnlyAccessAllowed
    @Path("/config")
    public Response deleteConfig(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        this.privilegeChecker.checkSysAdmin(request);
        logger.warn("received a DELETE-request");
        // Calls clear directly, with no validation step and outside transactionTemplate, then
        // answers 204.
        this.runningConfiguration.clear();
        return Response.noContent().cacheControl(Utils.ccNoCache).build();
    }


    /**
     * Accepts three media types: only application/json-patch+json is applied as a list of JSON
     * Patch operations, and the other two, including plain application/json, are applied as a JSON
     * Merge Patch document.
     */
    @PATCH
    @Consumes({MediaType.APPLICATION_JSON, "application/merge-patch+json", "application/json-patch+json"})
    @Produces({MediaType.APPLICATION_JSON})
    @ReadOnlyAccessAllowed
    @Path("/config")
    public Response patchConfig(String patchForConfigurationJson, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
        this.privilegeChecker.checkSysAdmin(request);

        // An empty or null body is rejected with 400 and a literal JSON message before the stored
        // configuration is read.
        if (patchForConfigurationJson == null || patchForConfigurationJson.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity("{ \"message\" : \"configuration patch must not be null or empty\" }").cacheControl(Utils.ccNoCache).build();
        }

        JsonNode patchedJson;
        // The current configuration is turned into a JSON tree so either patch style can run on it
        // and the result can be compared with it.
        var existingConfigurationJson = asJsonNode(runningConfiguration.getConfigurationData());

        var contentType = request.getContentType();
        try {
            // contains instead of equals still matches when parameters such as a charset follow
            // the media type; a missing Content-Type header falls through to merge patch.
            if (contentType != null && contentType.contains("application/json-patch+json")) {
                patchedJson = applyPatch(existingConfigurationJson, asJsonNode(patchForConfigurationJson));
            } else {
                patchedJson = applyMergePatch(existingConfigurationJson, asJsonNode(patchForConfigurationJson));
            }
        } catch (JsonPatchFailedException e) {
            // A patch that cannot be applied, for example an operation on a missing path, yields
            // 400 with the failure text.
            return Response.status(Response.Status.BAD_REQUEST).entity(Utils.createMessageForJson("Patch failed:" + e.getMessage())).build();
        }

        // Tree equality means a patch that changes nothing, such as the merge patch {}, returns
        // 304 and skips validation and update.
        if (existingConfigurationJson.equals(patchedJson)) {
            return Response.status(Response.Status.NOT_MODIFIED).build();
        }

        // The patched tree is mapped straight to ConfigurationData with fromJson, not through
        // JsonConfigurationLoader.
        ConfigurationData patchedConfig = fromJson(patchedJson, ConfigurationData.class);


        var validationResult = configurationDataValidator.validate(patchedConfig, null);

        if (!validationResult.isValid()) {
            if (logger.isErrorEnabled()) {
                logger.error("Configuration data is not valid: {}", validationResult);
            }

            return Response.status(Response.Status.BAD_REQUEST).entity(asJson(validationResult)).cacheControl(Utils.ccNoCache).build();
        }

        // Same transactional update and Boolean handling as in updateConfig.
        Boolean updateResult = transactionTemplate.execute(() -> runningConfiguration.update(patchedConfig));
        if (Boolean.TRUE.equals(updateResult)) {
            // The body is re-read from runningConfiguration after the update, not taken from
            // patchedConfig, so it shows what was actually stored.
            return Response.ok(asJson(runningConfiguration.getConfigurationData())).cacheControl(Utils.ccNoCache).build();
        } else {
            logger.error(MSG_UPDATE_FAILED);
            return Response.serverError().cacheControl(Utils.ccNoCache).entity(Utils.createMessageForJson(MSG_UPDATE_FAILED)).build();
        }
    }
}
