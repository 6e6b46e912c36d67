/*
 * Validates one SAML identity-provider configuration against the global configuration data and
 * returns every problem found in a single ValidationResult. The superclass runs the shared checks
 * first. This class then adds messages keyed by field name for the entity ID, login and logout
 * binding URLs, certificates, relay-state name, attribute mappings, groups, directories,
 * AuthnContext settings and the find-by attribute. Certificates are checked through the CertUtil
 * taken from SAMLWrapper, and directory and group lookups go through DirectoryAdapter. Fields that
 * hold lists get a nested ValidationResult whose entries are keyed by list index.
 */
package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.NewIdpConfigurationProvider;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.userauth.DirectoryAdapter;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;

import de.priritor.commons.cert.api.CertUtil;
import de.priritor.commons.cert.api.CertificateCheckResult;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfigValidator;
import de.priritor.retransform.config.Source;
import de.priritor.usersync.api.UserSyncService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A Spring component, also exported as a plugin service under its own class so other modules can
 * obtain this validator.
 */
@Component
@ExportAsService(SamlIdpConfigurationDataValidator.class)
public class SamlIdpConfigurationDataValidator extends
        CommonIdpConfigurationDataValidator<SamlIdpConfigurationData> {

    /**
     * Taken once from SAMLWrapper in the constructor and reused to parse and check every PEM
     * certificate in the configuration.
     */
    private final CertUtil certUtil;
    private static final Logger logger = LoggerFactory.getLogger(SamlIdpConfigurationDataValidator.class);
    private static final String MSG_CERT_INVALID = "Certificate invalid: ";
    private static final String MSG_CERT_EXPIRED = "This Certificate is expired.";
    private static final String MSG_ENTITY_ID_REQUIRED = "EntityID/Issuer must be set";

    private static final String MSG_SSO_POST_URL_NOT_SET = "IdP POST URL is not set for SingleSignOn";
    private static final String MSG_SSO_POST_URL_WRONG = "IdP POST URL does not start with http(s) for SingleSignOn";
    private static final String MSG_SSO_REDIRECT_URL_NOT_SET = "IdP Redirect URL is not set for SingleSignOn";
    private static final String MSG_SSO_REDIRECT_URL_WRONG = "IdP Redirect URL does not start with http(s) for SingleSignOn";
    private static final String MSG_SSO_BINDING_WRONG = "Binding type for SingleSignOn not selected";

    private static final String MSG_SLO_POST_URL_NOT_SET = "IdP POST URL is not set for Single Logout";
    private static final String MSG_SLO_POST_URL_WRONG = "IdP POST URL does not start with http(s) for Single Logout";
    private static final String MSG_SLO_REDIRECT_URL_NOT_SET = "IdP Redirect URL is not set for Single Logout";
    private static final String MSG_SLO_REDIRECT_URL_WRONG = "IdP Redirect URL does not start with http(s) for Single Logout";
    private static final String MSG_SLO_BINDING_WRONG = "Binding type for SingleSignOn not selected for Single Logout";

    /**
     * Used when a field still starts with one of the placeholder prefixes that
     * NewIdpConfigurationProvider puts into a new IdP configuration.
     */
    private static final String MSG_DUMMY_VALUE = "This value must be replaced with the real value";
    private static final String MSG_NOT_EMPTY = "This field must not be emtpy";

    /**
     * Answers whether a directory or group exists; validate queries it only when the user update
     * method is SAML or CONNECTORANDSAML.
     */
    private final DirectoryAdapter directoryAdapter;

    @Inject
    public SamlIdpConfigurationDataValidator(SAMLWrapper samlWrapper, DirectoryAdapter directoryAdapter,
                                             UserSyncService userSyncService,
                                             AttributeTransformationConfigValidator attributeTransformationConfigValidator) {
        // The superclass keeps the attribute transformation validator and user sync service for
        // the common checks that run at the start of validate.
        super(attributeTransformationConfigValidator, userSyncService);
        this.certUtil = samlWrapper.getCertUtil();
        this.directoryAdapter = directoryAdapter;
    }

    @Override
    public ValidationResult validate(SamlIdpConfigurationData idpConfig, ConfigurationData configurationData) {
        // Every check below appends to this same result and none returns early, so a single call
        // reports all problems at once instead of stopping at the first one.
        ValidationResult result = super.validate(idpConfig, configurationData);

        // The value is trimmed, so an entity ID of only spaces, such as "   ", counts as missing
        // just like null.
        if (idpConfig.idpId == null || idpConfig.idpId.trim().isEmpty()) {
            result.add("idpId", MSG_ENTITY_ID_REQUIRED, null);
        }
        // Uses a prefix match rather than equality, so a placeholder with extra text appended is
        // still caught; the null guard is needed because the check above does not stop the method.
        if (idpConfig.idpId != null && idpConfig.idpId.startsWith(NewIdpConfigurationProvider.DUMMY_SAML_IDP_ENTITY_ID)) {
            result.add("idpId", null, MSG_DUMMY_VALUE);
        }

        //handle Bindings
        String postBindingURL = idpConfig.postBindingURL;
        String redirectBindingURL = idpConfig.redirectBindingURL;
        // Only the URL of the selected login binding is checked, and the other URL may hold
        // anything; any binding besides POST and REDIRECT falls to default and adds a general
        // error that is not tied to a field.
        switch (idpConfig.selectedLoginBinding) {
            case POST:
                // An empty URL produces two messages, since "" is reported as not set here and
                // also fails the "http" prefix test below.
                if (postBindingURL == null || postBindingURL.isEmpty()) {
                    logger.debug(MSG_SSO_POST_URL_NOT_SET);
                    result.add("postBindingURL", MSG_SSO_POST_URL_NOT_SET, null);
                }
                if (postBindingURL != null && !postBindingURL.startsWith("http")) {
                    logger.debug(MSG_SSO_POST_URL_WRONG);
                    result.add("postBindingURL", MSG_SSO_POST_URL_WRONG, null);
                }
                // Placeholder detection for login URLs is done only in the POST case.
                if (postBindingURL != null && postBindingURL.startsWith(NewIdpConfigurationProvider.DUMMY_SAML_IDP_POST_BINDING_URL)) {
                    result.add("postBindingURL", null, MSG_DUMMY_VALUE);
                }
                break;
            case REDIRECT:
                if (redirectBindingURL == null || redirectBindingURL.isEmpty()) {
                    logger.debug(MSG_SSO_REDIRECT_URL_NOT_SET);
                    result.add("redirectBindingURL", MSG_SSO_REDIRECT_URL_NOT_SET, null);
                }
                if (redirectBindingURL != null && !redirectBindingURL.startsWith("http")) {
                    logger.debug(MSG_SSO_REDIRECT_URL_WRONG);
                    result.add("redirectBindingURL", MSG_SSO_REDIRECT_URL_WRONG, null);
                }
                break;
            default:
                logger.debug(MSG_SSO_BINDING_WRONG);
                result.addError(MSG_SSO_BINDING_WRONG);
        }



        // Reported only for POST login with additional authentication when the SameSite setting is
        // off; it goes in the third argument, the same slot used for the dummy-value note.
        if (idpConfig.enableAdditionalAuthentication && idpConfig.selectedLoginBinding == SAMLWrapper.Binding.POST && !configurationData.setSameSiteAttributeOnSessionCookie) {

            result.add("enableAdditionalAuthentication", null, "Additional authentication requires that the session-cookie is set with SameSite=NONE. One way to achieve this is to enable it under Advanced.");
        }

        // Request signing is flagged when the signing certificate is left out of the metadata,
        // since the identity provider may then be unable to obtain it.
        if (idpConfig.signRequests && !configurationData.includeSigningCertificateInMetadata) {
            result.add("signRequests", null, "The SAML metadata does not include the request signing certificate of the SAML Single Sign On addon. " +
                    "<br/>It may be necessary to enable <i>Include Signing Certificate in Metadadata</i> in the Service Provider-tab and reload the metadata on the Identity Provider.");
        }

        //handle Logout bindings
        if (idpConfig.selectedLogoutBinding != SamlIdpConfigurationData.LogoutBinding.DISABLE) {
            // This block runs only when logout is not DISABLE, so a disabled logout skips every
            // logout URL check and the redirection hint below.
            String postBindingLogoutURL = idpConfig.postBindingLogoutURL;
            String postBindingLogoutResponseURL = idpConfig.postBindingLogoutResponseURL;
            String redirectBindingLogoutURL = idpConfig.redirectBindingLogoutURL;
            String redirectBindingLogoutResponseURL = idpConfig.redirectBindingLogoutResponseURL;
            switch (idpConfig.selectedLogoutBinding) {
                case POST:
                    if (postBindingLogoutURL == null || postBindingLogoutURL.isEmpty()) {
                        result.add("postBindingLogoutURL", MSG_SLO_POST_URL_NOT_SET, null);
                        logger.debug(MSG_SLO_POST_URL_NOT_SET);
                    }
                    if (postBindingLogoutURL != null && !postBindingLogoutURL.startsWith("http")) {
                        logger.debug(MSG_SLO_POST_URL_WRONG);
                        result.add("postBindingLogoutURL", MSG_SLO_POST_URL_WRONG, null);
                    }
                    // The logout response URL is optional: null passes, but any non-null value,
                    // including "", must start with "http".
                    if (postBindingLogoutResponseURL != null && !postBindingLogoutResponseURL.startsWith("http")) {
                        logger.debug(MSG_SLO_POST_URL_WRONG);
                        result.add("postBindingLogoutResponseURL", MSG_SLO_POST_URL_WRONG);
                    }
                    break;
                case REDIRECT:
                    if (redirectBindingLogoutURL == null || redirectBindingLogoutURL.isEmpty()) {
                        result.add("redirectBindingLogoutURL", MSG_SLO_REDIRECT_URL_NOT_SET, null);
                        logger.debug(MSG_SLO_REDIRECT_URL_NOT_SET);
                    }
                    if (redirectBindingLogoutURL != null && !redirectBindingLogoutURL.startsWith("http")) {
                        logger.debug(MSG_SLO_REDIRECT_URL_WRONG);
                        result.add("redirectBindingLogoutURL", MSG_SLO_REDIRECT_URL_WRONG, null);
                    }
                    if (redirectBindingLogoutResponseURL != null && !redirectBindingLogoutResponseURL.startsWith("http")) {
                        logger.debug(MSG_SLO_REDIRECT_URL_WRONG);
                        result.add("redirectBindingLogoutResponseURL", MSG_SLO_REDIRECT_URL_WRONG, null);
                    }
                    break;
                // A logout binding other than POST or REDIRECT reaches this point and adds a
                // general error.
                default:
                    logger.debug(MSG_SLO_BINDING_WRONG);
                    result.addError(MSG_SLO_BINDING_WRONG);
            }

            // Single Logout is enabled here but has no effect while logout redirection is set to
            // NO_REDIRECTION, so the user gets a hint.
            if (configurationData.overrideLoggedOutUrlMethod == RunningConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION) {
                result.add("selectedLogoutBinding", null, "Single Logout will not work until logout redirection is enabled in the Redirection tab.");
            }
        }

        //handle certificates
        ValidationResult certResult = ValidationResult.create();
        // The nested result is attached before it is filled; its entries are keyed by list index,
        // so index 1 refers to the second certificate.
        result.add("certificates", certResult);
        // An empty certificate list produces a warning rather than a per-entry message, because
        // the loop below then has nothing to check.
        if (idpConfig.certificates.isEmpty()) {
            certResult.addWarning("Since you have not configured a certificate for this IdP yet, SAML responses will not be validated! Leaving this empty in your production environment is a major security vulnerability!");
        }
        // The continue statements give each certificate at most one message, checked in this
        // order: empty, unreadable, invalid, expired.
        for (int i = 0; i < idpConfig.certificates.size(); i++) {
            String certPem = idpConfig.certificates.get(i);
            if (certPem == null || certPem.length() == 0) {
                certResult.add(i, MSG_NOT_EMPTY, null);
                continue;
            }
            CertificateCheckResult certCheck = certUtil.check(certPem, null);
            // An unreadable certificate is also logged at error level with the configuration id
            // and entity ID, so the problem shows up in the logs as well as in the form.
            if (!certCheck.isCertSet()) {
                logger.error(
                        "Reading certificate {} for IdP with entityID \"{}\" failed. This is very likely an invalid certificate. Please reimport the IdP metadata and save the config with the fixed certificate. SAML Single Sign On won't work until this is fixed.",
                        idpConfig.id, idpConfig.idpId);
                certResult.add(i, "Reading certificate failed. This is very likely an " +
                        "invalid certificate. Please reimport the IdP metadata and save the config with the fixed certificate.", null);
                continue;
            }
            if (certCheck.isCertSet() && !certCheck.isValid()) {
                certResult.add(i, MSG_CERT_INVALID + certCheck.getMessage(), null);
                continue;

            }

            // Expiry is checked only after a certificate has parsed and passed the validity check,
            // and it is reported in the third argument.
            if (certCheck.isCertSet() && certCheck.isExpired()) {
                certResult.add(i, null, MSG_CERT_EXPIRED);
                continue;
            }
        }

        // The relay-state parameter name is required whatever bindings are chosen.
        if (idpConfig.relayStateParameterName == null || idpConfig.relayStateParameterName.isEmpty()) {
            result.add("relayStateParameterName", MSG_NOT_EMPTY, null);
        }

        // Creating users from SAML needs the username, email and full name targets. A target is
        // listed when some transformation for it has an UNMAPPED source; for example, unmapped
        // email and full name give "Attributes: Email Address, Full Name must be mapped (above) to
        // allow to create users!". A target with no transformation at all is not listed.
        if (idpConfig.userUpdateMethod == CommonIdpConfigurationData.UserUpdateMethod.SAML &&
                idpConfig.enableUserCreation && idpConfig.attributeTransformations != null) {
            List<String> validationErrors = new ArrayList<>();

            if (idpConfig.attributeTransformations.stream().filter(t -> t.getSource().getType() == Source.Type.UNMAPPED).anyMatch(t -> "ATTR_NAME".equals(t.getTarget().getName()))) {
                validationErrors.add("Username");
            }

            if (idpConfig.attributeTransformations.stream().filter(t -> t.getSource().getType() == Source.Type.UNMAPPED).anyMatch(t -> "ATTR_EMAIL".equals(t.getTarget().getName()))) {
                validationErrors.add("Email Address");
            }

            if (idpConfig.attributeTransformations.stream().filter(t -> t.getSource().getType() == Source.Type.UNMAPPED).anyMatch(t -> "ATTR_FULLNAME".equals(t.getTarget().getName()))) {
                validationErrors.add("Full Name");
            }

            if (!validationErrors.isEmpty()) {
                result.add("enableUserCreation", "Attributes: " + String.join(", ", validationErrors) + " must be mapped (above) to allow to create users!");
            }
        }

        // Creating missing groups from SAML is flagged when the groups target has a transformation
        // with an UNMAPPED source.
        if (idpConfig.userUpdateMethod == CommonIdpConfigurationData.UserUpdateMethod.SAML &&
                idpConfig.addNonExistingGroups && idpConfig.attributeTransformations != null) {
            if (idpConfig.attributeTransformations.stream().filter(t -> t.getSource().getType() == Source.Type.UNMAPPED).anyMatch(t -> "ATTR_GROUPS".equals(t.getTarget().getName()))) {
                result.add("addNonExistingGroups", null, "Attribute Groups must be mapped (above) to create groups.");
            }
        }

        // This check runs only when no groups for new users are configured.
        if (idpConfig.userUpdateMethod == CommonIdpConfigurationData.UserUpdateMethod.SAML &&
                idpConfig.removeFromGroups && idpConfig.attributeTransformations != null && idpConfig.groupsForNewUsers.isEmpty()) {
            if (idpConfig.attributeTransformations.stream().filter(t -> t.getSource().getType() == Source.Type.UNMAPPED).anyMatch(t -> "ATTR_GROUPS".equals(t.getTarget().getName()))) {
                result.add("removeFromGroups", null, "Attribute Groups must be mapped (above) to determine if group memberships need to be changed.");
            }
        }

        // Directory and group lookups run for both the SAML and the CONNECTORANDSAML update
        // methods.
        if (idpConfig.userUpdateMethod == CommonIdpConfigurationData.UserUpdateMethod.SAML || idpConfig.userUpdateMethod == CommonIdpConfigurationData.UserUpdateMethod.CONNECTORANDSAML) {
            // The directory for new users has to exist only when user creation is enabled.
            if (idpConfig.enableUserCreation && !directoryAdapter.directoryExists(idpConfig.directoryIdForNewUsers)) {
                result.add("directoryIdForNewUsers", null, "Directory must exist");
            }

            ValidationResult groupsForNewUsersResult = ValidationResult.create();
            result.add("groupsForNewUsers", groupsForNewUsersResult);
            // A null entry is reported as a broken configuration and skipped. Other entries are
            // trimmed before the lookup, so " admins " is checked as "admins", and a missing group
            // is reported in the third argument.
            for (int i = 0; i < idpConfig.groupsForNewUsers.size(); i++) {
                String groupForNewUsers = idpConfig.groupsForNewUsers.get(i);
                if (groupForNewUsers == null) {
                    groupsForNewUsersResult.add(i, "There is something wrong with your configuration. Did you alter it by hand?", null);
                    continue;
                }
                String groupTrimmed = groupForNewUsers.trim();
                if (!directoryAdapter.groupExists(groupTrimmed)) {
                    groupsForNewUsersResult.add(i, null, "Group " + groupTrimmed + " does not exist");
                }
            }

            ValidationResult groupsForNewSdCustomersResult = ValidationResult.create();
            result.add("groupsForNewSdCustomers", groupsForNewSdCustomersResult);
            // Follows the same rules as the new-user groups, applied to the groups for new service
            // desk customers.
            for (int i = 0; i < idpConfig.groupsForNewSdCustomers.size(); i++) {
                String groupForNewSdCustomers = idpConfig.groupsForNewSdCustomers.get(i);
                if (groupForNewSdCustomers == null) {
                    groupsForNewSdCustomersResult.add(i, "There is something wrong with your configuration. Did you alter it by hand?", null);
                    continue;
                }
                String groupTrimmed = groupForNewSdCustomers.trim();
                if (!directoryAdapter.groupExists(groupTrimmed)) {
                    groupsForNewSdCustomersResult.add(i, null, "Group " + groupTrimmed + " does not exist");
                }
            }

            ValidationResult organizationResult = ValidationResult.create();
            result.add("organizationsForNewSdCustomers", organizationResult);
            // Organizations are only checked for being non-blank; no existence lookup is made for
            // them.
            for (int i = 0; i < idpConfig.organizationsForNewSdCustomers.size(); i++) {
                String orgForNewSdCustomers = idpConfig.organizationsForNewSdCustomers.get(i);
                if (orgForNewSdCustomers == null || orgForNewSdCustomers.trim().isEmpty()) {
                    organizationResult.add(i, "Organization must not be empty", null);
                }
            }
        }
        // A single null or blank entry anywhere in the list flags the whole field once.
        if (idpConfig.authnContextClassRefs.stream().anyMatch(str -> str == null || str.trim().isEmpty())) {
            result.add("authnContextClassRefs", "Values must not be empty", null);
        }
        if (idpConfig.authnContextDeclRefs.stream().anyMatch(str -> str == null || str.trim().isEmpty())) {
            result.add("authnContextDeclRefs", "Values must not be empty", null);
        }

        // The comparison type must be none exactly when there are no class refs; taken together,
        // this check and the next allow only the two matching combinations, and decl refs do not
        // affect either one.
        if (!idpConfig.authnContextClassRefs.isEmpty() && idpConfig.authnContextComparisonType == SAMLWrapperIdpConfiguration.AuthnContextComparisonType.none) {
            result.add("authnContextComparisonType", "Must not be none if AuthnContextClassRefs are set", null);
        }

        if (idpConfig.authnContextClassRefs.isEmpty() && idpConfig.authnContextComparisonType != SAMLWrapperIdpConfiguration.AuthnContextComparisonType.none) {
            result.add("authnContextComparisonType", "Must be none if no AuthnContextClassRefs are set", null);
        }

        if (idpConfig.useUrlFromRequest) {
            result.add("useUrlFromRequest", null, "");
        }

        // The value "addNewEntryToAttributeMapping" is skipped, so none of the find-by checks run
        // for it.
        if (idpConfig.findByAttributeName != null &&
                idpConfig.attributeTransformations != null &&
                !idpConfig.findByAttributeName.equals("addNewEntryToAttributeMapping")) {
            // The attribute used to find a user needs a transformation whose source is not
            // UNMAPPED.
            if (idpConfig.attributeTransformations.stream().filter(t -> t.getSource().getType() == Source.Type.UNMAPPED).anyMatch(t -> idpConfig.findByAttributeName.equals(t.getTarget().getName()))) {
                result.add(FIND_BY_ATTRIBUTE_NAME, "You have to configure an attribute mapping for the selected attribute");
            }
            if (idpConfig.findByAttributeName.isEmpty()) {
                result.add(FIND_BY_ATTRIBUTE_NAME, "You just deleted the attribute to find a user. You must choose a new one before saving the configuration.");
            }
            // The chosen name has to match the target name of at least one transformation,
            // whatever its source type.
            if (idpConfig.attributeTransformations
                    .stream()
                    .noneMatch(mapping -> mapping.getTarget().getName() != null && mapping.getTarget().getName().equals(idpConfig.findByAttributeName))) {
                result.add(FIND_BY_ATTRIBUTE_NAME, "You set a findByAttribute which does not exist in attribute transformations. ");
            }
            // Full name and groups cannot be used to find a user.
            if (idpConfig.findByAttributeName.equals("ATTR_FULLNAME") || idpConfig.findByAttributeName.equals("ATTR_GROUPS")) {
                result.add(FIND_BY_ATTRIBUTE_NAME, "This attribute is not supported to find the user");
            }
        }

        // Turning off audience validation is only reported in the third argument; it does not
        // appear as a blocking message.
        if (!idpConfig.isValidateAudience) {
            result.add("isValidateAudience", null, "Not validating the audience of a SAML response might lower the security of your instance.");
        }

        // Destination validation gets a hint when it is enabled, because a request that arrives on
        // a different base URL may not match.
        if (idpConfig.isValidateDestination) {
            result.add("isValidateDestination", null, "If your instance is reachable via more than one base url, the login may fail.");
        }

        // The result holds the superclass messages, all field messages and the nested list
        // results; callers decide what to do with them.
        return result;
    }
}
