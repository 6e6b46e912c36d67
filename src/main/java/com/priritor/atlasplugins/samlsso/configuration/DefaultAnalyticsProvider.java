/*
 * Collects usage analytics from the running SSO configuration into one map of plain values.
 * createAnalyticsData builds one nested map per running IdP configuration and adds global flags,
 * the license support entitlement number, directory information and user-sync data. addIdPData
 * writes the keys that every protocol shares, then hands the same per-IdP map to a SAML, OIDC or
 * OAuth2 helper chosen by protocol type. Attribute-mapping configurations are matched against the
 * attribute-mapping templates for the IdP's protocol, and the results are flattened into the map
 * under fixed prefixes. The only state kept between calls is the injected collaborators, and each
 * call builds a new result map.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.atlasplugins.samlsso.Defaults;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.frontend.AttributeMappingTemplateProviderForMoreProtocols;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorDetector;

import de.priritor.atlasuser.impl.CrowdApiDirectoryAdapter;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.reconfigure.Utils;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.retransform.frontend.AttributeMappingUtils;
import de.priritor.usersync.api.UserSyncService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class DefaultAnalyticsProvider implements AnalyticsProvider {

    /**
     * Key names shared by every per-IdP map; IS_SINGLE_LOGOUT_ENABLED is written by all three
     * protocol helpers, so the single-logout flag sits under one key whatever the protocol.
     */
    public static final String KEY_IDP_TYPE = "idptype";
    public static final String KEY_PROTOCOL_TYPE = "protocolType";
    public static final String IS_SINGLE_LOGOUT_ENABLED = "doSingleLogout";
    private final SamlSsoService samlSsoService;
    private final AttributeMappingTemplateProviderForMoreProtocols attributeMappingTemplateProvider;
    private final UserSyncService userSyncService;
    private final AuthenticatorDetector authenticatorDetector;
    private final CrowdApiDirectoryAdapter crowdApiDirectoryAdapter;
    private final LicenseChecker licenseChecker;

    @Inject
    public DefaultAnalyticsProvider(SamlSsoService samlSsoService, AttributeMappingTemplateProviderForMoreProtocols attributeMappingTemplateProvider, UserSyncService userSyncService, AuthenticatorDetector authenticatorDetector, CrowdApiDirectoryAdapter crowdApiDirectoryAdapter, LicenseChecker licenseChecker) {
        this.samlSsoService = samlSsoService;
        this.attributeMappingTemplateProvider = attributeMappingTemplateProvider;
        this.userSyncService = userSyncService;
        this.authenticatorDetector = authenticatorDetector;
        this.crowdApiDirectoryAdapter = crowdApiDirectoryAdapter;
        this.licenseChecker = licenseChecker;
    }

    @Override
    public Map<String, Object> createAnalyticsData(final int consentLevel) {
        final Map<String, Object> data = new HashMap<>();
        final RunningConfiguration runningConfiguration = samlSsoService.getRunningConfiguration();

        List<Map<String, Object>> idps = new ArrayList<>();
        // Counts the IdPs flagged for a login-page button; with three IdPs of which two are
        // flagged, the result is 2.
        int howManyIdpButtonsOnLoginPage = 0;
        for (CommonRunningIdpConfiguration idpConfiguration : runningConfiguration.getRunningIdPConfigurations()) {
            final Map<String, Object> currentIdP = new HashMap<>();

            // Each IdP gets its own map, filled before it is added to the list, so keys from
            // different IdPs never mix.
            addIdPData(idpConfiguration, currentIdP);
            idps.add(currentIdP);

            if (idpConfiguration.shouldDisplayIdpButtonOnLoginPage()) {
                howManyIdpButtonsOnLoginPage++;
            }
        }

        data.put("howManyIdpButtonsOnLoginPage", howManyIdpButtonsOnLoginPage);
        data.put("hideLoginForm", samlSsoService.getRunningConfiguration().hideLoginForm());
        data.put("usesDenyPasswordAuthenticator", authenticatorDetector.isDenyPasswordAuthenticator());
        data.put("bitbucket-usesBlockPasswordAuthentication", runningConfiguration.isBlockPasswordAuthentication());
        // Equals the number of running IdP configurations, because each loop pass adds exactly one
        // map.
        data.put("idps-len", idps.size());
        data.put("idps", idps);
        data.put("idpSelectionMethod", runningConfiguration.getConfigurationData().idpSelectionMethod.toString());
        // Each nonDefault flag is true when the stored text differs from the shipped default;
        // calling equals on the default constant means a null stored value yields true rather than
        // an exception.
        data.put("nonDefaultIdpByEmailPageJavaScript", !Defaults.DEFAULT_IDP_BY_EMAIL_JAVASCRIPT.equals(runningConfiguration.getIdpByEmailPageJavaScript()));
        data.put("nonDefaultIdpByEmailPageTemplate", !Defaults.DEFAULT_IDP_BY_EMAIL_PAGETEMPLATE.equals(runningConfiguration.getIdpByEmailPageTemplate()));
        data.put("nonDefaultIdpSelectionPageTemplate", !Defaults.DEFAULT_IDPSELECTIONPAGETEMPLATE.equals(runningConfiguration.getIdpSelectionPageTemplate()));
        data.put("nonDefaultLoggedInPageTemplate", !Defaults.DEFAULT_LOGGEDINPAGETEMPLATE.equals(runningConfiguration.getLoggedInPageTemplate()));
        data.put("nonDefaultLoggedOutPageTemplate", !Defaults.DEFAULT_LOGGEDOUTPAGETEMPLATE.equals(runningConfiguration.getLoggedOutPageTemplate()));
        data.put("nonDefaultErrorPageTemplate", !Defaults.DEFAULT_ERRORPAGETEMPLATE.equals(runningConfiguration.getErrorPageTemplate()));
        data.put("nonDefaultIdpButtonsPageTemplate", !Defaults.DEFAULT_IDP_BUTTONS_PAGETEMPLATE.equals(runningConfiguration.getIdpButtonsPageTemplate()));
        data.put("noSso", runningConfiguration.isNossoEnabled());
        // True for every redirect mode except NONE; the next key records which mode is set.
        data.put("serviceDeskLoginRedirectToSso", runningConfiguration.getRedirectServiceDeskPortals() != ConfigurationData.RedirectServiceDeskPortals.NONE);
        data.put("serviceDeskLoginRedirectMode", runningConfiguration.getRedirectServiceDeskPortals().toString());
        data.put("redirectToSso", runningConfiguration.isRedirectToSso());
        data.put("supportEntitlementNumber", licenseChecker.checkLicense().getSupportEntitlementNumber());
        data.put("directories", crowdApiDirectoryAdapter.getDirectoryAnalyticsInformation());
        // True if at least one IdP sends a login hint, and false when there are no IdPs.
        data.put("shouldSendLoginHint", runningConfiguration.getRunningIdPConfigurations().stream().anyMatch(CommonRunningIdpConfiguration::shouldSendLoginHint));

        // User-sync analytics for the given consent level are merged into the top-level map under
        // the "userSync" prefix.
        Utils.flattenAndIntegrateWithPrefix(data, "userSync", userSyncService.getAnalyticsData(consentLevel));

        return data;
    }

    /**
     * Fills the per-IdP map with fields common to all protocols; String.valueOf turns a null enum
     * into the text "null" instead of failing.
     */
    private void addIdPData(CommonRunningIdpConfiguration idpConfiguration, Map<String, Object> data) {
        data.put(KEY_IDP_TYPE, String.valueOf(idpConfiguration.getIdpType()));
        data.put(KEY_PROTOCOL_TYPE, String.valueOf(idpConfiguration.getProtocolType()));
        data.put("userUpdateMethod", String.valueOf(idpConfiguration.getUserUpdateMethod()));
        data.put("usesAdditionalAuthentication", idpConfiguration.isEnableAdditionalAuthentication());

        // Casts to the concrete configuration class named by the protocol type, so the protocol
        // type must match the object's runtime class or a ClassCastException follows; protocol
        // types with no case get only the common keys.
        switch (idpConfiguration.getProtocolType()) {
            case SAML:
                addSamlData((SamlRunningIdPConfiguration) idpConfiguration, data);
                break;
            case OIDC:
                addOidcData((OidcRunningIdpConfiguration) idpConfiguration, data);
                break;
            case OAU2:
                addOAuth2Data((OAuth2RunningIdpConfiguration) idpConfiguration, data);
                break;
            default:
                break;
        }

        // The user lookup and user-sync lookup configurations are each wrapped in a one-element
        // list so that the same preset matcher used for SAML attribute lists can run on them, and
        // the results land under "userLookUp" and "userSyncLookUp".
        Utils.flattenAndIntegrateWithPrefix(data, "userLookUp",
                AttributeMappingUtils.getMatchingPresetsForAnalytics(Collections.singletonList(idpConfiguration.getUserLookUpTransformationConfig()),
                        String.valueOf(idpConfiguration.getIdpType()),
                        attributeMappingTemplateProvider.getTemplates(idpConfiguration.getProtocolType())));
        Utils.flattenAndIntegrateWithPrefix(data, "userSyncLookUp",
                AttributeMappingUtils.getMatchingPresetsForAnalytics(Collections.singletonList(idpConfiguration.getUserSyncLookupTransformationConfig()),
                        String.valueOf(idpConfiguration.getIdpType()),
                        attributeMappingTemplateProvider.getTemplates(idpConfiguration.getProtocolType())));
    }

    /**
     * Adds SAML-only fields to the per-IdP map, including counts and flattened details of
     * attribute-mapping presets.
     */
    private void addSamlData(SamlRunningIdPConfiguration idPConfiguration, Map<String, Object> data) {
        data.put("loginBinding", String.valueOf(idPConfiguration.getSelectedLoginBinding()));
        data.put("logoutBinding", String.valueOf(idPConfiguration.getSelectedLogoutBinding()));
        data.put("groupCreationEnabled", idPConfiguration.isAddNonExistingGroups());

        data.put("assignDefaultGroups", !idPConfiguration.getDefaultUserGroups().isEmpty());
        // True only when an override exists and is non-empty; null and "" both give false.
        data.put("separateRequestUrl", idPConfiguration.getRequestUrlOverride() != null && !idPConfiguration.getRequestUrlOverride().isEmpty());

        // These keys appear only when running in Jira Service Desk; elsewhere they are absent
        // rather than false.
        if (samlSsoService.isJiraServiceDesk()) {
            data.put("assignDefaultGroupsServiceDesk", !idPConfiguration.getDefaultSDCustomerGroups().isEmpty());
            data.put("organizationCreationEnabled", idPConfiguration.isAddNonExistingOrganizations());
        }

        final Map<String, Object> attributeMappingsForAnalytics = AttributeMappingUtils.getMatchingPresetsForAnalytics(idPConfiguration.getAttributeTransformationConfigs(),
                String.valueOf(idPConfiguration.getIdpType()),
                attributeMappingTemplateProvider.getTemplates(idPConfiguration.getProtocolType()));

        // For each target type, counts the matched entries whose key starts with that type's name;
        // a type with no such key is recorded as 0.
        for (Target.Type type : Target.Type.values()) {
            data.put("attrMapping-" + type.toString() + "-len",
                    attributeMappingsForAnalytics.entrySet().stream().filter(stringObjectEntry -> stringObjectEntry.getKey().startsWith(type.toString())).count()
            );
        }

        // Total number of matched preset entries, followed by the entries themselves under the
        // "attrMapping" prefix.
        data.put("attrMapping-len", attributeMappingsForAnalytics.size());
        Utils.flattenAndIntegrateWithPrefix(data, "attrMapping", attributeMappingsForAnalytics);
        data.put(IS_SINGLE_LOGOUT_ENABLED, idPConfiguration.isSingleLoutoutEnabled());
        data.put("usesMetadataXml", idPConfiguration.isUsingMetadataXml());
        data.put("metadataAutoReloadEnabled", idPConfiguration.isMetadataAutoReloadEnabled());
        // Each of these flags is true if any attribute transformation config uses the feature, and
        // false when the list is empty.
        data.put("samlUsesToLowerCaseTransformation", idPConfiguration.getAttributeTransformationConfigs().stream().anyMatch(atc -> atc.getTransformations().isToLowerCase()));
        data.put("samlUsesSplitTransformation", idPConfiguration.getAttributeTransformationConfigs().stream().anyMatch(atc -> atc.getTransformations().getSplitAttribute().isEnabled()));
        data.put("samlUsesAddConstantTransformation", idPConfiguration.getAttributeTransformationConfigs().stream().anyMatch(atc -> atc.getTransformations().getAddConstant().isEnabled()));
        data.put("samlUsesRegexAndReplacementTransformation", idPConfiguration.getAttributeTransformationConfigs().stream().anyMatch(atc -> atc.getTransformations().getRegexAndReplacement().isEnabled()));
        data.put("samlIsGroovySourceType", idPConfiguration.getAttributeTransformationConfigs().stream().anyMatch(atc -> atc.getSource().getType().equals(Source.Type.GROOVY)));
        data.put("samlIsFirstSourceType", idPConfiguration.getAttributeTransformationConfigs().stream().anyMatch(atc -> atc.getSource().getType().equals(Source.Type.FIRST)));
        data.put("samlIsFieldcombinerSourceType", idPConfiguration.getAttributeTransformationConfigs().stream().anyMatch(atc -> atc.getSource().getType().equals(Source.Type.FIELD_COMBINER)));
    }

    private void addOidcData(OidcRunningIdpConfiguration idPConfiguration, Map<String, Object> data) {
        // Any non-null well-known URL counts, even an empty string.
        data.put("usesWellKnownUrl", idPConfiguration.getWellKnownUrl() != null);
        data.put("fetchUserInfoWithAccessToken", idPConfiguration.isFetchUserInfo());
        data.put(IS_SINGLE_LOGOUT_ENABLED, idPConfiguration.isSingleLoutoutEnabled());
    }

    /**
     * OAuth2 adds only the single-logout flag to the common keys.
     */
    private void addOAuth2Data(OAuth2RunningIdpConfiguration idPConfiguration, Map<String, Object> data) {
        data.put(IS_SINGLE_LOGOUT_ENABLED, idPConfiguration.isSingleLoutoutEnabled());
    }

}
