/*
 * Holds the settings of the Keycloak connector on top of the OAuth base: the server base URL, the
 * realm, a batch size and whether nested groups are fetched. The string setters turn null into an
 * empty string and trim, and setBaseUrl also drops a trailing slash, so the getters never return
 * null. The copy constructor runs through those setters after the base copy, and sanitize masks
 * the client secret on such a copy. Users are found by keycloak_ID, which is filled from the
 * Keycloak id attribute.
 */
package de.priritor.usersync.builtin.keycloak;

import static de.priritor.retransform.config.Source.createGroovy;
import static de.priritor.retransform.config.Source.createSingle;
import static de.priritor.retransform.config.Target.Type.CROWD;
import static de.priritor.retransform.config.Target.Type.SYSTEM;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.commons.util.Elvis;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.spi.AbstractOAuthConnectorConfiguration;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Keycloak configuration; by default users are found by their Keycloak id ({@value #KEYCLOAK_ID}) and take user
 * name, name, e-mail, enabled state and groups from Keycloak.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeycloakConnectorConfigurationImpl extends AbstractOAuthConnectorConfiguration implements KeycloakConnectorConfiguration {
    /**
     * Target of the id mapping and the lookup attribute alike, which keeps the two in step.
     */
    static final String KEYCLOAK_ID = "keycloak_ID";
    private static final int DEFAULT_BATCH_SIZE = 100;

    /** Users are active while enabled in Keycloak. */
    static final AttributeTransformationConfig ACTIVE_TRANSFORMATION = new AttributeTransformationConfig(
            createSingle(KeycloakConnector.KEYCLOAK_ATTRIBUTE_ENABLED), new Target(SYSTEM, "ATTR_ACTIVE"), false, true);

    /**
     * The full name is a Groovy expression: findAll drops null or empty parts, join puts a space
     * between the rest, and an empty result falls back to the username via ?:. For example,
     * firstName Ann with lastName null gives Ann, and with both missing the result is the
     * username.
     */
    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = List.of(
            new AttributeTransformationConfig(createSingle(KeycloakConnector.KEYCLOAK_ATTRIBUTE_ID), new Target(CROWD, KEYCLOAK_ID), true, true),
            new AttributeTransformationConfig(createSingle(KeycloakConnector.KEYCLOAK_ATTRIBUTE_USERNAME), new Target(SYSTEM, "ATTR_NAME"), false, true),
            new AttributeTransformationConfig(createGroovy("[con.firstName, con.lastName].findAll { it }.join(' ') ?: con.username"),
                    new Target(SYSTEM, "ATTR_FULLNAME"), false, true),
            new AttributeTransformationConfig(createSingle(KeycloakConnector.KEYCLOAK_ATTRIBUTE_EMAIL), new Target(SYSTEM, "ATTR_EMAIL"), false, true),
            ACTIVE_TRANSFORMATION,
            GROUP_TRANSFORMATION);

    /**
     * Empty, not null, until set; no default server is assumed.
     */
    @Nonnull
    private String baseUrl = "";
    @Nonnull
    private String realm = "";
    /**
     * Defaults to 100 and is stored exactly as setBatchSize receives it.
     */
    private int batchSize = DEFAULT_BATCH_SIZE;
    private boolean fetchNestedGroups = false;

    public KeycloakConnectorConfigurationImpl() {
    }

    public KeycloakConnectorConfigurationImpl(@Nonnull KeycloakConnectorConfiguration other) {
        super(other);
        setBaseUrl(other.getBaseUrl());
        setRealm(other.getRealm());
        setBatchSize(other.getBatchSize());
        setFetchNestedGroups(other.isFetchNestedGroups());
    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        // Copies the shared immutable list so callers can edit the result.
        return new ArrayList<>(DEFAULT_TRANSFORMATION_CONFIGS);
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return KEYCLOAK_ID;
    }

    @Nonnull
    @Override
    public ConnectorConfiguration sanitize() {
        KeycloakConnectorConfigurationImpl sanitized = new KeycloakConnectorConfigurationImpl(this);
        // Masked on the copy only; the base URL, realm and the other settings are kept.
        sanitized.setClientSecret("<<SENSITIVE DATA REMOVED>>");
        return sanitized;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return KeycloakConnector.class;
    }

    @Nonnull
    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    /** Takes the URL without a trailing slash, as the connector appends its paths. */
    public void setBaseUrl(@Nullable String baseUrl) {
        // Trims first, so a slash followed by trailing spaces is still caught.
        String url = Elvis.ifNull(baseUrl, "").trim();
        // Only one slash is removed: base/ becomes base, base// becomes base/, and an empty string
        // stays empty.
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Nonnull
    @Override
    public String getRealm() {
        return realm;
    }

    public void setRealm(@Nullable String realm) {
        this.realm = Elvis.ifNull(realm, "").trim();
    }

    @Override
    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    @Override
    public boolean isFetchNestedGroups() {
        return fetchNestedGroups;
    }

    public void setFetchNestedGroups(boolean fetchNestedGroups) {
        this.fetchNestedGroups = fetchNestedGroups;
    }
}
