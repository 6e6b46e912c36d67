package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.priritor.atlasplugins.samlsso.HostProduct;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.usersync.api.UserSyncService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SSO configuration the plug-in runs with (the bean "pluginConfiguration" of each host product): the stored
 * {@link ConfigurationData} with its defaults and the running IdP configurations built from it. It is one object
 * for the plug-in's lifetime, since servlets keep it: {@link #update} and {@link #clear} swap its state.
 * The configuration is stored as one JSON document, without its defaults, in the global plug-in settings; each
 * stored change is audited, and {@link #fireConfigurationUpdated()} tells the cluster.
 */
public abstract class RunningConfiguration implements SAMLWrapperConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(RunningConfiguration.class);

    /** The plug-in settings key of the configuration JSON. */
    public static final String SETTINGS_KEY = "com.priritor.atlasplugins.samlsso:configuration";

    /** How the IdP of a login is chosen when more than one is configured. */
    public enum IdpSelectionMethod {
        /** The IdP of the lowest weight. */
        DEFAULT,
        /** The user picks one on the IdP selection page. */
        SELECTION_PAGE,
        /** By the domain of the e-mail address the user enters. */
        EMAIL,
        /** By a request header. */
        REQUEST_HEADER
    }

    /** Where the user goes after logging out. */
    public enum OverrideLoggedOutUrlMethod {
        /** The host's own logout page. */
        NO_REDIRECTION,
        /** The plug-in's logged-out page. */
        LOGGED_OUT_PAGE,
        /** The URL {@code logoutUrl}. */
        URL
    }

    private final PluginSettingsFactory pluginSettingsFactory;
    private final ConfigurationDataValidator configurationValidator;
    private final ConfigurationDefaultSetter configurationDefaultSetter;
    private final JsonConfigurationLoader jsonConfigurationLoader;
    private final EventPublisher eventPublisher;
    private final AtlasUserAdapter atlasUserAdapter;
    private final AuditLogService auditLogService;

    /**
     * These three fields are read without the lock. setState() assigns them one after another, so
     * a reader may briefly see the new IdPs together with the previous data.
     */
    private volatile ConfigurationData configurationData;
    private volatile List<CommonRunningIdpConfiguration> runningIdpConfigurations = Collections.emptyList();
    private volatile Map<String, CommonRunningIdpConfiguration> runningIdpConfigurationsByIdpId = Collections.emptyMap();
    /** The configuration as last stored (with defaults), what the next stored change is audited against. */
    private ConfigurationData storedConfigurationData;
    /** The product's cluster messaging, which the SSO service hands on; null until then. */
    @Nullable
    private volatile ClusterNotificator clusterNotificator;

    /**
     * The licence checker, SAML wrapper, application properties, directory and User Sync services are taken for
     * the product subclasses' sake; the configuration itself does not call them.
     */
    protected RunningConfiguration(PluginSettingsFactory pluginSettingsFactory, LicenseChecker licenseChecker,
                                   ConfigurationDataValidator configurationValidator,
                                   ConfigurationDefaultSetter configurationDefaultSetter,
                                   JsonConfigurationLoader jsonConfigurationLoader, SAMLWrapper samlWrapper,
                                   ApplicationProperties applicationProperties, EventPublisher eventPublisher,
                                   CrowdDirectoryService crowdDirectoryService, UserSyncService userSyncService,
                                   AtlasUserAdapter atlasUserAdapter, AuditLogService auditLogService) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.configurationValidator = configurationValidator;
        this.configurationDefaultSetter = configurationDefaultSetter;
        this.jsonConfigurationLoader = jsonConfigurationLoader;
        this.eventPublisher = eventPublisher;
        this.atlasUserAdapter = atlasUserAdapter;
        this.auditLogService = auditLogService;
        // Runs while the subclass constructor has not yet assigned its fields. getHostProduct()
        // must therefore not depend on subclass fields.
        load();
    }

    public abstract HostProduct getHostProduct();

    /** Reads the stored configuration, or starts with a new one (again on a message of another node). */
    public synchronized void load() {
        // A missing key (null) or any non-String value starts a new configuration.
        Object stored = settings().get(SETTINGS_KEY);
        ConfigurationData data = null;
        if (stored instanceof String) {
            try {
                data = jsonConfigurationLoader.load((String) stored, getHostProduct());
            } catch (ConfigurationLoadException e) {
                // Nothing is removed here, so the unreadable JSON stays in the settings until
                // store() or clear() replaces it.
                logger.error("The stored SSO configuration cannot be read, starting with a new one; it is kept until the configuration is saved", e);
            }
        }
        if (data == null) {
            data = newConfigurationData();
        }
        setState(data);
        // Kept in its own object, so in-place setter changes to configurationData show up as
        // differences when store() audits.
        storedConfigurationData = new ConfigurationData(data);
    }

    @Nonnull
    private ConfigurationData newConfigurationData() {
        ConfigurationData data = new ConfigurationData();
        configurationDefaultSetter.addSamlDefaults(data, true);
        return data;
    }

    /** Builds the running IdP configurations of the data and makes both current. */
    private void setState(@Nonnull ConfigurationData data) {
        List<CommonRunningIdpConfiguration> idps = new ArrayList<>();
        Map<String, CommonRunningIdpConfiguration> byIdpId = new HashMap<>();
        // Locale.ROOT keeps the prefix independent of the server locale, for example the Turkish
        // dotless i.
        String applicationPrefix = getHostProduct().name().toLowerCase(Locale.ROOT);
        for (CommonIdpConfigurationData idpData : data.idpConfigurations) {
            CommonRunningIdpConfiguration idp;
            if (idpData instanceof OidcIdpConfigurationData) {
                idp = new OidcRunningIdpConfiguration((OidcIdpConfigurationData) idpData, atlasUserAdapter, data);
            } else if (idpData instanceof OAuth2IdpConfigurationData) {
                idp = new OAuth2RunningIdpConfiguration((OAuth2IdpConfigurationData) idpData, atlasUserAdapter);
            } else {
                // Any data that is neither OIDC nor OAuth 2 is cast to SAML. Another subtype
                // throws ClassCastException, which update() reports as false.
                idp = new SamlRunningIdPConfiguration((SamlIdpConfigurationData) idpData, applicationPrefix, atlasUserAdapter);
            }
            idps.add(idp);
            // An IdP without an ID is listed but cannot be looked up. With duplicate IDs, the
            // first one in list order wins.
            if (idp.getIdpId() != null) {
                byIdpId.putIfAbsent(idp.getIdpId(), idp);
            }
        }
        // Everything is built before the first field is assigned, so a failure while building
        // leaves the previous state in force.
        runningIdpConfigurations = Collections.unmodifiableList(idps);
        runningIdpConfigurationsByIdpId = byIdpId;
        // Assigned last, after the IdPs built from it.
        configurationData = data;
    }

    /** The current configuration with its defaults; change it only through the setters and {@link #store()}. */
    @Nonnull
    public ConfigurationData getConfigurationData() {
        return configurationData;
    }

    /**
     * Makes the (validated) configuration current, stores and audits it and tells the cluster.
     *
     * @return false if it could not be put in force; the current configuration stays then
     */
    public synchronized boolean update(@Nonnull ConfigurationData newConfigurationData) {
        // Null lists are filled and defaults added on the new object before setState() iterates
        // idpConfigurations and the getters wrap the lists, which must not be null.
        ConfigurationData data = new ConfigurationData(newConfigurationData);
        JsonConfigurationLoader.replaceNullLists(data);
        configurationDefaultSetter.addSamlDefaults(data, false);
        try {
            setState(data);
        } catch (RuntimeException e) {
            logger.error("The new SSO configuration cannot be put in force", e);
            return false;
        }
        // Stored only after the new state is in force. If writing the JSON throws
        // IllegalStateException, it leaves this method before the cluster is told.
        store();
        // Fired after storing, because other nodes react by calling load(), which reads the stored
        // JSON.
        fireConfigurationUpdated();
        return true;
    }

    /** Deletes the stored configuration and starts again with a new one. */
    public synchronized void clear() {
        logger.warn("Deleting the SSO configuration");
        // The audit below compares the previously stored configuration with these fresh defaults.
        setState(newConfigurationData());
        settings().remove(SETTINGS_KEY);
        auditLogService.logConfigurationUpdate(storedConfigurationData, configurationData);
        storedConfigurationData = new ConfigurationData(configurationData);
        fireConfigurationUpdated();
    }

    /** Stores the current configuration without its defaults and audits what changed since it was last stored. */
    public synchronized void store() {
        // The volatile is read once, so the stored JSON and the audit entry describe the same
        // object.
        ConfigurationData data = configurationData;
        try {
            settings().put(SETTINGS_KEY, Utils.asJson(configurationDefaultSetter.clearDefaults(data)));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("The SSO configuration cannot be written as JSON", e);
        }
        auditLogService.logConfigurationUpdate(storedConfigurationData, data);
        storedConfigurationData = new ConfigurationData(data);
    }

    /** Tells the other nodes (and listeners of this one) that the stored configuration changed. */
    public void fireConfigurationUpdated() {
        eventPublisher.publish(new ConfigurationUpdatedEvent(getHostProduct()));
        // Copied once, so the null check and send() use the same value. Before a notificator is
        // set, only this node's event is published.
        ClusterNotificator notificator = clusterNotificator;
        if (notificator != null) {
            notificator.send("configurationUpdated");
        }
    }

    /** The cluster messaging {@link #fireConfigurationUpdated()} sends through. */
    public void setClusterNotificator(@Nonnull ClusterNotificator clusterNotificator) {
        this.clusterNotificator = clusterNotificator;
    }

    /** Whether SSO can be enforced with this configuration: at least one IdP and no validation error. */
    public boolean isValid() {
        ConfigurationData data = configurationData;
        // An empty IdP list is invalid even when validation passes. Each call validates anew.
        return !data.idpConfigurations.isEmpty() && configurationValidator.validate(data, null).isValid();
    }

    private PluginSettings settings() {
        // Fetched anew on each access.
        return pluginSettingsFactory.createGlobalSettings();
    }

    // switches

    public boolean isNossoEnabled() {
        return configurationData.nossoEnabled;
    }

    public void setNossoEnabled(boolean nossoEnabled) {
        // Changes the current object in place. This takes effect at once on this node, but is
        // neither stored, audited nor sent to the cluster until store() and
        // fireConfigurationUpdated().
        configurationData.nossoEnabled = nossoEnabled;
    }

    /** Whether the host's login is redirected to SSO. */
    public boolean isRedirectToSso() {
        return configurationData.redirectToSso;
    }

    /** Sets {@link #isRedirectToSso()}: whether SSO overrides the host's login URL. */
    public void setOverrideLoginUrl(boolean overrideLoginUrl) {
        configurationData.redirectToSso = overrideLoginUrl;
    }

    public boolean hideLoginForm() {
        return configurationData.hideLoginForm;
    }

    public boolean isBlockPasswordAuthentication() {
        return configurationData.blockPasswordAuthentication;
    }

    public boolean isSetRememberMeCookie() {
        return configurationData.setRememberMeCookie;
    }

    public boolean isShowLogoutMessageForWebsudoWhenNoIdPSession() {
        return configurationData.showLogoutMessageForWebsudoWhenNoIdPSession;
    }

    // IdPs and their selection

    @Nonnull
    public List<CommonRunningIdpConfiguration> getRunningIdPConfigurations() {
        return runningIdpConfigurations;
    }

    /** The IdP of the entity ID (SAML) or client ID (OIDC, OAuth 2). */
    @Nullable
    public CommonRunningIdpConfiguration getRunningIdpConfiguration(@Nullable String idpId) {
        // A null ID gives null without a lookup.
        return idpId == null ? null : runningIdpConfigurationsByIdpId.get(idpId);
    }

    @Nonnull
    public List<EmailDomainIdpId> getEmailDomainsForIdpSelection() {
        // A read-only view of the current data's list. A later update() swaps the data, so a view
        // taken earlier keeps showing the old list.
        return Collections.unmodifiableList(configurationData.emailDomainsForIdpSelection);
    }

    @Nonnull
    public List<HeaderValueIdpId> getRequestHeadersForIdpSelection() {
        return Collections.unmodifiableList(configurationData.requestHeadersForIdpSelection);
    }

    /** Milliseconds a configured regular expression may run. */
    public long getRegexTimeout() {
        return configurationData.regexTimeout;
    }

    /** Seconds of clock difference allowed when checking times of SAML messages and tokens. */
    public int getClockSkew() {
        return configurationData.clockSkew;
    }

    @Nullable
    @Override
    public String getEntityId() {
        return configurationData.entityId;
    }

    @Nullable
    @Override
    public String getPrivateKeyPEM() {
        return configurationData.privateKeyPEM;
    }

    @Nullable
    @Override
    public String getCertificatePEM() {
        return configurationData.certificatePEM;
    }

    @Nullable
    @Override
    public MetadataInformation getMetadataInformation() {
        return configurationData.metadataInformation;
    }

    // redirection

    @Nonnull
    public ConfigurationData.RedirectServiceDeskPortals getRedirectServiceDeskPortals() {
        ConfigurationData.RedirectServiceDeskPortals value = configurationData.redirectServiceDeskPortals;
        // A null stored value reads as NONE.
        return value == null ? ConfigurationData.RedirectServiceDeskPortals.NONE : value;
    }

    @Nonnull
    public Collection<String> getServiceDeskPortalsToRedirect() {
        return Collections.unmodifiableList(configurationData.serviceDeskPortalsToRedirect);
    }

    @Nonnull
    public Collection<String> getAllowedNotificationEmailAddresses() {
        return Collections.unmodifiableList(configurationData.allowedNotificationEmailAddresses);
    }

    @Nullable
    public String getLogoutUrl() {
        return configurationData.logoutUrl;
    }

    // page templates

    public String getIdpByEmailPageJavaScript() {
        return configurationData.idpByEmailPageJavaScript;
    }

    public String getIdpByEmailPageTemplate() {
        return configurationData.idpByEmailPageTemplate;
    }

    public String getIdpSelectionPageTemplate() {
        return configurationData.idpSelectionPageTemplate;
    }

    public String getLoggedInPageTemplate() {
        return configurationData.loggedInPageTemplate;
    }

    public String getLoggedOutPageTemplate() {
        return configurationData.loggedOutPageTemplate;
    }

    public String getErrorPageTemplate() {
        return configurationData.errorPageTemplate;
    }

    public String getIdpButtonsPageTemplate() {
        return configurationData.idpButtonsPageTemplate;
    }

    public String getServiceDeskErrorPageTemplate() {
        return configurationData.serviceDeskErrorPageTemplate;
    }
}
