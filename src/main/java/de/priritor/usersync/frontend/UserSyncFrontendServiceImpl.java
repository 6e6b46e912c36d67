/*
 * Backs the user sync admin UI. It validates JSON fragments of frontend state sent from the admin
 * or usersync UI, and it builds the initial "us" state block and the per-connector descriptions.
 * Validation parses the fragment with one shared Jackson mapper, dispatches on the state path, and
 * hands connector-specific checks to the injected connector service, which collects errors in a
 * ValidationResult. Factory lists and descriptions are read fresh from the connector factory
 * registry on each call. The dynamic frontend provider is built once from that same registry in
 * the constructor.
 */
package de.priritor.usersync.frontend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.LabelValue;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorServiceWithJsonNodeMethods;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.api.cleanup.GroovyCleanupDecider;
import de.priritor.usersync.rest.entities.ConnectorFactoryEntity;
import de.priritor.usersync.rest.entities.SyncSingleUserEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UserSyncFrontendServiceImpl implements UserSyncFrontendService {

    private static final Logger logger = LoggerFactory.getLogger(UserSyncFrontendServiceImpl.class);

    private final ConnectorFactoryRegistry connectorFactoryRegistry;
    private final UserSyncDynamicFrontendProvider dynamicFragmentProvider;
    private final ConnectorServiceWithJsonNodeMethods connectorService;
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Inject
    public UserSyncFrontendServiceImpl( ConnectorFactoryRegistry connectorFactoryRegistry,
                                        ConnectorServiceWithJsonNodeMethods connectorService)
    {
        this.connectorFactoryRegistry = connectorFactoryRegistry;
        // The provider is created here from the registry rather than injected, so
        // getDynamicFrontendProvider returns this one instance for the lifetime of the component.
        this.dynamicFragmentProvider = new UserSyncDynamicFrontendProvider(this.connectorFactoryRegistry);

        this.connectorService = connectorService;
    }

    @Override
    public UserSyncDynamicFrontendProvider getDynamicFrontendProvider(){
        return dynamicFragmentProvider;
    }

    @Nullable
    @Override
    public ValidationResult validateFrontendStateFragment(@Nonnull String jsonString, @Nullable String uiPath, @Nullable String frontendStatePath) throws IOException {
        logger.debug("Validating jsonString={} \n uiPath={} , and  frontendStatePath={}", jsonString, uiPath, frontendStatePath);
        // Null means this service gives no verdict, which differs from an empty, passing result.
        // It is returned for fragments from any other UI or without a state path; for example,
        // uiPath "other" with path "us.currentConnector" yields null.
        if ( (!Objects.equals(uiPath, "admin") && !Objects.equals(uiPath, "usersync")) || frontendStatePath == null )
        {
            // Not our business.
            return null;
        }
        final ValidationResult result = ValidationResult.create();
        // Malformed JSON makes readTree throw an IOException, which reaches the caller instead of
        // becoming a validation error.
        JsonNode fragmentNode = objectMapper.readTree(jsonString);

        switch ( frontendStatePath )
        {
            case "us.currentConnector":
                return validateConnector(result, fragmentNode);
            case "us.singleSyncModal":
                return validateIdentifier(result, fragmentNode);
            // Unknown state paths also yield null, and the result created above is then discarded.
            default:
                return null;
        }
    }

    @Nonnull
    private ValidationResult validateConnector(@Nonnull ValidationResult result, @Nonnull JsonNode fragmentNode) {
        final JsonNode idNode = fragmentNode.get("uniqueId");
        if (idNode == null)
        {
            result.addError("Could not read uniqueId");
            return result;
        }
        // asText turns non-text values into their string form, so a numeric uniqueId such as 42
        // becomes "42".
        final String connectorUniqueId = idNode.asText();
        final JsonNode typeNode = fragmentNode.get("type");

        if (typeNode != null) {
            final String type = typeNode.asText();
            final JsonNode configNode = fragmentNode.get("configuration");
            // The connector service writes its own errors into the same result object.
            connectorService.validate(result, type, configNode, connectorUniqueId);
        } else {
            result.addError("Could not read connector type");
        }
        return result;
    }

    /**
     * connectorId must be present at the top level, and syncSingleData.identifier must be a JSON
     * string. Field errors go into a child result registered under "syncSingleData", while a
     * missing connectorId is reported on the top-level result.
     */
    private ValidationResult validateIdentifier(ValidationResult result, JsonNode fragmentNode) {
        String identifierStr = "identifier";
        String syncSingleDataStr = "syncSingleData";

        JsonNode connectorIdNode = fragmentNode.get("connectorId");
        if (connectorIdNode == null) {
            result.addError("Could not read id for validating identifier");
            return result;
        }

        ValidationResult syncSingleDataNodeResult = ValidationResult.create();
        result.add(syncSingleDataStr, syncSingleDataNodeResult);
        JsonNode syncSingleDataNode = fragmentNode.get(syncSingleDataStr);

        if (syncSingleDataNode == null) {
            syncSingleDataNodeResult.addError("Does not contain SyncSingleData Object");
            logger.error("Validation for single user sync failed because there is no SyncSingleData object");
            return result;
        }
        JsonNode identifierNode = syncSingleDataNode.get(identifierStr);
        // textValue is null for any non-textual node, so {"identifier": 123} is treated as missing
        // and gets the mandatory-field message, just like an absent key.
        if (identifierNode == null || identifierNode.textValue() == null) {
            syncSingleDataNodeResult.add(identifierStr, "This field is mandatory");
        } else {
            // The identifier text is wrapped and checked by the connector service against the
            // connector named by connectorId, and that check's result is stored under
            // "identifier".
            syncSingleDataNodeResult.add(identifierStr,
                    connectorService.validateIdentifierForSingleSync( new IdentifierForSingleUserSync( identifierNode.textValue() ), connectorIdNode.asText()));
        }

        return result;
    }

    @Nonnull
    @Override
    public Map<String, Object> getConnectorDescriptions() {
        // Builds a map from connector class name to a small map holding that factory's single-sync
        // input title and description.
        final List<ConnectorFactoryEntity> connectorList = connectorFactoryRegistry.getRegisteredConnectorFactoryEntities();
        final HashMap<String, Object> connectorDescriptions = new HashMap<>();
        connectorList.forEach(c -> {
            // for every connectorFactoryEntity, fetch the wanted informations, and write them to a HashMap connectorDescription
            final Map<String, String> connectorDescription = new HashMap<>();
            connectorDescription.put("singleSyncTitle", c.getSingleSyncInputTitle());
            connectorDescription.put("singleSyncDescription", c.getSingleSyncInputDescription());
            // When several registered factories share one class name, only the first in registry
            // order keeps its description.
            final String connectorType = c.getConnectorClassName();
            // put connectorDescription into the HashMap connectorDescriptions and use connectorClassName as key
            if (!connectorDescriptions.containsKey(connectorType))
                connectorDescriptions.put(connectorType, connectorDescription);
        });
        return connectorDescriptions;
    }

    @Override
    public void addUserSyncFrontendState(@Nonnull Map<String, Object> frontendState) {

        // Everything goes under the "us" key of the given state map, replacing any value already
        // stored there.
        Map<String, Object> usFrontendState = new HashMap<>();

        Map<String, Object> defaults = new HashMap<>();
        // Defaults offered to the UI are the default cleanup decider script and a transformation
        // config created for the "identifier" attribute.
        defaults.put("groovyCleanupDeciderCode", GroovyCleanupDecider.DEFAULT_CODE);
        defaults.put("disableNotFoundLookupTransformation", AttributeTransformationConfig.create("identifier"));

        usFrontendState.put("defaults", defaults);

        // Holds only factories flagged visible, as label/value pairs of name and connector class
        // name. The same list object is stored under both availableFactories and
        // visibleAvailableFactories.
        final List<LabelValue<String>> visibleFactoryList = connectorFactoryRegistry.getRegisteredConnectorFactoryEntities().stream().filter(ConnectorFactoryEntity::isVisible).map(factory -> new LabelValue<>(factory.getName(), factory.getConnectorClassName())).collect(Collectors.toList());
        usFrontendState.put("availableFactories", visibleFactoryList);
        usFrontendState.put("visibleAvailableFactories", visibleFactoryList);
        // The registry is queried a second time here without the visibility filter, so hidden
        // factories appear only in allAvailableFactories.
        final List<LabelValue<String>> factoryListIncludingInvisible = connectorFactoryRegistry.getRegisteredConnectorFactoryEntities().stream().map(factory -> new LabelValue<>(factory.getName(), factory.getConnectorClassName())).collect(Collectors.toList());
        usFrontendState.put("allAvailableFactories", factoryListIncludingInvisible);

        usFrontendState.put("reloadConnectorList", false);

        // This is the starting state of the single-sync modal, with an empty identifier and empty
        // structured data. validateIdentifier checks it under the same syncSingleData key.
        usFrontendState.put("syncSingleData", new SyncSingleUserEntity("", StructuredData.create(), null, false, false));

        frontendState.put("us", usFrontendState);

    }


}
