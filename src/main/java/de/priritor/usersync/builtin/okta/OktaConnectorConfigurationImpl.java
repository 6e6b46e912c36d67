/*
 * Holds the settings of the Okta connector on top of the HTTP base: the API token, the Okta
 * domain, a rate limit threshold and a page size. The token and domain setters turn null into an
 * empty string and trim, so the getters never return null. The copy constructor copies the base
 * first and then these four through their setters, and sanitize masks the API token on such a
 * copy. Users are found by the attribute named by OktaConnector.OKTA_ATTRIBUTE_ID, which the id
 * mapping fills.
 */
package de.priritor.usersync.builtin.okta;

import static de.priritor.retransform.config.Source.createGroovy;
import static de.priritor.retransform.config.Source.createSingle;
import static de.priritor.retransform.config.Target.Type.CROWD;
import static de.priritor.retransform.config.Target.Type.SYSTEM;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.commons.util.Elvis;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.spi.AbstractHTTPConnectorConfigurationImpl;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An Okta configuration; by default users are found by their Okta id ({@value OktaConnector#OKTA_ATTRIBUTE_ID}) and
 * take login, first and last name, e-mail, status and groups from their Okta profile.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class OktaConnectorConfigurationImpl extends AbstractHTTPConnectorConfigurationImpl implements OktaConnectorConfiguration {
    /**
     * Initial values only; setPageSize and setRateLimitThreshold store whatever they receive.
     */
    private static final int DEFAULT_PAGE_SIZE = 200;
    private static final int DEFAULT_RATE_LIMIT_THRESHOLD = 80;

    /** Users are active while Okta lets them sign in. */
    static final AttributeTransformationConfig ACTIVE_TRANSFORMATION = new AttributeTransformationConfig(
            createGroovy("con.status in ['ACTIVE', 'RECOVERY', 'PASSWORD_EXPIRED', 'LOCKED_OUT']"), new Target(SYSTEM, "ATTR_ACTIVE"), false, true);

    /**
     * Active is true while con.status is ACTIVE, RECOVERY, PASSWORD_EXPIRED or LOCKED_OUT, so any
     * other status, e.g. SUSPENDED, makes the user inactive. The full name joins the non-empty
     * profile first and last names with a space and falls back to profile.login, and ?. keeps a
     * missing profile from throwing.
     */
    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = List.of(
            new AttributeTransformationConfig(createSingle("id"), new Target(CROWD, OktaConnector.OKTA_ATTRIBUTE_ID), true, true),
            new AttributeTransformationConfig(createSingle("profile.login"), new Target(SYSTEM, "ATTR_NAME"), false, true),
            new AttributeTransformationConfig(createGroovy("[con.profile?.firstName, con.profile?.lastName].findAll { it }.join(' ') ?: con.profile?.login"),
                    new Target(SYSTEM, "ATTR_FULLNAME"), false, true),
            new AttributeTransformationConfig(createSingle("profile.email"), new Target(SYSTEM, "ATTR_EMAIL"), false, true),
            ACTIVE_TRANSFORMATION,
            GROUP_TRANSFORMATION);

    /**
     * Empty, not null, until set; no default token or domain exists.
     */
    @Nonnull
    private String apiToken = "";
    @Nonnull
    private String oktaDomain = "";
    private int rateLimitThreshold = DEFAULT_RATE_LIMIT_THRESHOLD;
    private int pageSize = DEFAULT_PAGE_SIZE;

    public OktaConnectorConfigurationImpl() {
    }

    public OktaConnectorConfigurationImpl(@Nonnull OktaConnectorConfiguration other) {
        super(other);
        setApiToken(other.getApiToken());
        setOktaDomain(other.getOktaDomain());
        setRateLimitThreshold(other.getRateLimitThreshold());
        setPageSize(other.getPageSize());
    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        // Copies the shared immutable list so the caller can edit the result.
        return new ArrayList<>(DEFAULT_TRANSFORMATION_CONFIGS);
    }

    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return OktaConnector.OKTA_ATTRIBUTE_ID;
    }

    @Nonnull
    @Override
    public ConnectorConfiguration sanitize() {
        OktaConnectorConfigurationImpl sanitized = new OktaConnectorConfigurationImpl(this);
        // Set on the copy, so the original keeps its working token; the domain and limits stay
        // visible.
        sanitized.setApiToken("<<SENSITIVE DATA REMOVED>>");
        return sanitized;
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        return OktaConnector.class;
    }

    @Nonnull
    @Override
    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(@Nullable String apiToken) {
        // Trimming drops whitespace around the token, and null becomes an empty string.
        this.apiToken = Elvis.ifNull(apiToken, "").trim();
    }

    @Nonnull
    @Override
    public String getOktaDomain() {
        return oktaDomain;
    }

    public void setOktaDomain(@Nullable String oktaDomain) {
        // Stored trimmed but otherwise as given; no scheme or slash is removed, unlike the
        // Keycloak base URL.
        this.oktaDomain = Elvis.ifNull(oktaDomain, "").trim();
    }

    @Override
    public int getRateLimitThreshold() {
        return rateLimitThreshold;
    }

    public void setRateLimitThreshold(int rateLimitThreshold) {
        this.rateLimitThreshold = rateLimitThreshold;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
