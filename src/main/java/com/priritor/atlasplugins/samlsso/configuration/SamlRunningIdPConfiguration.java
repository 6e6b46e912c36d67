/*
 * Read-only runtime view of one SAML identity provider, built over a SamlIdpConfigurationData and
 * exposed through SAMLWrapperIdpConfiguration to the SAML wrapper. The constructor does the only
 * real work: it turns the stored attribute transformations into AttributeTransformer instances,
 * adding the service desk organizations as a static value. Nearly every getter reads a field of
 * the backing data when it is called, so changes made to that object are visible afterwards. A few
 * getters adapt values: null group lists become empty lists, the logout binding enum maps to a
 * wrapper binding, and some lists come back wrapped or copied.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.util.CollectionUtil;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.AttributeTransformationConfigTranslator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlRunningIdPConfiguration extends CommonRunningIdpConfiguration implements SAMLWrapperIdpConfiguration {
    private final static Logger logger = LoggerFactory.getLogger(SamlRunningIdPConfiguration.class);
    /**
     * Held by reference and also passed to the superclass, so both read the same object.
     */
    private final SamlIdpConfigurationData samlIdpConfigurationData;
    /**
     * Built once in the constructor; later edits to attributeTransformations in the backing data
     * do not rebuild it.
     */
    private final Map<String, AttributeTransformer> attributeTransformerMap;

    /**
     * applicationPrefix becomes the translator's profile prefix; atlasUserAdapter may be null and
     * goes to both the superclass and the translator.
     */
    public SamlRunningIdPConfiguration(SamlIdpConfigurationData samlIdpConfigurationData, String applicationPrefix, @Nullable AtlasUserAdapter atlasUserAdapter) {
        super(samlIdpConfigurationData, atlasUserAdapter);
        this.samlIdpConfigurationData = samlIdpConfigurationData;
        Map<String, List<String>> staticValues = new HashMap<>();
        // The organizations list is added only when it is neither null nor empty, under the key
        // JIRA.ATTR_ORGANIZATIONS, so the translator adds it as a static attribute value.
        if (!CollectionUtil.isNullOrEmpty(samlIdpConfigurationData.organizationsForNewSdCustomers)) {
            staticValues.put("JIRA.ATTR_ORGANIZATIONS", samlIdpConfigurationData.organizationsForNewSdCustomers);
        }
        // The empty maps passed to the drop and remove options mean no value filtering is
        // configured at this level.
        this.attributeTransformerMap = new AttributeTransformationConfigTranslator(samlIdpConfigurationData.attributeTransformations)
                .withProfilePrefix(applicationPrefix)
                .withAddTheseStaticValues(staticValues)
                .withDropAllIfValuesDontMatchAnyOfThese(Collections.emptyMap())
                .withRemoveValuesMatchingAnyOfThese(Collections.emptyMap())
                .withDropAllIfValuesDontMatchAnyOfThese(Collections.emptyMap())
                .withAtlasUserAdapter(atlasUserAdapter)
                .translate();
        // The guard avoids serializing the whole object to JSON when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Loaded Idp Configuration: {}", Utils.asJsonString(this));
        }
    }


    /**
     * A null list becomes an empty list; otherwise the result is an unmodifiable view, so callers
     * cannot change it but do see later changes to the stored list.
     */
    public List<String> getDefaultUserGroups() {
        if (samlIdpConfigurationData.groupsForNewUsers == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(samlIdpConfigurationData.groupsForNewUsers);
    }

    /**
     * Same null handling and read-only view as getDefaultUserGroups, for service desk customers.
     */
    public List<String> getDefaultSDCustomerGroups() {
        if (samlIdpConfigurationData.groupsForNewSdCustomers == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(samlIdpConfigurationData.groupsForNewSdCustomers);
    }

    public String getRequestUrlOverride() {
        return samlIdpConfigurationData.requestUrlOverride;
    }

    public String getPostBindingURL() {
        return samlIdpConfigurationData.postBindingURL;
    }

    public String getPostBindingLogoutURL() {
        return samlIdpConfigurationData.postBindingLogoutURL;
    }

    public String getRedirectBindingURL() {
        return samlIdpConfigurationData.redirectBindingURL;
    }

    public String getRedirectBindingLogoutURL() {
        return samlIdpConfigurationData.redirectBindingLogoutURL;
    }

    @Override
    public boolean isUseUrlFromRequest() {
        return samlIdpConfigurationData.useUrlFromRequest;
    }

    /**
     * Returns the stored list itself, not a view or a copy, unlike the group getters.
     */
    public List<String> getCertificatePEMs() {
        return samlIdpConfigurationData.certificates;
    }

    /**
     * True for every selectedLogoutBinding other than DISABLE, including null.
     */
    public boolean isSingleLoutoutEnabled() {
        return this.samlIdpConfigurationData.selectedLogoutBinding != SamlIdpConfigurationData.LogoutBinding.DISABLE;
    }

    /**
     * Returns the same idpId field as getIdpId.
     */
    public String getEntityId() {
        return this.samlIdpConfigurationData.idpId;
    }


    @Nonnull
    public List<String> getAcceptedIssuers() {
        // Returns a fresh copy on each call, so callers may change the result without touching the
        // configuration.
        return new ArrayList<>(this.samlIdpConfigurationData.acceptedIssuers);
    }

    @Override
    public String getIdpId() {
        return this.samlIdpConfigurationData.idpId;
    }

    public String getRelayStateParameterName() {
        return this.samlIdpConfigurationData.relayStateParameterName;
    }

    public boolean isSignRequests() {
        return this.samlIdpConfigurationData.signRequests;
    }

    public SAMLWrapper.Binding getSelectedLoginBinding() {
        return this.samlIdpConfigurationData.selectedLoginBinding;
    }

    public boolean isAcceptUnsignedLogoutResponse() {
        return this.samlIdpConfigurationData.acceptUnsignedLogoutResponse;
    }

    public boolean isSignLogoutResponse() {
        return samlIdpConfigurationData.signLogoutResponse;
    }

    /**
     * REDIRECT maps to REDIRECT, and any other value, including DISABLE and null, maps to POST, so
     * check isSingleLoutoutEnabled before using this.
     */
    public SAMLWrapper.Binding getSelectedLogoutBinding() {
        if (this.samlIdpConfigurationData.selectedLogoutBinding == SamlIdpConfigurationData.LogoutBinding.REDIRECT) {
            return SAMLWrapper.Binding.REDIRECT;
        } else {
            return SAMLWrapper.Binding.POST;
        }
    }

    public SAMLWrapper.NameIdFormat getNameIdFormatInRequest() {
        return this.samlIdpConfigurationData.nameIdFormatInRequest;
    }

    public boolean isAcceptUnsignedLogoutRequest() {
        return this.samlIdpConfigurationData.acceptUnsignedLogoutRequest;
    }

    public boolean isAcceptLogoutRequestWithoutSessionIndex() {
        return this.samlIdpConfigurationData.acceptLogoutRequestWithoutSessionIndex;
    }

    public boolean isSendLogoutResponseAfterLogoutRequest() {
        return this.samlIdpConfigurationData.sendLogoutResponseAfterLogoutRequest;
    }

    public SAMLWrapperIdpConfiguration.AuthnContextComparisonType getAuthnContextComparisonType() {
        return this.samlIdpConfigurationData.authnContextComparisonType;
    }

    public List<String> getAuthnContextClassRefs() {
        return this.samlIdpConfigurationData.authnContextClassRefs;
    }

    public List<String> getAuthnContextDeclRefs() {
        return this.samlIdpConfigurationData.authnContextDeclRefs;
    }

    public SAMLWrapper.ProtocolBindingOfResponse getProtocolBindingOfResponse() {
        return this.samlIdpConfigurationData.protocolBindingOfResponse;
    }

    /**
     * Reads denyMessagesSignedWithExpiredCertificates: true means messages signed with an expired
     * certificate are refused.
     */
    public boolean isCheckCertificateValidity() {
        return samlIdpConfigurationData.denyMessagesSignedWithExpiredCertificates;
    }

    public boolean isValidateAudience() {
        return this.samlIdpConfigurationData.isValidateAudience;
    }

    public boolean isValidateDestination(){
        return this.samlIdpConfigurationData.isValidateDestination;
    }

    @Override
    public boolean isEnableUserReactivation() {
        return this.samlIdpConfigurationData.enableUserReactivation;
    }

    public boolean isAddNonExistingGroups() {
        return this.samlIdpConfigurationData.addNonExistingGroups;
    }

    public boolean isRemoveFromGroups() {
        return this.samlIdpConfigurationData.removeFromGroups;
    }

    public boolean isAddNonExistingOrganizations() {
        return this.samlIdpConfigurationData.addNonExistingOrganizations;
    }

    public boolean isEnableUserCreation() {
        return this.samlIdpConfigurationData.enableUserCreation;
    }

    public boolean isEnableUserRenaming() {
        return this.samlIdpConfigurationData.enableUserRenaming;
    }

    /**
     * Primitive long copied from the backing field on each call.
     */
    public long getDirectoryIdForNewUsers() {
        return this.samlIdpConfigurationData.directoryIdForNewUsers;
    }

    public boolean isUpdateExisting() {
        return this.samlIdpConfigurationData.updateExisting;
    }

    public String getPostBindingLogoutResponseURL() {
        return this.samlIdpConfigurationData.postBindingLogoutResponseURL;
    }

    public String getRedirectBindingLogoutResponseURL() {
        return this.samlIdpConfigurationData.redirectBindingLogoutResponseURL;
    }

    @Override
    public String getFindByAttributeName() {
        return this.samlIdpConfigurationData.findByAttributeName;
    }


    /**
     * Read-only view of the transformers built in the constructor.
     */
    public Map<String, AttributeTransformer> getAttributeTransformerMap() {
        return Collections.unmodifiableMap(this.attributeTransformerMap);
    }

    /**
     * Read-only view of the raw transformation configs in the backing data, which may differ from
     * the built transformers if the data changed after construction.
     */
    public List<AttributeTransformationConfig> getAttributeTransformationConfigs() {
        return Collections.unmodifiableList(this.samlIdpConfigurationData.attributeTransformations);
    }

    public SAMLWrapperConfiguration.TrueFalseNone getWantAssertionsSigned() {
        return this.samlIdpConfigurationData.wantAssertionsSigned;
    }

    public SAMLWrapperConfiguration.TrueFalseNone getAuthnRequestsSigned() {
        return this.samlIdpConfigurationData.authnRequestsSigned;
    }

    public boolean isIncludeSigningCertificateInMetadata() {
        return this.samlIdpConfigurationData.includeSigningCertificateInMetadata;
    }

    public boolean isIncludeEncryptionCertificateInMetadata() {
        return this.samlIdpConfigurationData.includeEncryptionCertificateInMetadata;
    }

    public boolean isIncludeLogoutUrlInMetadata() {
        return this.samlIdpConfigurationData.includeLogoutUrlInMetadata;
    }

    public boolean isIncludeUrlInRelayState() {
        return this.samlIdpConfigurationData.includeUrlInRelayState;
    }

    public boolean isForceAuthenticationForAdditionalAuthentication() {
        return this.samlIdpConfigurationData.forceAuthenticationForAdditionalAuthentication;
    }

    /**
     * Reads the useMetadataxml field of the backing data.
     */
    public boolean isUsingMetadataXml() {
        return this.samlIdpConfigurationData.useMetadataxml;
    }

    public boolean isMetadataAutoReloadEnabled(){
        return this.samlIdpConfigurationData.autoReloadMetadata;
    }

}
