/*
 * Runs the checks shared by every identity-provider type and collects all findings into one
 * ValidationResult that subclasses then extend. It checks identity fields, attribute-mapping
 * consistency, the user-sync connector choice and login-hint settings against both the IdP's own
 * data and the global ConfigurationData. Every check runs regardless of earlier failures, so one
 * call reports all problems at once. Some findings are added with a null second argument and text
 * in the third, the form this code uses for advisory notices rather than errors.
 */
package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.IdPType;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.frontend.SamlSsoConfigurationService;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.commons.validate.api.Validator;
import de.priritor.retransform.config.AttributeTransformationConfigValidator;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.api.UserSyncService;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains methods that are common to SAML, OAuth and OIDC
 *
 * @param <T> SamlIdpConfigurationData, OAuth2IdpConfigurationData or OidcIdpConfigurationData
 */
public abstract class CommonIdpConfigurationDataValidator<T extends CommonIdpConfigurationData> implements Validator<T, ConfigurationData> {

    /**
     * Shared so the debug log and the field error carry the same text.
     */
    private static final String MSG_NO_NAME = "IdP name must be set";
    private final Logger logger = LoggerFactory.getLogger(CommonIdpConfigurationDataValidator.class);
    protected static final String FIND_BY_ATTRIBUTE_NAME = "findByAttributeName";
    private static final String USER_SYNC_CONNECTOR = "userSyncConnectorUID";
    private final AttributeTransformationConfigValidator attributeTransformationConfigValidator;
    private final UserSyncService userSyncService;

    @Inject
    protected CommonIdpConfigurationDataValidator(AttributeTransformationConfigValidator attributeTransformationConfigValidator,
                                                  UserSyncService userSyncService) {
        this.attributeTransformationConfigValidator = attributeTransformationConfigValidator;
        this.userSyncService = userSyncService;
    }

