package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.SAMLSSORuntimeException;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;

import de.priritor.reconfigure.api.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The SSO configuration as stored and edited (JSON, public fields): the identity providers and the settings of the
 * service provider, the IdP selection, the redirections and the pages. Lists are never null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurationData implements Configuration {

    /** The version of this format. */
    public static final int CURRENT_VERSION = 15;

    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Which Service Desk portal logins go to SSO. */
    public enum RedirectServiceDeskPortals {
        NONE, ALL, ALL_BUT_SELECTED, SELECTED
    }

    public int version = CURRENT_VERSION;
    public List<CommonIdpConfigurationData> idpConfigurations = new ArrayList<>();

    // service provider
    public String entityId;
    public MetadataInformation metadataInformation;
    /** The SP's private key (PKCS#8 PEM) for signing requests and decrypting assertions. */
    public String privateKeyPEM;
    /** The SP's certificate (PEM) of {@link #privateKeyPEM}, published in its metadata. */
    public String certificatePEM;
    public boolean includeSigningCertificateInMetadata;
    public String idpNameFromMetadataExpression;
    public String sessionCookieName;
    public boolean setSameSiteAttributeOnSessionCookie;
    public boolean setRememberMeCookie;
    public int clockSkew = 60;
    public long regexTimeout = 2000;
    public long oidcJwksCacheSize = 10;
    public long oidcJwksCacheExpiresInMinutes = 60;

    // switches and redirection
    public boolean nossoEnabled;
    public boolean redirectToSso;
    public boolean hideLoginForm;
    public boolean blockPasswordAuthentication;
    public boolean showLogoutMessageForWebsudoWhenNoIdPSession;
    public String defaultRedirectUrl;
    public RunningConfiguration.OverrideLoggedOutUrlMethod overrideLoggedOutUrlMethod = RunningConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION;
    public String logoutUrl;
    public List<String> nonSsoUserAgents = new ArrayList<>();
    public List<String> nonSsoDestinations = new ArrayList<>();
    public List<String> enforceSsoDestinations = new ArrayList<>();
    public RedirectServiceDeskPortals redirectServiceDeskPortals = RedirectServiceDeskPortals.NONE;
    public List<String> serviceDeskPortalsToRedirect = new ArrayList<>();

    // IdP selection
    public RunningConfiguration.IdpSelectionMethod idpSelectionMethod = RunningConfiguration.IdpSelectionMethod.DEFAULT;
    public List<EmailDomainIdpId> emailDomainsForIdpSelection = new ArrayList<>();
    public List<HeaderValueIdpId> requestHeadersForIdpSelection = new ArrayList<>();

    // pages (Velocity templates)
    public String loggedInPageTemplate;
    public String loggedOutPageTemplate;
    public String errorPageTemplate;
    public String idpSelectionPageTemplate;
    public String serviceDeskErrorPageTemplate;
    public String idpByEmailPageTemplate;
    public String idpByEmailPageJavaScript;
    public String idpButtonsPageTemplate;

    // misc
    public List<String> allowedNotificationEmailAddresses = new ArrayList<>();
    /** 0: the host's default, below 0: no analytics, above: the level agreed to. */
    public int analyticsConsentLevel;

    public ConfigurationData() {
    }

    /** A deep copy. */
    public ConfigurationData(@Nonnull ConfigurationData other) {
        try {
            objectMapper.readerForUpdating(this).readValue(objectMapper.writeValueAsString(other));
        } catch (IOException e) {
            throw new SAMLSSORuntimeException("Copying the configuration failed", e);
        }
    }
}
