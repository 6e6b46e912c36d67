/*
 * Implements the SAML 2.0 service provider as static methods with no shared mutable state: it
 * writes SP metadata, reads IdP metadata, sends AuthnRequests, reads and checks Responses, and
 * runs single logout in both directions. A login goes sendAuthnRequest, whose returned ID the
 * caller keeps, then readMessage, then processResponse, which passes that ID to validateResponse.
 * Protection against replay rests on the ResponseIDStore passed in. Single logout relies on the
 * session attributes that processResponse sets and processLogoutRequest reads back. Every check
 * failure goes through fail, so it is written to the tracker at ERROR before the exception is
 * thrown.
 */
package com.priritor.samlwrapper.impl;

import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.LoginInformationImpl;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.SamlMessage;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.metadata.IdpMetadata;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;

import de.priritor.commons.data.StructuredData;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static com.priritor.samlwrapper.impl.SamlXml.MD;
import static com.priritor.samlwrapper.impl.SamlXml.SAML;
import static com.priritor.samlwrapper.impl.SamlXml.SAMLP;
import static com.priritor.samlwrapper.impl.SamlXml.add;
import static com.priritor.samlwrapper.impl.SamlXml.attribute;
import static com.priritor.samlwrapper.impl.SamlXml.child;
import static com.priritor.samlwrapper.impl.SamlXml.childText;
import static com.priritor.samlwrapper.impl.SamlXml.children;

/**
 * The SAML 2.0 service provider behind {@link SAMLWrapper}: SP metadata, IdP metadata, AuthnRequest, the checks of a
 * Response, and single logout in both directions. Stateless: the request IDs sent are kept by the caller (on the
 * tracker), the IDs of responses taken in the {@link ResponseIDStore}.
 */
public final class SamlServiceProvider {

    private static final Logger logger = LoggerFactory.getLogger(SamlServiceProvider.class);

    /** The session attributes a login leaves for single logout (the same the OIDC login sets). */
    public static final String SESSION_NAME_ID = "samlNameID";
    /**
     * Read back by processLogoutRequest and compared with the SessionIndex elements of the IdP's
     * LogoutRequest.
     */
    public static final String SESSION_INDEX = "samlSessionIndex";
    /**
     * Holds idp.getIdpId(), the same value checkIssuer always adds to the accepted issuers.
     */
    public static final String SESSION_IDP = "identityProvider";

    /**
     * Only static methods, so no instance is ever made.
     */
    private SamlServiceProvider() {
    }

    // metadata

    /** The SP's metadata as the IdP of this configuration is to see it. */
    @Nonnull
    public static String createMetadata(@Nonnull SAMLWrapperConfiguration sp, @Nonnull SAMLWrapperIdpConfiguration idp,
                                        @Nonnull String acsUrl, @Nonnull String logoutUrl) {
        Document document = SamlXml.newDocument();
        Element entity = add(document, MD, "EntityDescriptor", null);
        // Fails with an IllegalStateException rather than through fail, because building metadata
        // has no tracker to log to.
        if (sp.getEntityId() == null) {
            throw new IllegalStateException("The SP has no entity ID configured");
        }
        entity.setAttribute("entityID", sp.getEntityId());
        Element descriptor = add(entity, MD, "SPSSODescriptor", null);
        descriptor.setAttribute("protocolSupportEnumeration", SAMLP);
        // A null or any value besides TRUE and FALSE leaves the attribute out, so the IdP applies
        // its own default.
        setTrueFalse(descriptor, "AuthnRequestsSigned", idp.getAuthnRequestsSigned());
        setTrueFalse(descriptor, "WantAssertionsSigned", idp.getWantAssertionsSigned());
        // Null when the SP has no certificate. In that case no KeyDescriptor is written, whatever
        // the include flags say.
        String certificate = base64Body(sp.getCertificatePEM());
        if (certificate != null) {
            // The same certificate is published for signing and for encryption; each use is added
            // only if its flag is set.
            if (idp.isIncludeSigningCertificateInMetadata()) {
                addKeyDescriptor(descriptor, "signing", certificate);
            }
            if (idp.isIncludeEncryptionCertificateInMetadata()) {
                addKeyDescriptor(descriptor, "encryption", certificate);
            }
        }
        // Both bindings point at the one logoutUrl. This is the URL checkDestination later expects
        // as the Destination of logout messages.
        if (idp.isIncludeLogoutUrlInMetadata()) {
            addEndpoint(descriptor, "SingleLogoutService", SamlXml.BINDING_REDIRECT, logoutUrl);
            addEndpoint(descriptor, "SingleLogoutService", SamlXml.BINDING_POST, logoutUrl);
        }
        String nameIdFormat = nameIdFormat(idp.getNameIdFormatInRequest());
        if (nameIdFormat != null) {
            add(descriptor, MD, "NameIDFormat", nameIdFormat);
        }
        // The only assertion consumer published uses the POST binding, as index 0 and default.
        Element acs = addEndpoint(descriptor, "AssertionConsumerService", SamlXml.BINDING_POST, acsUrl);
        acs.setAttribute("index", "0");
        acs.setAttribute("isDefault", "true");
        // Organization and contact details come only from MetadataInformationImpl; other
        // implementations add nothing here.
        MetadataInformation information = sp.getMetadataInformation();
        if (information instanceof MetadataInformationImpl) {
            addOrganizationAndContacts(entity, (MetadataInformationImpl) information);
        }
        return SamlXml.toString(document);
    }

    private static void setTrueFalse(Element element, String name, @Nullable SAMLWrapperConfiguration.TrueFalseNone value) {
        if (value == SAMLWrapperConfiguration.TrueFalseNone.TRUE || value == SAMLWrapperConfiguration.TrueFalseNone.FALSE) {
            element.setAttribute(name, value == SAMLWrapperConfiguration.TrueFalseNone.TRUE ? "true" : "false");
        }
    }

    /**
     * Nests KeyDescriptor, then ds:KeyInfo, then ds:X509Data, then ds:X509Certificate, with the
     * certificate body stripped of its PEM armour.
     */
    private static void addKeyDescriptor(Element descriptor, String use, String certificate) {
        Element key = add(descriptor, MD, "KeyDescriptor", null);
        key.setAttribute("use", use);
        add(add(add(key, SamlXml.DS, "KeyInfo", null), SamlXml.DS, "X509Data", null), SamlXml.DS, "X509Certificate", certificate);
    }

    private static Element addEndpoint(Element descriptor, String name, String binding, String location) {
        Element endpoint = add(descriptor, MD, name, null);
        endpoint.setAttribute("Binding", binding);
        endpoint.setAttribute("Location", location);
        return endpoint;
    }

