/*
 * Turns stored JSON text into a ConfigurationData for a host product. The text is first parsed to
 * a tree and checked to be an object, then bound to ConfigurationData with unknown properties
 * ignored; if the "version" key is absent, the version becomes 0. After binding, null lists become
 * empty lists and null IdP entries are dropped, and only then does the ConfigurationDefaultSetter
 * add the SAML defaults. Any Jackson parse or binding failure is rethrown as a
 * ConfigurationLoadException.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.HostProduct;

import java.util.ArrayList;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reads the configuration from its JSON and gives it the defaults of the host product (an existing configuration:
 * settings the JSON leaves out get their default).
 */
@Component
public class JsonConfigurationLoader implements ConfigurationLoader {

    private static final Logger logger = LoggerFactory.getLogger(JsonConfigurationLoader.class);

    /**
     * Unknown properties are skipped, so JSON with extra keys still binds instead of failing.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final ConfigurationDefaultSetter configurationDefaultSetter;

    @Inject
    public JsonConfigurationLoader(ConfigurationDefaultSetter configurationDefaultSetter) {
        this.configurationDefaultSetter = configurationDefaultSetter;
    }

    @Override
    public ConfigurationData load(@Nonnull String json, @Nonnull HostProduct hostProduct) throws ConfigurationLoadException {
        ConfigurationData data;
        try {
            JsonNode tree = objectMapper.readTree(json);
            // A top-level array such as [] or a bare value such as 42 is rejected here, with no
            // cause, before any binding is tried.
            if (tree == null || !tree.isObject()) {
                throw new ConfigurationLoadException("The configuration is not a JSON object", null);
            }
            data = objectMapper.treeToValue(tree, ConfigurationData.class);
            // The tree is checked rather than the bound field, because only the tree tells an
            // absent key apart from one that was written; an absent key forces 0 whatever the
            // field's own default is.
            if (!tree.has("version")) {
                // a configuration without a version is none of the current format
                data.version = 0;
            }
        } catch (JsonProcessingException e) {
            // getOriginalMessage gives Jackson's message without the appended source location.
            throw new ConfigurationLoadException("The configuration is not valid JSON of a configuration: " + e.getOriginalMessage(), e);
        }
        logger.debug("Loaded configuration version {} for {}", data.version, hostProduct);
        // The lists are made non-null before defaults are added, so the default setter and every
        // later reader of these lists gets a list.
        replaceNullLists(data);
        configurationDefaultSetter.addSamlDefaults(data, false);
        return data;
    }

    /** JSON {@code null} for a list becomes an empty list: the lists of a configuration are never null. */
    static void replaceNullLists(@Nonnull ConfigurationData data) {
        if (data.idpConfigurations == null) {
            data.idpConfigurations = new ArrayList<>();
        }
        // Only this list is also purged of null elements: JSON [null, {...}] leaves one IdP, so
        // loops over the IdPs meet no null entry.
        data.idpConfigurations.removeIf(Objects::isNull);
        if (data.nonSsoUserAgents == null) {
            data.nonSsoUserAgents = new ArrayList<>();
        }
        if (data.nonSsoDestinations == null) {
            data.nonSsoDestinations = new ArrayList<>();
        }
        if (data.enforceSsoDestinations == null) {
            data.enforceSsoDestinations = new ArrayList<>();
        }
        if (data.serviceDeskPortalsToRedirect == null) {
            data.serviceDeskPortalsToRedirect = new ArrayList<>();
        }
        if (data.emailDomainsForIdpSelection == null) {
            data.emailDomainsForIdpSelection = new ArrayList<>();
        }
        if (data.requestHeadersForIdpSelection == null) {
            data.requestHeadersForIdpSelection = new ArrayList<>();
        }
        if (data.allowedNotificationEmailAddresses == null) {
            data.allowedNotificationEmailAddresses = new ArrayList<>();
        }
    }
}
