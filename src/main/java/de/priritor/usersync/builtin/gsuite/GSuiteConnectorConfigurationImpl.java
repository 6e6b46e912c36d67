/*
 * Holds the settings of the Google Cloud Identity connector on top of the OAuth base: the
 * authorize and token endpoints, the directory API endpoint, the customer key and whether profile
 * pictures are fetched. Every string setter turns null into the matching default, so the getters
 * never return null, and the copy constructor goes through those setters after the base copy.
 * sanitize builds on that copy and overwrites the client secret with a placeholder. Users are
 * found by the Crowd attribute gsuite_ID, which the first default mapping fills from Google's id.
 */
package de.priritor.usersync.builtin.gsuite;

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
 * The stored configuration of the Google Cloud Identity connector; the endpoints default to Google's.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class GSuiteConnectorConfigurationImpl extends AbstractOAuthConnectorConfiguration implements GSuiteConnectorConfiguration {
    /**
     * Shared by the id mapping and getDefaultFindByAttributeName, so the stored id and the lookup
     * attribute always match.
     */
    static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = "gsuite_ID";
    static final String DEFAULT_AUTHORIZE_URL = "https://accounts.google.com/o/oauth2/v2/auth";
    static final String DEFAULT_TOKEN_URL = "https://oauth2.googleapis.com/token";
    static final String DEFAULT_DIRECTORY_ENDPOINT = "https://admin.googleapis.com";
    static final String DEFAULT_CUSTOMER = "my_customer";

    /** Active unless Google marks the user suspended (the connector's ACTIVE attribute). */
    static final AttributeTransformationConfig ACTIVE_TRANSFORMATION = new AttributeTransformationConfig(createSingle("ACTIVE"), new Target(SYSTEM, "ATTR_ACTIVE"), false, true);

    /**
     * Immutable and shared by all instances; primaryEmail feeds both the user name and the e-mail,
     * name.fullName is read as a nested path, and only the id mapping passes true as its first
     * flag.
     */
    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = List.of(
            new AttributeTransformationConfig(createSingle("id"), new Target(CROWD, DEFAULT_FIND_BY_ATTRIBUTE_NAME), true, true),
            new AttributeTransformationConfig(createSingle("primaryEmail"), new Target(SYSTEM, "ATTR_NAME"), false, true),
            new AttributeTransformationConfig(createSingle("name.fullName"), new Target(SYSTEM, "ATTR_FULLNAME"), false, true),
            new AttributeTransformationConfig(createSingle("primaryEmail"), new Target(SYSTEM, "ATTR_EMAIL"), false, true),
            ACTIVE_TRANSFORMATION,
            GROUP_TRANSFORMATION);

    @Nonnull
    private String authorizeUrl = DEFAULT_AUTHORIZE_URL;
    @Nonnull
    private String tokenUrl = DEFAULT_TOKEN_URL;
    @Nonnull
    private String directoryEndpoint = DEFAULT_DIRECTORY_ENDPOINT;
    @Nonnull
    private String customer = DEFAULT_CUSTOMER;
    /**
     * Off unless set; the copy constructor carries it over.
     */
    private boolean fetchProfilePicture = false;

    public GSuiteConnectorConfigurationImpl() {
    }

    public GSuiteConnectorConfigurationImpl(GSuiteConnectorConfiguration other) {
        super(other);
        setAuthorizeUrl(other.getAuthorizeUrl());
        setTokenUrl(other.getTokenUrl());
        setDirectoryEndpoint(other.getDirectoryEndpoint());
        setCustomer(other.getCustomer());
        setFetchProfilePicture(other.isFetchProfilePicture());
    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        // Copies the shared immutable list into an ArrayList so the caller can edit the result.
        return new ArrayList<>(DEFAULT_TRANSFORMATION_CONFIGS);
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
    }

    @Nonnull
    @Override
    public ConnectorConfiguration sanitize() {
        GSuiteConnectorConfigurationImpl ret = new GSuiteConnectorConfigurationImpl(this);
        // Runs on the copy, so the original keeps its real secret; only the client secret is
        // masked, while the endpoints and customer are copied as they are.
        ret.setClientSecret("<<SENSITIVE DATA REMOVED>>");
        return ret;
    }

    @Nonnull
    @Override
    public String getAuthorizeUrl() {
        return authorizeUrl;
    }

    public void setAuthorizeUrl(@Nullable String authorizeUrl) {
        // An explicit null, e.g. from JSON or the copy constructor, falls back to the default,
        // keeping the field non-null.
        this.authorizeUrl = Elvis.ifNull(authorizeUrl, DEFAULT_AUTHORIZE_URL);
    }

    @Nonnull
    @Override
    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(@Nullable String tokenUrl) {
        this.tokenUrl = Elvis.ifNull(tokenUrl, DEFAULT_TOKEN_URL);
    }

    @Nonnull
    @Override
    public String getDirectoryEndpoint() {
        return directoryEndpoint;
    }

    public void setDirectoryEndpoint(@Nullable String directoryEndpoint) {
        this.directoryEndpoint = Elvis.ifNull(directoryEndpoint, DEFAULT_DIRECTORY_ENDPOINT);
    }

    @Nonnull
    @Override
    public String getCustomer() {
        return customer;
    }

    public void setCustomer(@Nullable String customer) {
        // Same null rule as the URL setters: null gives back the default customer value.
        this.customer = Elvis.ifNull(customer, DEFAULT_CUSTOMER);
    }

    @Override
    public boolean isFetchProfilePicture() {
        return fetchProfilePicture;
    }

    public void setFetchProfilePicture(boolean fetchProfilePicture) {
        this.fetchProfilePicture = fetchProfilePicture;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return GSuiteConnector.class;
    }
}