    private static void addOrganizationAndContacts(Element entity, MetadataInformationImpl information) {
        // The Organization element appears only with a name. A blank display name falls back to
        // that name, and a null URL is written as an empty element, all marked xml:lang="en".
        if (notBlank(information.organizationName)) {
            Element organization = add(entity, MD, "Organization", null);
            add(organization, MD, "OrganizationName", information.organizationName).setAttribute("xml:lang", "en");
            String displayName = notBlank(information.organizationDisplayName) ? information.organizationDisplayName : information.organizationName;
            add(organization, MD, "OrganizationDisplayName", displayName).setAttribute("xml:lang", "en");
            add(organization, MD, "OrganizationURL", Objects.toString(information.organizationUrl, "")).setAttribute("xml:lang", "en");
        }
        addContact(entity, "technical", information.technicalContactName, information.technicalContactEmail);
        addContact(entity, "support", information.supportContactName, information.supportContactEmail);
    }

    private static void addContact(Element entity, String type, @Nullable String name, @Nullable String email) {
        // A contact is written when its name or its email is present, and each of its children
        // only if that value is present.
        if (notBlank(name) || notBlank(email)) {
            Element contact = add(entity, MD, "ContactPerson", null);
            contact.setAttribute("contactType", type);
            if (notBlank(name)) {
                add(contact, MD, "GivenName", name);
            }
            if (notBlank(email)) {
                add(contact, MD, "EmailAddress", email);
            }
        }
    }

