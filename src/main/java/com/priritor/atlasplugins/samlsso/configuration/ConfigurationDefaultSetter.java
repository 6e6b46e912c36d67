/*
 * Fills in and strips default values of the plugin configuration, so that blank fields get working
 * values while a stripped copy keeps only what differs from the defaults. addSamlDefaults on
 * ConfigurationData changes the object in place. It first walks the IdP list and gives each SAML
 * IdP a RelayState name, a directory for new users and required system attribute mappings. It then
 * fills blank page templates, the cookie name, the redirect URL, the entity id, the user-agent
 * list and the IdP-name expression. clearDefaults works roughly in reverse on a new
 * ConfigurationData built from its argument, setting to null each template, the redirect URL and
 * the SAML RelayState name whose trimmed value equals its default; addOidcAndOAuthDefaults handles
 * OAuth2 IdPs separately.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.priritor.atlasplugins.samlsso.Defaults;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no mutable state of its own: the three collaborators are fixed at construction, and each
 * method either changes the object passed in, returns a new ConfigurationData or returns a
 * constant value.
 */
public class ConfigurationDefaultSetter {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationDefaultSetter.class);

    /**
     * Supplies the canonical base URL from which the default entity id is built.
     */
    private final ApplicationProperties applicationProperties;
    /**
     * Asked for the lowest directory id whenever a SAML IdP has no usable directory for new users.
     */
    private final DirectoryAdapter directoryAdapter;
    /**
     * Decides whether the extra organizations mapping is added to SAML IdPs.
     */
    private final JiraServiceDeskDetector jiraServiceDeskDetector;

    public ConfigurationDefaultSetter(ApplicationProperties applicationProperties, DirectoryAdapter directoryAdapter, JiraServiceDeskDetector jiraServiceDeskDetector) {
        this.applicationProperties = applicationProperties;
        this.directoryAdapter = directoryAdapter;
        this.jiraServiceDeskDetector = jiraServiceDeskDetector;
    }

    /**
     * A field counts as blank when it is null or, for most strings, empty after trimming, so "   "
     * is replaced too; newConfig only gates the user-agent list.
     */
    public void addSamlDefaults(@Nonnull ConfigurationData configurationData, boolean newConfig) {
        if (configurationData.idpConfigurations != null) {
                // Only SAML IdPs get defaults in this loop; OAuth2 entries are skipped, and
                // addOidcAndOAuthDefaults, which handles that type, is not called from here.
                for (CommonIdpConfigurationData idpConfig : configurationData.idpConfigurations) {
                    if (idpConfig instanceof SamlIdpConfigurationData) {
                        addSamlDefaults((SamlIdpConfigurationData) idpConfig);
                }
            }
        }

        // set sessionCookieName configuration
        if (configurationData.sessionCookieName == null || configurationData.sessionCookieName.isEmpty()) {
            // Unlike the checks below, this one does not trim, so a value made only of spaces is
            // kept as it is.
            configurationData.sessionCookieName = getSessionIdCookieName();
        }

        // redirect to the root path by default
        if (configurationData.defaultRedirectUrl == null || configurationData.defaultRedirectUrl.trim().isEmpty()) {
            // "/" is exactly the value clearDefaults recognises, so a redirect URL filled here is
            // set back to null in the copy that clearDefaults returns.
            configurationData.defaultRedirectUrl = "/";
        }

        // logged in page template
        if (configurationData.loggedInPageTemplate == null || configurationData.loggedInPageTemplate.trim().isEmpty()) {
            logger.info("Setting loggedInPageTempate to default");
            // Each template default set here has a matching trimmed comparison in clearDefaults;
            // adding a new template field means changing both places to keep filling and clearing
            // in step.
            configurationData.loggedInPageTemplate = Defaults.DEFAULT_LOGGEDINPAGETEMPLATE;
        }

        // logged out page template
        if (configurationData.loggedOutPageTemplate == null || configurationData.loggedOutPageTemplate.trim().isEmpty()) {
            logger.info("Setting loggedOutPageTempate to default");
            configurationData.loggedOutPageTemplate = Defaults.DEFAULT_LOGGEDOUTPAGETEMPLATE;
        }

        // error page template
        if (configurationData.errorPageTemplate == null || configurationData.errorPageTemplate.trim().isEmpty()) {
            logger.info("Setting errorPageTempate to default");
            configurationData.errorPageTemplate = Defaults.DEFAULT_ERRORPAGETEMPLATE;
        }

        // idp selection page template
        if (configurationData.idpSelectionPageTemplate == null || configurationData.idpSelectionPageTemplate.trim().isEmpty()) {
            logger.info("Setting idpSelectionPageTemplate to default");
            configurationData.idpSelectionPageTemplate = Defaults.DEFAULT_IDPSELECTIONPAGETEMPLATE;
        }

        // service desk error page template
        if (configurationData.serviceDeskErrorPageTemplate == null || configurationData.serviceDeskErrorPageTemplate.trim().isEmpty()) {
            logger.info("Setting serviceDeskErrorPageTemplate to default");
            configurationData.serviceDeskErrorPageTemplate = Defaults.DEFAULT_SERVICEDESK_ERRORPAGETEMPLATE;
        }

        // idp by email page template
        if (configurationData.idpByEmailPageTemplate == null || configurationData.idpByEmailPageTemplate.trim().isEmpty()) {
            logger.info("Setting idpByEmailPageTemplate to default");
            configurationData.idpByEmailPageTemplate = Defaults.DEFAULT_IDP_BY_EMAIL_PAGETEMPLATE;
        }

        // idp by email page JavaScript
        if (configurationData.idpByEmailPageJavaScript == null || configurationData.idpByEmailPageJavaScript.trim().isEmpty()) {
            logger.info("Setting idpByEmailPageJavaScript to default");
            configurationData.idpByEmailPageJavaScript = Defaults.DEFAULT_IDP_BY_EMAIL_JAVASCRIPT;
        }

        // idp buttons page template
        if (configurationData.idpButtonsPageTemplate == null || configurationData.idpButtonsPageTemplate.trim().isEmpty()) {
            logger.info("Setting idpButtonsPageTemplate to default");
            configurationData.idpButtonsPageTemplate = Defaults.DEFAULT_IDP_BUTTONS_PAGETEMPLATE;
        }

        // Created only when null; an existing metadata object is kept, and clearDefaults never
        // removes it.
        if (configurationData.metadataInformation == null) {
            configurationData.metadataInformation = new MetadataInformationImpl();
        }

        // entity id
        if (configurationData.entityId == null || configurationData.entityId.trim().isEmpty()) {
            // Built from the canonical base URL whenever it is blank; clearDefaults leaves
            // entityId in place, so a filled value survives a pass through both methods and no
            // longer follows later base URL changes.
            configurationData.entityId = getDefaultEntityId();
            logger.info("Entity Id is not set, using {}", configurationData.entityId);
        }

        // Applied only when newConfig is true, so an existing configuration whose list was emptied
        // on purpose stays empty; the list is parsed from the same comma-separated text that the
        // log line prints.
        if (newConfig && configurationData.nonSsoUserAgents.isEmpty()) {
            logger.info("Setting nonSsoUserAgents to default {}", "Jakarta Commons-HttpClient,ms-office,Microsoft Office");
            configurationData.nonSsoUserAgents = getDefaultNonSsoUserAgents();
        }

        // The default is expression text kept as a string; read as written, it steps with
        // null-safe navigation down to the first mdui:DisplayName of the IdP descriptor and
        // otherwise falls back to the text "IdP $id".
        if (configurationData.idpNameFromMetadataExpression == null || configurationData.idpNameFromMetadataExpression.trim().isEmpty()) {
            configurationData.idpNameFromMetadataExpression =
                "md.data\n" +
                "    ?.'md:EntityDescriptor'?._value\n" +
                "    ?.'md:IDPSSODescriptor'?._value\n" +
                "    ?.'md:Extensions'\n" +
                "    ?.'mdui:UIInfo'?._value\n" +
                "    ?.'mdui:DisplayName'?._value\n" +
                "    ?.getAt(0)\n" +
                "    ?: \"IdP $id\"";
        }
    }

    /**
     * Returns a default value for the entity id
     *
     * @return base url and path to servlet
     */
    @Nonnull
    public String getDefaultEntityId() {
        // The fixed servlet path is appended unchanged to the canonical base URL, so a base URL B
        // gives B/plugins/servlet/samlsso.
        return this.applicationProperties.getBaseUrl(UrlMode.CANONICAL) + "/plugins/servlet/samlsso";
    }

    /**
     * If an attribute from configuration is set to a default value, clear it.
     */
    @Nonnull
    public ConfigurationData clearDefaults(@Nonnull final ConfigurationData configurationDataToClear) {
        // All clearing is done on this new object, and the result is returned, so callers must use
        // the returned value.
        ConfigurationData configurationData = new ConfigurationData(configurationDataToClear);

        if (configurationData.idpConfigurations != null) {
            for (CommonIdpConfigurationData idpConfig : configurationData.idpConfigurations) {
                if (idpConfig instanceof SamlIdpConfigurationData) {
                    clearSamlDefaults((SamlIdpConfigurationData) idpConfig);
                }
            }
        }

        // defaultRedirectUrl
        if (configurationData.defaultRedirectUrl != null && configurationData.defaultRedirectUrl.trim().equals("/")) {
            logger.debug("defaultRedirectUrl is default, clearing");
            configurationData.defaultRedirectUrl = null;
        }

        // logged in page template
        if (configurationData.loggedInPageTemplate != null && configurationData.loggedInPageTemplate.trim().equals(Defaults.DEFAULT_LOGGEDINPAGETEMPLATE.trim())) {
            logger.debug("loggedInPageTemplate is default, clearing");
            configurationData.loggedInPageTemplate = null;
        }

        // logged out page template
        if (configurationData.loggedOutPageTemplate != null && configurationData.loggedOutPageTemplate.trim().equals(Defaults.DEFAULT_LOGGEDOUTPAGETEMPLATE.trim())) {
            logger.debug("loggedOutPageTemplate is default, clearing");
            configurationData.loggedOutPageTemplate = null;
        }

        // error page template
        if (configurationData.errorPageTemplate != null && configurationData.errorPageTemplate.trim().equals(Defaults.DEFAULT_ERRORPAGETEMPLATE.trim())) {
            logger.debug("errorPageTemplate is default, clearing");
            configurationData.errorPageTemplate = null;
        }

        // idp selection page template
        if (configurationData.idpSelectionPageTemplate != null && configurationData.idpSelectionPageTemplate.trim().equals(Defaults.DEFAULT_IDPSELECTIONPAGETEMPLATE.trim())) {
            logger.debug("idpSelectionPageTemplate is default, clearing");
            configurationData.idpSelectionPageTemplate = null;
        }

        // service desk error page template
        if (configurationData.serviceDeskErrorPageTemplate != null && configurationData.serviceDeskErrorPageTemplate.trim().equals(Defaults.DEFAULT_SERVICEDESK_ERRORPAGETEMPLATE.trim())) {
            logger.debug("serviceDeskErrorPageTemplate is default, clearing");
            configurationData.serviceDeskErrorPageTemplate = null;
        }

        // idp by email page template
        if (configurationData.idpByEmailPageTemplate != null && configurationData.idpByEmailPageTemplate.trim().equals(Defaults.DEFAULT_IDP_BY_EMAIL_PAGETEMPLATE.trim())) {
            logger.debug("idpByEmailPageTemplate is default, clearing");
            configurationData.idpByEmailPageTemplate = null;
        }

        // idp by email page JavaScript
        if (configurationData.idpByEmailPageJavaScript != null && configurationData.idpByEmailPageJavaScript.trim().equals(Defaults.DEFAULT_IDP_BY_EMAIL_JAVASCRIPT.trim())) {
            logger.debug("idpByEmailPageJavaScript is default, clearing");
            configurationData.idpByEmailPageJavaScript = null;
        }

        // idp buttons page template
        if (configurationData.idpButtonsPageTemplate != null && configurationData.idpButtonsPageTemplate.trim().equals(Defaults.DEFAULT_IDP_BUTTONS_PAGETEMPLATE.trim())) {
            logger.debug("idpButtonsPageTemplate is default, clearing");
            configurationData.idpButtonsPageTemplate = null;
        }

        // Only the fields checked above are cleared; sessionCookieName, entityId,
        // metadataInformation, nonSsoUserAgents and idpNameFromMetadataExpression pass through
        // unchanged.
        return configurationData;
    }

    /**
     * Mirrors only the RelayState step of addSamlDefaults; the directory id and the attribute
     * mappings added there are not removed here.
     */
    private void clearSamlDefaults(@Nonnull SamlIdpConfigurationData idpConfig) {
        if (idpConfig.relayStateParameterName != null && idpConfig.relayStateParameterName.trim().equals("RelayState")) {
            logger.debug("relayStateParameterName is default, clearing it");
            idpConfig.relayStateParameterName = null;
        }
    }

    /**
     * Changes the given IdP in place, and each step acts only where its value is missing, so a
     * second call adds no further mappings.
     */
    public void addSamlDefaults(@Nonnull SamlIdpConfigurationData idpConfig) {
        // RelayState parameter name
        if (idpConfig.relayStateParameterName == null || idpConfig.relayStateParameterName.trim().isEmpty()) {
            logger.debug("Setting RelayState parameter name to default {}", "RelayState");
            idpConfig.relayStateParameterName = "RelayState";
        }

        // directory id for new users
        if (idpConfig.directoryIdForNewUsers == null || idpConfig.directoryIdForNewUsers.equals(1L)) {
            logger.debug("Setting directoryIdForNewUsers to default {}", directoryAdapter.getLowestDirectoryId());
            idpConfig.directoryIdForNewUsers = directoryAdapter.getLowestDirectoryId();
        }

        // attribute transforms
        if (idpConfig.attributeTransformations == null) {
            idpConfig.attributeTransformations = new ArrayList<>();
        }

        // A mapping counts only if its target has SYSTEM type and exactly this name, so a
        // non-system target named ATTR_NAME does not stop the default from being appended; new
        // entries go to the end of the list.
        if (containsNoSystemMapping("ATTR_NAME", idpConfig.attributeTransformations)) {
            // without a mapping, ATTR_NAME is taken from ATTR_NAMEID
            idpConfig.attributeTransformations.add(
                AttributeTransformationConfig.createRequired(Source.createSingle("ATTR_NAMEID"), new Target(Target.Type.SYSTEM, "ATTR_NAME")
            ));
        }

        if (containsNoSystemMapping("ATTR_FULLNAME", idpConfig.attributeTransformations)) {
            // without a mapping, add a required ATTR_FULLNAME target with no source
            idpConfig.attributeTransformations.add(
                AttributeTransformationConfig.createRequired(Target.createSystem("ATTR_FULLNAME")
            ));
        }

        if (containsNoSystemMapping("ATTR_EMAIL", idpConfig.attributeTransformations)) {
            // without a mapping, add a required ATTR_EMAIL target with no source
            idpConfig.attributeTransformations.add(
                AttributeTransformationConfig.createRequired(Target.createSystem("ATTR_EMAIL")
            ));
        }

        if (containsNoSystemMapping("ATTR_GROUPS", idpConfig.attributeTransformations)) {
            // without a mapping, add a required ATTR_GROUPS target with no source
            idpConfig.attributeTransformations.add(
                AttributeTransformationConfig.createRequired(Target.createSystem("ATTR_GROUPS")
            ));
        }

        // The detector is checked first, so where it reports false the organizations mapping is
        // never added here and an existing one is left alone.
        if (this.jiraServiceDeskDetector.isJiraServiceDesk() && containsNoSystemMapping("JIRA.ATTR_ORGANIZATIONS", idpConfig.attributeTransformations)) {
            // on Jira Service Desk, add a required organizations target with no source
            idpConfig.attributeTransformations.add(
                AttributeTransformationConfig.createRequired(Target.createSystem("JIRA.ATTR_ORGANIZATIONS")
            ));
        }
    }

    /**
     * Follows the same pattern as the SAML variant but covers only name and email, and the name
     * target gets no source here, whereas the SAML variant takes it from ATTR_NAMEID.
     */
    public void addOidcAndOAuthDefaults(@Nonnull OAuth2IdpConfigurationData idpConfig) {
        // attribute transforms
        if (idpConfig.attributeTransformations == null) {
            idpConfig.attributeTransformations = new ArrayList<>();
        }

        if (containsNoSystemMapping("ATTR_NAME", idpConfig.attributeTransformations)) {
            // without a mapping, add a required ATTR_NAME target with no source
            idpConfig.attributeTransformations.add(
                AttributeTransformationConfig.createRequired(Target.createSystem("ATTR_NAME")
            ));
        }

        if (containsNoSystemMapping("ATTR_EMAIL", idpConfig.attributeTransformations)) {
            // without a mapping, add a required ATTR_EMAIL target with no source
            idpConfig.attributeTransformations.add(
                AttributeTransformationConfig.createRequired(Target.createSystem("ATTR_EMAIL")
                ));
        }
    }

    private boolean containsNoSystemMapping(@Nonnull String targetAttributeName, @Nonnull List<AttributeTransformationConfig> attributeTransformationConfigs) {
        // Returns true for an empty list; the name comparison is exact and case-sensitive, so a
        // SYSTEM target named "attr_name" does not count as a mapping for "ATTR_NAME".
        return attributeTransformationConfigs.stream().noneMatch(trans -> trans.getTarget().getType() == Target.Type.SYSTEM && Objects.equals(trans.getTarget().getName(), targetAttributeName));
    }

    @Nonnull
    public String getSessionIdCookieName() {
        // Used by addSamlDefaults as the fill-in value when the configured cookie name is null or
        // empty.
        return "JSESSIONID";
    }

    @Nonnull
    public List<String> getDefaultEnforceSsoUrls() {
        // Collections.emptyList is immutable, so a caller that wants to add entries must copy the
        // list first.
        return Collections.emptyList();
    }

    @Nonnull
    public List<String> getDefaultNonSsoUrls() {
        // Immutable as well, so it needs copying before entries are added.
        return Collections.emptyList();
    }

    @Nonnull
    public List<String> getDefaultNonSsoUserAgents() {
        // The text holds three comma-separated names; the list comes from Utils.splitString, so
        // how spaces around the commas are handled depends on that helper.
        return Utils.splitString("Jakarta Commons-HttpClient,ms-office,Microsoft Office");
    }
}
