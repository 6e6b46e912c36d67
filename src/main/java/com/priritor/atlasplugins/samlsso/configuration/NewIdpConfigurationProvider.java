/*
 * Builds the configuration data for a newly added IdP from JSON defaults bundled as resources. A
 * file is chosen by protocol and IdP type, with a per-protocol defaults.json as fallback. The file
 * is deserialised with Jackson into the protocol's data class, and further defaults are applied
 * through ConfigurationDefaultSetter. SAML configurations also get an entity id and POST binding
 * URL built from the new id. Finally id, weight and IdP type are set from the arguments, replacing
 * whatever the JSON held.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.ResourceLoader;
import com.priritor.atlasplugins.samlsso.SAMLSSORuntimeException;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;

import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NewIdpConfigurationProvider {

    private static final Logger logger = LoggerFactory.getLogger(NewIdpConfigurationProvider.class);
    private final ConfigurationDefaultSetter configurationDefaultSetter;

    /**
     * One mapper is created per provider and reused on every call.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public static final String DUMMY_SAML_IDP_ENTITY_ID = "setEntityIdHere";

    public static final String DUMMY_SAML_IDP_POST_BINDING_URL = "https://setPOSTBindingURLhere";

    @Inject
    public NewIdpConfigurationProvider(ConfigurationDefaultSetter configurationDefaultSetter) {
        this.configurationDefaultSetter = configurationDefaultSetter;
    }

    public CommonIdpConfigurationData createNewIdPConfiguration(ProtocolType protocolType, IdPType idPType, int id, int weight) {
        // The path is built from the enum names, for example data/idpDefaults/OIDC/<IdP type
        // name>.json.
        String filename = "data/idpDefaults/" + protocolType.name() + "/" + idPType.name() + ".json";

        logger.debug("Looking for {}", filename);
        // A fallback file exists only for SAML, OIDC and OAU2; for any other protocol the path
        // stays unchanged.
        if (!ResourceLoader.exists(filename)) {
            logger.debug("Could not find {}, loading default json", filename);
            if (protocolType == ProtocolType.SAML) {
                filename = "data/idpDefaults/SAML/defaults.json";
            } else if (protocolType == ProtocolType.OIDC) {
                filename = "data/idpDefaults/OIDC/defaults.json";
            } else if (protocolType == ProtocolType.OAU2) {
                filename = "data/idpDefaults/OAU2/defaults.json";
            }
            logger.debug("Default json path {}", filename);
        }
        final String jsonString = ResourceLoader.load(filename);
        CommonIdpConfigurationData idpConfiguration = null;

        if (protocolType == ProtocolType.SAML) {
            try {
                // SAML defaults are applied after reading the JSON, and the POST binding URL and
                // entity id are then overwritten, so values for those two fields in the JSON file
                // never survive.
                idpConfiguration = objectMapper.readValue(jsonString, SamlIdpConfigurationData.class);
                SamlIdpConfigurationData samlIdpConfiguration = (SamlIdpConfigurationData) idpConfiguration;
                configurationDefaultSetter.addSamlDefaults(samlIdpConfiguration);
                samlIdpConfiguration.postBindingURL = DUMMY_SAML_IDP_POST_BINDING_URL + id;
                samlIdpConfiguration.idpId = DUMMY_SAML_IDP_ENTITY_ID + id;
            } catch (IOException e) {
                // Read failures are wrapped in an unchecked exception that names the file that was
                // loaded.
                throw new LoadDefaultJsonFailedException(filename, e);
            }
        } else if (protocolType == ProtocolType.OIDC) {
            try {
                idpConfiguration = objectMapper.readValue(jsonString, OidcIdpConfigurationData.class);
                // OIDC and OAuth2 share one default-setting method, applied through each
                // protocol's own data class.
                configurationDefaultSetter.addOidcAndOAuthDefaults((OidcIdpConfigurationData) idpConfiguration);
            } catch (IOException e) {
                throw new LoadDefaultJsonFailedException(filename, e);
            }
        } else if (protocolType == ProtocolType.OAU2) {
            try {
                idpConfiguration = objectMapper.readValue(jsonString, OAuth2IdpConfigurationData.class);
                configurationDefaultSetter.addOidcAndOAuthDefaults((OAuth2IdpConfigurationData) idpConfiguration);
            } catch (IOException e) {
                throw new LoadDefaultJsonFailedException(filename, e);
            }
        } else {
            // For an unrecognised protocol type the method logs and returns null after loading the
            // file, so callers must handle a null result.
            logger.error("Did not find known IdP type. Found {} instead", protocolType);
            return null;
        }
        // These three fields always take the caller's values, whatever the JSON contains.
        idpConfiguration.id = id;
        idpConfiguration.weight = weight;
        idpConfiguration.idpType = idPType;
        return idpConfiguration;
    }

    /**
     * Unchecked exception carrying the file name and the underlying cause.
     */
    public static class LoadDefaultJsonFailedException extends SAMLSSORuntimeException {

        public LoadDefaultJsonFailedException(String filename, Throwable cause) {
            super("Loading default IdPConfiguration from JSON " + filename + " failed", cause);
        }

    }

}