    /** Reads the first IdP of SAML metadata (an EntityDescriptor or EntitiesDescriptor). */
    @Nonnull
    public static IdpMetadata readIdpMetadata(@Nonnull String xml) throws SamlAuthenticationException {
        Document document;
        try {
            // Parse errors are wrapped with a null tracker, since reading metadata belongs to no
            // login.
            document = SamlXml.parse(xml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SamlAuthenticationException("The IdP metadata cannot be read: " + e.getMessage(), e, null);
        }
        // getElementsByTagNameNS searches the whole document in document order. In an
        // EntitiesDescriptor only the first IdP is used and any later ones are ignored.
        NodeList descriptors = document.getElementsByTagNameNS(MD, "IDPSSODescriptor");
        if (descriptors.getLength() == 0) {
            throw new SamlAuthenticationException("The metadata describes no identity provider", null);
        }
        Element descriptor = (Element) descriptors.item(0);
        IdpMetadata metadata = new IdpMetadata();
        // The entityID is taken from the parent element, which is expected to be the IdP's
        // EntityDescriptor.
        metadata.entityId = attribute((Element) descriptor.getParentNode(), "entityID");
        // Only the literal "true" counts; a missing attribute or "1" gives false.
        metadata.wantAuthnRequestsSigned = "true".equals(attribute(descriptor, "WantAuthnRequestsSigned"));
        // If several endpoints share a binding, the last one wins; endpoints of other bindings
        // (such as Artifact) are ignored.
        for (Element sso : children(descriptor, MD, "SingleSignOnService")) {
            if (SamlXml.BINDING_POST.equals(attribute(sso, "Binding"))) {
                metadata.postBindingURL = attribute(sso, "Location");
            } else if (SamlXml.BINDING_REDIRECT.equals(attribute(sso, "Binding"))) {
                metadata.redirectBindingURL = attribute(sso, "Location");
            }
        }
        for (Element slo : children(descriptor, MD, "SingleLogoutService")) {
            String location = attribute(slo, "Location");
            String responseLocation = attribute(slo, "ResponseLocation");
            if (SamlXml.BINDING_POST.equals(attribute(slo, "Binding"))) {
                metadata.postBindingLogoutURL = location;
                // With no ResponseLocation, LogoutResponses go to the same Location as
                // LogoutRequests.
                metadata.postBindingLogoutResponseURL = responseLocation == null ? location : responseLocation;
            } else if (SamlXml.BINDING_REDIRECT.equals(attribute(slo, "Binding"))) {
                metadata.redirectBindingLogoutURL = location;
                metadata.redirectBindingLogoutResponseURL = responseLocation == null ? location : responseLocation;
            }
        }
        for (Element key : children(descriptor, MD, "KeyDescriptor")) {
            // A key with no use attribute, or with use "signing", is taken for checking
            // signatures; only keys marked encryption are skipped.
            if (!"encryption".equals(attribute(key, "use"))) {
                NodeList certificates = key.getElementsByTagNameNS(SamlXml.DS, "X509Certificate");
                for (int i = 0; i < certificates.getLength(); i++) {
                    // Line breaks and spaces inside the base64 text are removed, and the body is
                    // rewrapped as a PEM block on a single line.
                    String base64 = certificates.item(i).getTextContent().replaceAll("\\s", "");
                    metadata.certificates.add("-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----");
                }
            }
        }
        for (Element format : children(descriptor, MD, "NameIDFormat")) {
            metadata.nameIdFormats.add(format.getTextContent().trim());
        }
        return metadata;
    }

    // login

    /**
     * Sends the browser to the IdP with an AuthnRequest by the configured binding.
     *
     * @param acsUrl     the SP's assertion consumer URL (the configuration's override and the request's URL win)
     * @param relayState sent back with the response (under the configured parameter name)
     * @param forceAuthn whether the IdP is to authenticate the user again even with a session
     * @return the ID of the request, which its response must name in InResponseTo
     */
    @Nonnull
    public static String sendAuthnRequest(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                          @Nonnull SAMLWrapperConfiguration sp, @Nonnull SAMLWrapperIdpConfiguration idp,
                                          @Nonnull String acsUrl, @Nullable String relayState, boolean forceAuthn,
                                          @Nonnull SAMLAuthenticationTracker tracker) throws SamlAuthenticationException, IOException {
        // Checked first, because newMessage writes the entity ID as the Issuer.
        requireEntityId(sp, tracker);
        // No selected binding means POST. Any binding other than REDIRECT also takes the POST SSO
        // URL.
        SAMLWrapper.Binding binding = idp.getSelectedLoginBinding() == null ? SAMLWrapper.Binding.POST : idp.getSelectedLoginBinding();
        String destination = binding == SAMLWrapper.Binding.REDIRECT ? idp.getRedirectBindingURL() : idp.getPostBindingURL();
        if (!notBlank(destination)) {
            throw new SamlAuthenticationException("The IdP " + idp.getIdpId() + " has no SSO URL for the " + binding + " binding", tracker);
        }
        Document document = SamlXml.newDocument();
        Element request = newMessage(document, "AuthnRequest", destination, sp);
        // Uses the same expectedAcsUrl that checkDestination and checkSubjectConfirmation later
        // compare with, so the URL requested and the URL checked agree.
        request.setAttribute("AssertionConsumerServiceURL", expectedAcsUrl(req, idp, acsUrl));
        // With no protocol binding chosen, the attribute is left out and the IdP picks its
        // default.
        if (idp.getProtocolBindingOfResponse() == SAMLWrapper.ProtocolBindingOfResponse.POST) {
            request.setAttribute("ProtocolBinding", SamlXml.BINDING_POST);
        } else if (idp.getProtocolBindingOfResponse() == SAMLWrapper.ProtocolBindingOfResponse.ARTIFACT) {
            request.setAttribute("ProtocolBinding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact");
        }
        if (forceAuthn) {
            request.setAttribute("ForceAuthn", "true");
        }
        // The same format mapping drives the NameIDFormat in the metadata. AllowCreate lets the
        // IdP create a new identifier for the user.
        String nameIdFormat = nameIdFormat(idp.getNameIdFormatInRequest());
        if (nameIdFormat != null) {
            Element policy = add(request, SAMLP, "NameIDPolicy", null);
            policy.setAttribute("Format", nameIdFormat);
            policy.setAttribute("AllowCreate", "true");
        }
        SAMLWrapperIdpConfiguration.AuthnContextComparisonType comparison = idp.getAuthnContextComparisonType();
        List<String> classRefs = nonNull(idp.getAuthnContextClassRefs());
        List<String> declRefs = nonNull(idp.getAuthnContextDeclRefs());
        // A RequestedAuthnContext is sent only when the comparison is set, is not none, and at
        // least one reference is configured. The enum constant's name is written unchanged as the
        // Comparison value.
        if (comparison != null && comparison != SAMLWrapperIdpConfiguration.AuthnContextComparisonType.none
                && (!classRefs.isEmpty() || !declRefs.isEmpty())) {
            Element context = add(request, SAMLP, "RequestedAuthnContext", null);
            context.setAttribute("Comparison", comparison.name());
            // the schema allows class or declaration references, not both
            if (!classRefs.isEmpty()) {
                classRefs.forEach(ref -> add(context, SAML, "AuthnContextClassRef", ref));
            } else {
                declRefs.forEach(ref -> add(context, SAML, "AuthnContextDeclRef", ref));
            }
        }
        // The ID was set by newMessage. The caller must keep it, because validateResponse refuses
        // any Response whose InResponseTo differs from it.
        String id = request.getAttribute("ID");
        tracker.add(logger, Level.INFO, "Sending AuthnRequest {} to {} by {}", id, destination, binding);
        // The login relay state uses the configurable parameter name; logout always uses
        // RelayState. signingKey throws when signing is on but no key can be read, so an unsigned
        // request is never sent in its place.
        send(resp, binding, destination, "SAMLRequest", request, relayStateName(idp), relayState,
                idp.isSignRequests() ? signingKey(sp, tracker) : null, sp, tracker);
        return id;
    }

    /**
     * Reads the SAML message of a request: SAMLResponse or SAMLRequest, posted (base64) or in the query (deflated).
     */
    @Nonnull
    public static SamlMessage readMessage(@Nonnull HttpServletRequest req, @Nonnull SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        try {
            // Any method other than POST is treated as the redirect binding and read from the
            // query string.
            if ("POST".equalsIgnoreCase(req.getMethod())) {
                // If both parameters are posted, SAMLResponse wins.
                String value = req.getParameter("SAMLResponse") != null ? req.getParameter("SAMLResponse") : req.getParameter("SAMLRequest");
                if (value == null) {
                    throw new SamlAuthenticationException("The request holds no SAML message", tracker);
                }
                // The MIME decoder accepts line breaks in the posted base64. Malformed input
                // raises an IllegalArgumentException, which is caught below.
                Document document = SamlXml.parse(Base64.getMimeDecoder().decode(value));
                // A posted message carries no query signature, so the last three fields are null
                // and any signature must be in the XML.
                return new SamlMessage(document, SAMLWrapper.Binding.POST, req.getParameter("RelayState"), null, null, null);
            }
            // The query is split by hand so the values stay URL-encoded exactly as sent, which the
            // redirect signature covers. putIfAbsent keeps the first of any duplicate, and parts
            // with no '=' or an empty name are skipped.
            Map<String, String> raw = new LinkedHashMap<>();
            String query = req.getQueryString() == null ? "" : req.getQueryString();
            for (String part : query.split("&")) {
                int equals = part.indexOf('=');
                if (equals > 0) {
                    raw.putIfAbsent(part.substring(0, equals), part.substring(equals + 1));
                }
            }
            String name = raw.containsKey("SAMLResponse") ? "SAMLResponse" : "SAMLRequest";
            if (!raw.containsKey(name)) {
                throw new SamlAuthenticationException("The request holds no SAML message", tracker);
            }
            // The value is first URL-decoded, then base64-decoded and inflated into XML.
            Document document = SamlXml.parse(SamlXml.decodeAndInflate(decode(raw.get(name))));
            // The signed string is rebuilt as message parameter, RelayState, SigAlg from the raw
            // values, whatever order the URL used. For example
            // "Signature=s&SigAlg=a&SAMLRequest=r" gives "SAMLRequest=r&SigAlg=a".
            String signedQuery = name + "=" + raw.get(name)
                    + (raw.containsKey("RelayState") ? "&RelayState=" + raw.get("RelayState") : "")
                    + "&SigAlg=" + raw.get("SigAlg");
            // signedQuery is set only when a Signature parameter exists; checkLogoutMessage reads
            // that as the message being signed.
            return new SamlMessage(document, SAMLWrapper.Binding.REDIRECT, decode(raw.get("RelayState")),
                    raw.containsKey("Signature") ? signedQuery : null, decode(raw.get("SigAlg")), decode(raw.get("Signature")));
        } catch (IOException | IllegalArgumentException e) {
            throw new SamlAuthenticationException("The SAML message cannot be read: " + e.getMessage(), e, tracker);
        }
    }

    /**
     * Checks a Response for the login request of the ID given and reads the user from its assertion: status,
     * signatures of response and assertion against the IdP's certificates, issuer, destination and recipient,
     * InResponseTo, times with the clock skew, audience, and that neither response nor assertion was taken before.
     *
     * @param requestId the ID of the AuthnRequest the tracker of the login sent; a response to no request of ours
     *                  (unsolicited, or to another request) is refused
     */
    @Nonnull
    public static LoginInformation validateResponse(@Nonnull HttpServletRequest req, @Nonnull SamlMessage message,
                                                    @Nonnull SAMLWrapperConfiguration sp, @Nonnull SAMLWrapperIdpConfiguration idp,
                                                    @Nonnull String acsUrl, @Nullable String requestId,
                                                    @Nonnull ResponseIDStore responseIdStore,
                                                    @Nonnull SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        Element response = message.getRoot();
        // The namespace check keeps an element that is named Response but is not samlp from being
        // taken for one.
        if (!"Response".equals(message.getType()) || !SAMLP.equals(response.getNamespaceURI())) {
            throw fail(tracker, "The message is a {}, not a SAML Response", message.getType());
        }
        requireEntityId(sp, tracker);
        tracker.add(logger, Level.INFO, "Checking Response {} of {}", message.getId(), message.getIssuer());
        // Throws when no certificate is readable, so no Response is ever taken without a key to
        // check its signature.
        List<X509Certificate> certificates = idpCertificates(idp, tracker);
        Instant now = Instant.now();
        // A negative configured skew counts as zero. With 120, every time limit below gets two
        // minutes of slack on each side.
        Duration skew = Duration.ofSeconds(Math.max(0, sp.getClockSkew()));
        checkDestination(req, idp, acsUrl, attribute(response, "Destination"), "Destination", tracker);
        // false: the Response itself may omit its Issuer, but if it names one, that issuer must be
        // accepted.
        checkIssuer(idp, childText(response, SAML, "Issuer"), false, tracker);
        checkStatus(response, tracker);
        // IdP-initiated logins are refused here, before any signature work.
        if (message.getInResponseTo() == null) {
            throw fail(tracker, "The Response answers no request (unsolicited); only responses to this SP's requests are taken");
        }
        // With a null requestId, every InResponseTo fails this check.
        if (!message.getInResponseTo().equals(requestId)) {
            throw fail(tracker, "The Response answers request {}, not {}", message.getInResponseTo(), requestId);
        }
        // Returns null for an unsigned Response and throws for an invalid signature, so a bad
        // signature never counts as merely unsigned.
        X509Certificate responseSigner = verifyXml(message, response, certificates, tracker);

        Element encrypted = child(response, SAML, "EncryptedAssertion");
        // Only the first EncryptedAssertion is decrypted. It is swapped in place for the plain
        // Assertion, so the lookup below finds it and its signature is checked after decryption.
        if (encrypted != null) {
            decryptInto(response, encrypted, sp, tracker);
        }
        List<Element> assertions = children(response, SAML, "Assertion");
        // Exactly one assertion is taken; with none or several it is unclear whose user to log in.
        if (assertions.size() != 1) {
            throw fail(tracker, "The Response holds {} assertions instead of one", assertions.size());
        }
        Element assertion = assertions.get(0);
        X509Certificate assertionSigner = verifyXml(message, assertion, certificates, tracker);
        // One valid signature, on the Response or on the assertion, is enough, unless the
        // configuration wants signed assertions.
        if (responseSigner == null && assertionSigner == null) {
            throw fail(tracker, "Neither the Response nor its assertion is signed");
        }
        if (assertionSigner == null && idp.getWantAssertionsSigned() == SAMLWrapperConfiguration.TrueFalseNone.TRUE) {
            throw fail(tracker, "The assertion is not signed, but signed assertions are wanted");
        }
        if (idp.isCheckCertificateValidity()) {
            // checkValidity skips a null signer, so only the signatures actually present are
            // checked.
            checkValidity(responseSigner, now, tracker);
            checkValidity(assertionSigner, now, tracker);
        }
        // Unlike the Response, the assertion must name its issuer.
        checkIssuer(idp, childText(assertion, SAML, "Issuer"), true, tracker);

        Element subject = child(assertion, SAML, "Subject");
        String nameId = childText(subject, SAML, "NameID");
        if (nameId == null || nameId.isEmpty()) {
            throw fail(tracker, "The assertion has no NameID");
        }
        checkSubjectConfirmation(req, subject, idp, acsUrl, requestId, now, skew, tracker);
        checkConditions(child(assertion, SAML, "Conditions"), sp, idp, now, skew, tracker);

        String assertionId = attribute(assertion, "ID");
        // Both IDs are checked before either is stored, and storing happens only after every check
        // passed. A rejected Response therefore never uses up an ID, and reusing either ID is
        // refused.
        for (String id : new String[]{message.getId(), assertionId}) {
            if (id == null) {
                throw fail(tracker, "The Response or its assertion has no ID");
            }
            if (responseIdStore.contains(id)) {
                throw fail(tracker, "The Response or assertion {} was taken before (replay)", id);
            }
        }
        responseIdStore.add(message.getId());
        responseIdStore.add(assertionId);

        Element authnStatement = child(assertion, SAML, "AuthnStatement");
        // The attribute map keeps document order and merges all AttributeStatements. Values are
        // trimmed and values under a repeated Name are appended, so two Attributes named "role"
        // with "a" and "b" give role=[a, b].
        String sessionIndex = attribute(authnStatement, "SessionIndex");
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        for (Element statement : children(assertion, SAML, "AttributeStatement")) {
            for (Element attribute : children(statement, SAML, "Attribute")) {
                // DOM returns "" for a missing Name, so nameless attributes gather under the empty
                // key.
                List<String> values = attributes.computeIfAbsent(attribute.getAttribute("Name"), k -> new ArrayList<>());
                children(attribute, SAML, "AttributeValue").forEach(value -> values.add(value.getTextContent().trim()));
            }
        }
        String issuer = childText(assertion, SAML, "Issuer");
        tracker.add(logger, Level.INFO, "The Response is valid: NameID {}, session index {}, attributes {}", nameId, sessionIndex, attributes.keySet());
        // The issuer passed on is the assertion's, which checkIssuer required and accepted above.
        return new LoginInformationImpl(nameId, StructuredData.create(attributes), issuer, message.getRelayState(), sessionIndex);
    }

    /**
     * Checks the Response as {@link #validateResponse} does, keeps NameID, session index and IdP in the session for
     * single logout, and has the login handler log the user in.
     */
    @Nonnull
    public static LoginInformation processResponse(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                                   @Nonnull SamlMessage message, @Nonnull SAMLWrapperConfiguration sp,
                                                   @Nonnull SAMLWrapperIdpConfiguration idp, @Nonnull String acsUrl,
                                                   @Nullable String requestId, @Nonnull ResponseIDStore responseIdStore,
                                                   @Nonnull LoginHandler loginHandler, @Nonnull SAMLAuthenticationTracker tracker)
            throws SamlAuthenticationException, IOException {
        // Nothing is written to the session unless validation passed, since any failure throws
        // first.
        LoginInformation information = validateResponse(req, message, sp, idp, acsUrl, requestId, responseIdStore, tracker);
        // Creates the session if needed. The attributes are set before the login handler runs, so
        // the handler can already see them.
        HttpSession session = req.getSession(true);
        session.setAttribute(SESSION_NAME_ID, information.getNameId());
        session.setAttribute(SESSION_INDEX, information.getSessionIndex());
        session.setAttribute(SESSION_IDP, idp.getIdpId());
        loginHandler.login(req, resp, information, tracker, information.getSessionIndex(), information.getNameId(), idp.getIdpId());
        return information;
    }

    // single logout

    /**
     * Sends the browser to the IdP with a LogoutRequest for the session's user, by the configured logout binding.
     *
     * @return the ID of the request, which the IdP's LogoutResponse must name
     */
    @Nonnull
    public static String sendLogoutRequest(@Nonnull HttpServletResponse resp, @Nonnull SAMLWrapperConfiguration sp,
                                           @Nonnull SAMLWrapperIdpConfiguration idp, @Nonnull String nameId,
                                           @Nullable String sessionIndex, @Nullable String relayState,
                                           @Nonnull SAMLAuthenticationTracker tracker) throws SamlAuthenticationException, IOException {
        requireEntityId(sp, tracker);
        // A null binding falls to the POST logout URL, as does any other binding besides REDIRECT.
        SAMLWrapper.Binding binding = idp.getSelectedLogoutBinding();
        String destination = binding == SAMLWrapper.Binding.REDIRECT ? idp.getRedirectBindingLogoutURL() : idp.getPostBindingLogoutURL();
        // Disabled single logout and a missing URL both end in the same exception.
        if (!idp.isSingleLoutoutEnabled() || !notBlank(destination)) {
            throw new SamlAuthenticationException("Single logout is not configured for the IdP " + idp.getIdpId(), tracker);
        }
        Document document = SamlXml.newDocument();
        Element request = newMessage(document, "LogoutRequest", destination, sp);
        add(request, SAML, "NameID", nameId);
        if (sessionIndex != null) {
            // Added after the NameID, which the schema order for LogoutRequest needs.
            add(request, SAMLP, "SessionIndex", sessionIndex);
        }
        String id = request.getAttribute("ID");
        tracker.add(logger, Level.INFO, "Sending LogoutRequest {} for {} to {} by {}", id, nameId, destination, binding);
        // The relay state always goes under the name RelayState here, unlike the login's
        // configurable name.
        send(resp, binding, destination, "SAMLRequest", request, "RelayState", relayState,
                idp.isSignRequests() ? signingKey(sp, tracker) : null, sp, tracker);
        return id;
    }

    /**
     * Checks the IdP's LogoutResponse to our LogoutRequest: issuer, InResponseTo, destination, signature (unless
     * unsigned ones are accepted) and success status.
     */
    public static void validateLogoutResponse(@Nonnull HttpServletRequest req, @Nonnull SamlMessage message,
                                              @Nonnull SAMLWrapperConfiguration sp, @Nonnull SAMLWrapperIdpConfiguration idp,
                                              @Nonnull String logoutUrl, @Nullable String requestId,
                                              @Nonnull SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        if (!"LogoutResponse".equals(message.getType())) {
            throw fail(tracker, "The message is a {}, not a LogoutResponse", message.getType());
        }
        // A null InResponseTo, or a null requestId, always fails.
        if (message.getInResponseTo() == null || !message.getInResponseTo().equals(requestId)) {
            throw fail(tracker, "The LogoutResponse answers request {}, not {}", message.getInResponseTo(), requestId);
        }
        // The issuer is required here, and an unsigned response passes only if the configuration
        // accepts one. A present but invalid signature always throws.
        checkLogoutMessage(req, message, idp, logoutUrl, idp.isAcceptUnsignedLogoutResponse(), tracker);
        // The status is checked last, so a forged error status cannot pass the checks above.
        checkStatus(message.getRoot(), tracker);
        tracker.add(logger, Level.INFO, "The LogoutResponse {} is valid", message.getId());
    }

    /**
     * Handles the IdP's LogoutRequest: checks it (issuer, destination, signature unless unsigned ones are accepted,
     * NameID and session index of the session), has the logout handler end the session, and answers with a
     * LogoutResponse if so configured, else shows the logged-out page.
     */
    public static void processLogoutRequest(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                            @Nonnull SamlMessage message, @Nonnull SAMLWrapperConfiguration sp,
                                            @Nonnull SAMLWrapperIdpConfiguration idp, @Nonnull String logoutUrl,
                                            @Nonnull LogoutHandler logoutHandler, @Nonnull SAMLAuthenticationTracker tracker)
            throws SamlAuthenticationException, IOException {
        if (!"LogoutRequest".equals(message.getType())) {
            throw fail(tracker, "The message is a {}, not a LogoutRequest", message.getType());
        }
        requireEntityId(sp, tracker);
        // The signature and origin are checked before any session data is read or the session is
        // ended.
        checkLogoutMessage(req, message, idp, logoutUrl, idp.isAcceptUnsignedLogoutRequest(), tracker);
        Instant notOnOrAfter = SamlXml.parseTime(attribute(message.getRoot(), "NotOnOrAfter"));
        // An absent NotOnOrAfter means the request does not expire. For NotOnOrAfter 10:00:00 with
        // skew 60, the request is refused from 10:01:00.
        if (notOnOrAfter != null && !Instant.now().isBefore(notOnOrAfter.plusSeconds(Math.max(0, sp.getClockSkew())))) {
            throw fail(tracker, "The LogoutRequest expired at {}", notOnOrAfter);
        }
        // The session is not created. Without one the stored NameID is null and the NameID check
        // below refuses the request.
        HttpSession session = req.getSession(false);
        String nameId = childText(message.getRoot(), SAML, "NameID");
        String sessionNameId = session == null ? null : (String) session.getAttribute(SESSION_NAME_ID);
        String sessionIndex = session == null ? null : (String) session.getAttribute(SESSION_INDEX);
        List<String> indexes = new ArrayList<>();
        children(message.getRoot(), SAMLP, "SessionIndex").forEach(e -> indexes.add(e.getTextContent().trim()));
        if (sessionNameId == null || !sessionNameId.equals(nameId)) {
            throw fail(tracker, "The LogoutRequest is for {}, but the session is of {}", nameId, sessionNameId);
        }
        // Without SessionIndex elements, the request passes only if the IdP is configured to allow
        // that. Otherwise the session's index must be one of those listed: ["s1","s2"] matches a
        // session with s2 but not one with s3.
        if (indexes.isEmpty() ? !idp.isAcceptLogoutRequestWithoutSessionIndex() : !indexes.contains(sessionIndex)) {
            throw fail(tracker, "The LogoutRequest names the session indexes {}, the session has {}", indexes, sessionIndex);
        }
        tracker.add(logger, Level.INFO, "Logging out {} for the LogoutRequest {}", nameId, message.getId());
        // The session is ended before any answer is sent, so a failing response still leaves the
        // user logged out.
        logoutHandler.logout(req, resp, tracker);
        // Either the logged-out page or a LogoutResponse is sent, never both.
        if (!idp.isSendLogoutResponseAfterLogoutRequest()) {
            try {
                logoutHandler.showLoggedOutPage(req, resp, tracker);
            } catch (ServletException e) {
                throw new SamlAuthenticationException("Showing the logged-out page failed", e, tracker);
            }
            return;
        }
        SAMLWrapper.Binding binding = idp.getSelectedLogoutBinding();
        // The ResponseLocation is preferred, then the Location of the same binding.
        String destination = binding == SAMLWrapper.Binding.REDIRECT
                ? firstNotBlank(idp.getRedirectBindingLogoutResponseURL(), idp.getRedirectBindingLogoutURL())
                : firstNotBlank(idp.getPostBindingLogoutResponseURL(), idp.getPostBindingLogoutURL());
        if (destination == null) {
            throw fail(tracker, "The IdP {} has no URL for logout responses", idp.getIdpId());
        }
        Document document = SamlXml.newDocument();
        Element logoutResponse = newMessage(document, "LogoutResponse", destination, sp);
        // InResponseTo names the IdP's request ID, which the IdP uses to match the answer.
        logoutResponse.setAttribute("InResponseTo", message.getId());
        Element issuer = child(logoutResponse, SAML, "Issuer");
        Element status = document.createElementNS(SAMLP, "samlp:Status");
        // newMessage already appended the Issuer, so Status is inserted right after it rather than
        // appended, keeping the schema's order.
        logoutResponse.insertBefore(status, issuer.getNextSibling());
        add(status, SAMLP, "StatusCode", null).setAttribute("Value", SamlXml.STATUS_SUCCESS);
        tracker.add(logger, Level.INFO, "Answering the LogoutRequest {} at {} by {}", message.getId(), destination, binding);
        // The IdP's relay state is sent back unchanged, with signing per the LogoutResponse
        // setting.
        send(resp, binding, destination, "SAMLResponse", logoutResponse, "RelayState", message.getRelayState(),
                idp.isSignLogoutResponse() ? signingKey(sp, tracker) : null, sp, tracker);
    }

    // checks

    private static void checkLogoutMessage(HttpServletRequest req, SamlMessage message, SAMLWrapperIdpConfiguration idp,
                                           String logoutUrl, boolean acceptUnsigned, SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        // Both directions of logout require an Issuer and check the Destination against the SP's
        // logout URL.
        checkIssuer(idp, childText(message.getRoot(), SAML, "Issuer"), true, tracker);
        checkDestination(req, idp, logoutUrl, attribute(message.getRoot(), "Destination"), "Destination", tracker);
        List<X509Certificate> certificates = idpCertificates(idp, tracker);
        boolean signed;
        if (message.getBinding() == SAMLWrapper.Binding.REDIRECT) {
            // For the redirect binding, the presence of a Signature parameter decides whether the
            // message counts as signed.
            signed = message.getSignature() != null;
            if (signed) {
                try {
                    // A missing SigAlg is passed as an empty string.
                    SamlXml.verifyQuery(message.getSignedQuery(), Objects.toString(message.getSigAlg(), ""), message.getSignature(), certificates);
                } catch (GeneralSecurityException | IllegalArgumentException e) {
                    throw new SamlAuthenticationException("The signature of the " + message.getType() + " is invalid: " + e.getMessage(), e, tracker);
                }
            }
        } else {
            // For POST, a signature in the XML counts; verifyXml throws on an invalid one.
            signed = verifyXml(message, message.getRoot(), certificates, tracker) != null;
        }
        if (!signed && !acceptUnsigned) {
            throw fail(tracker, "The {} is not signed", message.getType());
        }
    }

    private static void requireEntityId(SAMLWrapperConfiguration sp, SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        // Whitespace-only entity IDs count as missing, as they would make an empty Issuer and
        // audience.
        if (!notBlank(sp.getEntityId())) {
            throw fail(tracker, "The SP has no entity ID configured");
        }
    }

    private static void checkStatus(Element message, SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        Element status = child(message, SAMLP, "Status");
        // Any value other than success fails. The nested second-level code and the StatusMessage
        // are added to the error when present.
        Element code = child(status, SAMLP, "StatusCode");
        String value = attribute(code, "Value");
        if (!SamlXml.STATUS_SUCCESS.equals(value)) {
            Element second = child(code, SAMLP, "StatusCode");
            throw fail(tracker, "The IdP answered with status {} {} {}", value, second == null ? "" : attribute(second, "Value"),
                    Objects.toString(childText(status, SAMLP, "StatusMessage"), ""));
        }
    }

    private static void checkIssuer(SAMLWrapperIdpConfiguration idp, @Nullable String issuer, boolean required,
                                    SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        if (issuer == null) {
            if (required) {
                throw fail(tracker, "The message names no issuer");
            }
            return;
        }
        // The accepted set is the configured issuers plus the IdP's ID. It is copied, so adding
        // the ID never touches the configuration.
        Set<String> accepted = new HashSet<>(nonNull(idp.getAcceptedIssuers()));
        accepted.add(idp.getIdpId());
        if (!accepted.contains(issuer)) {
            throw fail(tracker, "The issuer {} is not the IdP {} nor one of its accepted issuers", issuer, idp.getIdpId());
        }
    }

    private static void checkDestination(HttpServletRequest req, SAMLWrapperIdpConfiguration idp, String ownUrl,
                                         @Nullable String destination, String what, SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        // When destination checking is on, a missing Destination fails too, since null never
        // equals the expected URL.
        if (idp.isValidateDestination()) {
            String expected = expectedAcsUrl(req, idp, ownUrl);
            if (!expected.equals(destination)) {
                throw fail(tracker, "The {} {} is not this SP's URL {}", what, destination, expected);
            }
        }
    }

    /**
     * Non-bearer confirmations are skipped, and the first bearer confirmation that passes every
     * check ends the method. Otherwise the problem of the last bearer checked is thrown, or the
     * default one if there was none.
     */
    private static void checkSubjectConfirmation(HttpServletRequest req, @Nullable Element subject, SAMLWrapperIdpConfiguration idp,
                                                 String acsUrl, @Nullable String requestId, Instant now, Duration skew,
                                                 SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        String problem = "The assertion has no bearer subject confirmation";
        for (Element confirmation : children(subject, SAML, "SubjectConfirmation")) {
            if (!"urn:oasis:names:tc:SAML:2.0:cm:bearer".equals(attribute(confirmation, "Method"))) {
                continue;
            }
            Element data = child(confirmation, SAML, "SubjectConfirmationData");
            Instant notOnOrAfter = SamlXml.parseTime(attribute(data, "NotOnOrAfter"));
            Instant notBefore = SamlXml.parseTime(attribute(data, "NotBefore"));
            String inResponseTo = attribute(data, "InResponseTo");
            // A missing NotOnOrAfter counts as expired. With NotOnOrAfter 10:00 and skew 60 s, it
            // passes until 10:01.
            if (notOnOrAfter == null || !now.isBefore(notOnOrAfter.plus(skew))) {
                problem = "The subject confirmation expired at " + notOnOrAfter;
            } else if (notBefore != null && now.plus(skew).isBefore(notBefore)) {
                problem = "The subject confirmation is not valid before " + notBefore;
            } else if (inResponseTo != null && !inResponseTo.equals(requestId)) {
                problem = "The subject confirmation answers request " + inResponseTo;
            } else if (idp.isValidateDestination() && !expectedAcsUrl(req, idp, acsUrl).equals(attribute(data, "Recipient"))) {
                problem = "The subject confirmation is for the recipient " + attribute(data, "Recipient");
            } else {
                return;
            }
        }
        throw fail(tracker, "{}", problem);
    }

    private static void checkConditions(@Nullable Element conditions, SAMLWrapperConfiguration sp, SAMLWrapperIdpConfiguration idp,
                                        Instant now, Duration skew, SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        if (conditions == null) {
            if (idp.isValidateAudience()) {
                throw fail(tracker, "The assertion has no conditions, so no audience");
            }
            return;
        }
        Instant notBefore = SamlXml.parseTime(attribute(conditions, "NotBefore"));
        Instant notOnOrAfter = SamlXml.parseTime(attribute(conditions, "NotOnOrAfter"));
        // Either time bound may be missing. Each present bound is widened by the skew: NotBefore
        // 10:00 passes from 09:58 with 120 s.
        if (notBefore != null && now.plus(skew).isBefore(notBefore)) {
            throw fail(tracker, "The assertion is not valid before {} (now {}, clock skew {} s)", notBefore, now, skew.getSeconds());
        }
        if (notOnOrAfter != null && !now.isBefore(notOnOrAfter.plus(skew))) {
            throw fail(tracker, "The assertion expired at {} (now {}, clock skew {} s)", notOnOrAfter, now, skew.getSeconds());
        }
        if (idp.isValidateAudience()) {
            // Every AudienceRestriction must list the SP's entity ID, because the list is cleared
            // per restriction. The final empty check fails when no restriction exists at all.
            List<String> audiences = new ArrayList<>();
            for (Element restriction : children(conditions, SAML, "AudienceRestriction")) {
                audiences.clear();
                children(restriction, SAML, "Audience").forEach(a -> audiences.add(a.getTextContent().trim()));
                if (!audiences.contains(sp.getEntityId())) {
                    throw fail(tracker, "The assertion is for the audience {}, not for {}", audiences, sp.getEntityId());
                }
            }
            if (audiences.isEmpty()) {
                throw fail(tracker, "The assertion names no audience");
            }
        }
    }

    private static void checkValidity(@Nullable X509Certificate certificate, Instant now, SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        if (certificate != null) {
            try {
                // Checked against the same now used for the time conditions; expired or not yet
                // valid certificates both fail.
                certificate.checkValidity(Date.from(now));
            } catch (GeneralSecurityException e) {
                throw new SamlAuthenticationException("The IdP's signing certificate is not valid now: " + e.getMessage(), e, tracker);
            }
        }
    }

    @Nullable
    private static X509Certificate verifyXml(SamlMessage message, Element element, List<X509Certificate> certificates,
                                             SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        try {
            // IDs are registered again on each call, so the assertion decrypted into the document
            // after the first call can be found by its ID on the second.
            SamlXml.registerIds(message.getDocument());
            X509Certificate signer = SamlXml.verify(element, certificates);
            if (signer != null) {
                tracker.add(logger, Level.DEBUG, "The {} is signed by {}", element.getLocalName(), signer.getSubjectX500Principal());
            }
            return signer;
        } catch (GeneralSecurityException e) {
            throw new SamlAuthenticationException("The signature of the " + element.getLocalName() + " is invalid: " + e.getMessage(), e, tracker);
        }
    }

    private static void decryptInto(Element response, Element encrypted, SAMLWrapperConfiguration sp,
                                     SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        if (!notBlank(sp.getPrivateKeyPEM())) {
            throw fail(tracker, "The assertion is encrypted, but the SP has no private key");
        }
        try {
            Element assertion = SamlXml.decrypt(encrypted, SamlXml.readPrivateKey(sp.getPrivateKeyPEM()));
            // The decrypted assertion replaces the encrypted one in the same spot, so callers see
            // a plain Assertion child.
            response.replaceChild(assertion, encrypted);
            tracker.add(logger, Level.DEBUG, "Decrypted the assertion");
        } catch (GeneralSecurityException | IOException e) {
            throw new SamlAuthenticationException("The encrypted assertion cannot be decrypted: " + e.getMessage(), e, tracker);
        }
    }

    @Nonnull
    private static List<X509Certificate> idpCertificates(SAMLWrapperIdpConfiguration idp, SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        List<X509Certificate> certificates = new ArrayList<>();
        // Unreadable certificates are only logged as warnings, so one bad PEM among good ones does
        // not stop the login.
        for (String pem : nonNull(idp.getCertificatePEMs())) {
            try {
                certificates.add(SamlXml.readCertificate(pem));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                tracker.add(logger, Level.WARNING, "A certificate of the IdP {} cannot be read: {}", idp.getIdpId(), e.getMessage());
            }
        }
        if (certificates.isEmpty()) {
            throw fail(tracker, "The IdP {} has no readable certificate", idp.getIdpId());
        }
        return certificates;
    }

    // building and sending

    private static Element newMessage(Document document, String name, String destination, SAMLWrapperConfiguration sp) {
        // Every message gets a fresh ID and IssueInstant, and its Issuer as first child.
        Element message = add(document, SAMLP, name, null);
        // declared as attributes, so that the canonical form signed is the one the receiver sees
        message.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:samlp", SAMLP);
        message.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", SAML);
        message.setAttribute("ID", SamlXml.newId());
        message.setAttribute("Version", "2.0");
        message.setAttribute("IssueInstant", SamlXml.time(Instant.now()));
        message.setAttribute("Destination", destination);
        add(message, SAML, "Issuer", sp.getEntityId());
        return message;
    }

    /** Sends the message by redirect (deflated, query signature) or as an auto-submitted form (XML signature). */
    private static void send(HttpServletResponse resp, SAMLWrapper.Binding binding, String destination, String parameter,
                             Element message, String relayStateName, @Nullable String relayState, @Nullable PrivateKey key,
                             SAMLWrapperConfiguration sp, SAMLAuthenticationTracker tracker) throws SamlAuthenticationException, IOException {
        // Keeps browsers and proxies from caching a page that carries a one-time SAML message.
        resp.setHeader("Cache-Control", "no-cache, no-store");
        resp.setHeader("Pragma", "no-cache");
        try {
            if (binding == SAMLWrapper.Binding.REDIRECT) {
                // The order of message, relay state, SigAlg, Signature matches what readMessage
                // rebuilds. The signature covers exactly the encoded string built before it.
                String query = parameter + "=" + encode(SamlXml.deflateAndEncode(SamlXml.toString(message)))
                        + (relayState == null ? "" : "&" + relayStateName + "=" + encode(relayState));
                if (key != null) {
                    query += "&SigAlg=" + encode(SamlXml.SIG_RSA_SHA256);
                    query += "&Signature=" + encode(SamlXml.signQuery(query, key));
                }
                // A destination that already has a query string gets the parameters joined with
                // '&'.
                resp.sendRedirect(destination + (destination.contains("?") ? "&" : "?") + query);
            } else {
                if (key != null) {
                    // A certificate that cannot be read is left out of the signature, which is
                    // still sent.
                    SamlXml.sign(message, key, certificate(sp));
                }
                // The POST binding sends plain base64 of the UTF-8 XML, without deflating.
                String value = Base64.getEncoder().encodeToString(SamlXml.toString(message).getBytes(StandardCharsets.UTF_8));
                resp.setContentType("text/html;charset=utf-8");
                resp.getWriter().write(postForm(destination, parameter, value, relayStateName, relayState));
            }
        } catch (GeneralSecurityException e) {
            throw new SamlAuthenticationException("Signing the " + message.getLocalName() + " failed: " + e.getMessage(), e, tracker);
        }
    }

    /** An HTML page that posts the values to the URL at once (and offers a button without JavaScript). */
    @Nonnull
    private static String postForm(@Nonnull String url, @Nonnull String name, @Nonnull String value,
                                  @Nonnull String relayStateName, @Nullable String relayState) {
        // Every value is HTML-escaped before being written into the page. The page submits itself
        // on load, with a button shown only when JavaScript is off.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>SAML</title></head>"
                + "<body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + html(url) + "\">"
                + "<input type=\"hidden\" name=\"" + html(name) + "\" value=\"" + html(value) + "\"/>"
                + (relayState == null ? "" : "<input type=\"hidden\" name=\"" + html(relayStateName) + "\" value=\"" + html(relayState) + "\"/>")
                + "<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>";
    }

    @Nullable
    private static PrivateKey signingKey(SAMLWrapperConfiguration sp, SAMLAuthenticationTracker tracker) throws SamlAuthenticationException {
        // Signing is required here, so a missing or unreadable key throws rather than sending
        // unsigned.
        if (!notBlank(sp.getPrivateKeyPEM())) {
            throw fail(tracker, "Requests are to be signed, but the SP has no private key");
        }
        try {
            return SamlXml.readPrivateKey(sp.getPrivateKeyPEM());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SamlAuthenticationException("The SP's private key cannot be read: " + e.getMessage(), e, tracker);
        }
    }

    @Nullable
    private static X509Certificate certificate(SAMLWrapperConfiguration sp) {
        try {
            // No certificate configured gives null without a warning; an unreadable one is logged,
            // and the signature is sent without it.
            return notBlank(sp.getCertificatePEM()) ? SamlXml.readCertificate(sp.getCertificatePEM()) : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logger.warn("The SP's certificate cannot be read, sending the signature without it: {}", e.getMessage());
            return null;
        }
    }

    /** The URL the IdP is to send to and which the messages must name: the override, the request's URL, or ours. */
    @Nonnull
    private static String expectedAcsUrl(HttpServletRequest req, SAMLWrapperIdpConfiguration idp, String ownUrl) {
        if (notBlank(idp.getRequestUrlOverride())) {
            return idp.getRequestUrlOverride();
        }
        return idp.isUseUrlFromRequest() ? req.getRequestURL().toString() : ownUrl;
    }

    private static String relayStateName(SAMLWrapperIdpConfiguration idp) {
        // A blank name falls back to the standard RelayState.
        return notBlank(idp.getRelayStateParameterName()) ? idp.getRelayStateParameterName() : "RelayState";
    }

    @Nullable
    private static String nameIdFormat(@Nullable SAMLWrapper.NameIdFormat format) {
        // Null or any other constant gives null, which leaves out both the NameIDPolicy in
        // requests and the NameIDFormat in metadata.
        if (format == null) {
            return null;
        }
        switch (format) {
            case UNSPECIFIED:
                return "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
            case EMAIL_ADDRESS:
                return "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress";
            case PERSISTENT:
                return "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";
            case TRANSIENT:
                return "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";
            default:
                return null;
        }
    }

    /**
     * The exception is returned, not thrown, so callers write "throw fail(...)". The SLF4J
     * placeholders are filled in: fail(t, "{} of {}", "a", "b") logs at ERROR and gives the
     * message "a of b".
     */
    private static SamlAuthenticationException fail(SAMLAuthenticationTracker tracker, String format, Object... arguments) {
        tracker.add(logger, Level.ERROR, format, arguments);
        return new SamlAuthenticationException(MessageFormatter.arrayFormat(format, arguments).getMessage(), tracker);
    }

    @Nullable
    private static String base64Body(@Nullable String pem) {
        // "-----BEGIN CERTIFICATE-----\nMIIB\nAA==\n-----END CERTIFICATE-----" becomes "MIIBAA==".
        // Any other PEM header is left in.
        return notBlank(pem) ? pem.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "") : null;
    }

    private static boolean notBlank(@Nullable String value) {
        // Whitespace-only strings count as blank.
        return value != null && !value.trim().isEmpty();
    }

    @Nullable
    private static String firstNotBlank(@Nullable String first, @Nullable String second) {
        // When neither value is usable, the result is null, which callers check.
        return notBlank(first) ? first : notBlank(second) ? second : null;
    }

    private static <T> List<T> nonNull(@Nullable Collection<T> values) {
        // The copy keeps changes here away from the configuration; null gives an immutable empty
        // list.
        return values == null ? List.of() : new ArrayList<>(values);
    }

    private static String encode(String value) {
        // Form encoding turns a space into '+', which decode turns back.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Nullable
    private static String decode(@Nullable String value) {
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String html(String value) {
        // '&' is replaced first, so the entities added afterwards are not escaped a second time.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
