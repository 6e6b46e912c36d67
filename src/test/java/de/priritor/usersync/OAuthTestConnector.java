/*
 * A connector for the tests built on the OAuth connector base: it syncs nothing, finds no user and
 * offers the single connector attribute name. Its constructor builds an authorization code flow
 * from the configured token URL, client id and secret. Each OAuth method of the connector forwards
 * to that flow, which holds the token state. The nested Configuration adds the token URL and masks
 * the client secret on sanitize, and the nested Factory creates connectors and empty
 * configurations.
 */
package de.priritor.usersync;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.ConnectorStorageWrapper;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.AbstractOAuthConnector;
import de.priritor.usersync.spi.AbstractOAuthConnectorConfiguration;
import de.priritor.usersync.spi.AbstractOAuthConnectorFactory;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.spi.oauth.OAuthAuthorizationCodeFlow;
import de.priritor.usersync.spi.oauth.OAuthFlowFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A third-party connector of the tests' own, built on the SPI: it authorizes by the OAuth 2 authorization code flow
 * against a token endpoint the test runs, and has no users.
 */
public class OAuthTestConnector extends AbstractOAuthConnector<OAuthTestConnector.Configuration> implements OAuthAuthorizationCodeFlow {

    /**
     * Handed to the sync status, so the sync failure is logged under this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(OAuthTestConnector.class);

    /**
     * Built once in the constructor. Every OAuthAuthorizationCodeFlow method of this class
     * delegates to it.
     */
    private final OAuthAuthorizationCodeFlow flow;

    OAuthTestConnector(ConnectorService connectorService, AtlasUserAdapter atlasUserAdapter, Configuration configuration, boolean newConnector,
                       long lastUpdated) throws ConfigurationFailedException {
        // The superclass must run first, because httpWrapper and getUniqueId, used just below,
        // come from it.
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, null);
        // The authorize URL is the token URL plus /authorize, so a token URL ending in
        // /oauth/token gives /oauth/token/authorize. The scope is the single value users, and
        // token storage is keyed by this connector's unique id.
        flow = OAuthFlowFactory.createAuthorizationCodeFlow(httpWrapper, connectorService.getBaseUrl(), configuration.getTokenUrl(),
                configuration.getTokenUrl() + "/authorize", configuration.getClientId(), configuration.getClientSecret(), Set.of("users"),
                getUniqueId(), new ConnectorStorageWrapper(getUniqueId(), connectorService.getConnectorStorageManager()));
    }

    /**
     * Every sync fails at once with the message No users.
     */
    @Override protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) { syncStatusFacade.fail("No users", logger); }
    /**
     * Lookups never find anyone, whatever the identifier.
     */
    @Nonnull @Override protected FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) { return FindUserResult.notFound(); }
    @Nonnull @Override public Class<Configuration> getConfigurationClass() { return Configuration.class; }
    @Nonnull @Override public String getTypeDisplayName() { return "OAuth test"; }
    @Nonnull @Override public List<String> getConnectorAttributes() { return List.of("name"); }
    /**
     * Only the name attribute can be mapped, because custom connector attributes are refused.
     */
    @Override public boolean isAllowCustomConnectorAttributes() { return false; }
    /**
     * From here on, each method only forwards to the flow.
     */
    @Override public void refreshAccessTokenIfInvalid() throws AccessTokenException { flow.refreshAccessTokenIfInvalid(); }
    @Nonnull @Override public String getTokenUrl() { return flow.getTokenUrl(); }
    @Nonnull @Override public Set<String> getScope() { return flow.getScope(); }
    @Override public boolean isAuthorizationRequired() { return flow.isAuthorizationRequired(); }
    @Override public boolean reauthenticateConnector() { return flow.reauthenticateConnector(); }
    @Override public void resetAuthorization() { flow.resetAuthorization(); }
    @Override public void refreshAccessToken() throws AccessTokenException { flow.refreshAccessToken(); }
    @Override public boolean isTokenValid(@Nonnull String token) { return flow.isTokenValid(token); }
    @Nonnull @Override public ConnectionTestResultEntity.EndpointResult doAccessTokenConnectionTest() { return flow.doAccessTokenConnectionTest(); }
    @Override public void requestAccessToken(@Nonnull String code) throws AccessTokenException { flow.requestAccessToken(code); }
    @Override public String getAuthorizationCodeUrl() { return flow.getAuthorizationCodeUrl(); }
    @Nonnull @Override public String getAuthorizeUrl() { return flow.getAuthorizeUrl(); }

    /** Client id and secret, and the token endpoint (its authorize endpoint is {@code <token URL>/authorize}). */
    public static class Configuration extends AbstractOAuthConnectorConfiguration {
        /**
         * An unset token URL stays empty, so the derived authorize URL is just /authorize.
         */
        private String tokenUrl = "";

        public Configuration() {
        }

        /**
         * Copies the base fields through super, then the token URL. sanitize relies on this copy
         * to leave the live configuration untouched.
         */
        Configuration(Configuration other) {
            super(other);
            tokenUrl = other.tokenUrl;
        }

        public String getTokenUrl() { return tokenUrl; }
        public void setTokenUrl(String tokenUrl) { this.tokenUrl = tokenUrl; }

        @Nonnull
        @Override
        public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
            List<AttributeTransformationConfig> configs = new ArrayList<>();
            // The default mapping reads the connector attribute name into the system attribute
            // ATTR_NAME.
            configs.add(new AttributeTransformationConfig(Source.createSingle("name"), new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true));
            return configs;
        }

        /**
         * Matches the target of the default mapping, so users are looked up by the attribute that
         * mapping fills.
         */
        @Nonnull @Override public String getDefaultFindByAttributeName() { return "ATTR_NAME"; }

        @Nonnull
        @Override
        public ConnectorConfiguration sanitize() {
            // Works on a copy, so only the returned configuration has its client secret replaced
            // and the original keeps it.
            Configuration sanitized = new Configuration(this);
            sanitized.setClientSecret("<<SENSITIVE DATA REMOVED>>");
            return sanitized;
        }

        /**
         * Ties the configuration type back to its connector class.
         */
        @Override public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() { return OAuthTestConnector.class; }
    }

    /** Its factory; registers itself in the connector factory registry when created. */
    public static class Factory extends AbstractOAuthConnectorFactory<OAuthTestConnector, Configuration> {
        public Factory(ConnectorService connectorService, PlatformSpecificConfigDefaultsProvider defaultsProvider)
                throws ConnectorFactoryAlreadyRegisteredException {
            super(connectorService, defaultsProvider);
        }

        @Nonnull @Override public OAuthTestConnector create(@Nonnull Configuration configuration, boolean newConnector, long lastUpdated)
                throws ConfigurationFailedException {
            // connectorService and atlasUserAdapter are fields of the factory base, handed on to
            // each new connector.
            return new OAuthTestConnector(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated);
        }
        @Nonnull @Override public Class<OAuthTestConnector> getConnectorClass() { return OAuthTestConnector.class; }
        @Nonnull @Override public Class<Configuration> getConfigurationClass() { return Configuration.class; }
        @Nonnull @Override public String getName() { return "OAuth test"; }
        @Nonnull @Override public String getDescription() { return "A connector of the tests"; }

        @Nonnull
        @Override
        public Configuration createEmptyConfiguration(String uniqueId) {
            // A fresh configuration gets a display name and the given unique id. The token URL
            // stays empty until set.
            Configuration configuration = new Configuration();
            configuration.setName("new OAuth test");
            configuration.setUniqueId(uniqueId);
            return configuration;
        }
    }
}