    @Override
    public ValidationResult validate(T idpConfig, ConfigurationData configurationData) {
        ValidationResult result = ValidationResult.create();

        // Null or below 1 is rejected: 0 fails, 1 passes.
        if (idpConfig.id == null || idpConfig.id < 1) {
            result.add("id", "ID must be > 0", null);
        }
        // Zero is a valid weight; only null or negatives such as -1 are reported.
        if (idpConfig.weight == null || idpConfig.weight < 0) {
            result.add("weight", "Weight must be => 0", null);
        }
        if (idpConfig.name == null || idpConfig.name.trim().isEmpty()) {
            logger.debug(MSG_NO_NAME);
            result.add("name", MSG_NO_NAME, null);
        }
        // Advisory only: with redirectToSso on, users are sent straight on, so the buttons cannot
        // be used.
        if (idpConfig.shouldDisplayIdpButtonOnLoginPage && configurationData.redirectToSso) {
            result.add("shouldDisplayIdpButtonOnLoginPage", null, "Once redirection is enabled, you'll seamlessly be directed to the identity provider or the selected IdP selection method. As" +
                    " a result, the IdP buttons will not be usable.");
        }

        if (idpConfig.attributeTransformations != null) {
            // HashSet.add returns false for a target already seen, so each repeat after the first
            // is reported; three mappings to one target give two messages. This relies on Target's
            // equals and hashCode.
            final Set<Target> targets = new HashSet<>();
            idpConfig.attributeTransformations.forEach(mapping -> {
                if (!targets.add(mapping.getTarget())) {
                    result.add("attributeTransformations", "You added a mapping twice! Delete the duplicate of the '" + mapping.getTarget().getName() + "' attribute!");
                }
            });
        }
        // The value addNewEntryToAttributeMapping skips every find-by check below, as do a null
        // name and a missing mapping list.
        if (idpConfig.findByAttributeName != null && idpConfig.attributeTransformations != null && !idpConfig.findByAttributeName.equals("addNewEntryToAttributeMapping")) {

            // Reported when a mapping whose source type is UNMAPPED targets the find-by attribute.
            if (idpConfig.attributeTransformations.stream().filter(t -> t.getSource().getType() == Source.Type.UNMAPPED).anyMatch(t -> idpConfig.findByAttributeName.equals(t.getTarget().getName()))) {
                result.add(FIND_BY_ATTRIBUTE_NAME, "You have to configure an attribute mapping for the selected attribute");
            }

            // Unless some target name is itself empty, an empty name also fails the check below,
            // giving two messages on the same field.
            if (idpConfig.findByAttributeName.isEmpty()) {
                result.add(FIND_BY_ATTRIBUTE_NAME, "You just deleted the attribute to find a user. You must choose a new one before saving the configuration.");
            }

            // Targets with a null name are skipped rather than compared.
            if (idpConfig.attributeTransformations.stream().noneMatch(mapping -> mapping.getTarget().getName() != null && mapping.getTarget().getName().equals(idpConfig.findByAttributeName))) {
                result.add(FIND_BY_ATTRIBUTE_NAME, "You set a findByAttribute which does not exist in attribute transformations. ");
            }
        }
        if (idpConfig.attributeTransformations != null && !idpConfig.attributeTransformations.isEmpty()) {
            final ValidationResult attributeTransformationResult = ValidationResult.create();
            // The nested result is attached before it is filled, and each mapping's findings are
            // keyed by its list index, e.g. errors of the third mapping land under 2.
            result.add("attributeTransformations", attributeTransformationResult);
            for (int i = 0; i < idpConfig.attributeTransformations.size(); i++) {
                attributeTransformationResult.add(i, attributeTransformationConfigValidator.validate(idpConfig.attributeTransformations.get(i)));
            }
        }

        // Runs regardless of whether a connector-based update method is chosen.
        result.add("userSyncLookupTransformation", attributeTransformationConfigValidator.validate(idpConfig.userSyncLookupTransformation));

        if (idpConfig.userUpdateMethod == CommonIdpConfigurationData.UserUpdateMethod.CONNECTOR || idpConfig.userUpdateMethod == CommonIdpConfigurationData.UserUpdateMethod.CONNECTORANDSAML) {
            // Three outcomes in order: no connectors exist at all, none is chosen (null or the
            // NO_CONNECTOR marker), or the chosen UID matches no available entry's value. The
            // service is queried again for the last check.
            if (userSyncService.getAvailableConnectorNamesAndUniqueIds().isEmpty()) {
                result.add(USER_SYNC_CONNECTOR, "No UserSync connectors are configured, please configure UserSync first.", null);
            } else if (idpConfig.userSyncConnectorUID == null || idpConfig.userSyncConnectorUID.equals(SamlSsoConfigurationService.NO_CONNECTOR)) {
                result.add(USER_SYNC_CONNECTOR, "You have to choose the connector that corresponds with your IdP to use this functionality.", null);
            } else {
                if (userSyncService.getAvailableConnectorNamesAndUniqueIds().stream().noneMatch(curr -> curr.getValue().equals(idpConfig.userSyncConnectorUID))) {
                    result.add(USER_SYNC_CONNECTOR, "The configured connector is no longer available, probably it got deleted. Please finish/fix the UserSync configuration first before enabling this functionality.", null);
                }
            }
        }

        if (idpConfig.shouldSendLoginHint) {

            if (configurationData.idpSelectionMethod != RunningConfiguration.IdpSelectionMethod.EMAIL) {
                result.add("shouldSendLoginHint", null, "This feature only works with the IdP Selection set to 'EMAIL'. Either change the IdP Selection type or nothing will happen.");
            }
            // Suggested parameter name per IdP type: AZURE and ADFS use login_hint, OKTA uses
            // LoginHint, and other types get the generic message.
            String deflt = null;
            if (idpConfig.idpType == IdPType.AZURE || idpConfig.idpType == IdPType.ADFS) {
                deflt = "login_hint";
            }
            if (idpConfig.idpType == IdPType.OKTA) {
                deflt = "LoginHint";
            }

            // Only emptiness is checked; a name that differs from the suggestion is accepted.
            if (StringUtil.isNullOrEmpty(idpConfig.loginHintParameterName)) {
                if (deflt != null) {
                    result.add("loginHintParameterName", "You must add something here. For your idp, please use '" + deflt + "' (without quotes) here.");
                } else {
                    result.add("loginHintParameterName", "You must add something here");
                }
            }
        }
        // Subclasses add their own findings to this same object after calling this method.
        return result;
    }
}
