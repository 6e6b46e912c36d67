package com.priritor.samlwrapper.api;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SAML protocol message as received (Response, LogoutRequest or LogoutResponse), parsed but not yet checked:
 * its issuer and InResponseTo tell the caller which IdP and tracker it belongs to.
 */
public class SamlMessage {

    private final Document document;
    private final SAMLWrapper.Binding binding;
    private final String relayState;
    private final String signedQuery;
    private final String sigAlg;
    private final String signature;

    /**
     * @param signedQuery the signed part of the query (redirect binding), or null
     */
    public SamlMessage(@Nonnull Document document, @Nonnull SAMLWrapper.Binding binding, @Nullable String relayState,
                       @Nullable String signedQuery, @Nullable String sigAlg, @Nullable String signature) {
        this.document = document;
        this.binding = binding;
        this.relayState = relayState;
        this.signedQuery = signedQuery;
        this.sigAlg = sigAlg;
        this.signature = signature;
    }

    /** The local name of the message: Response, LogoutRequest or LogoutResponse. */
    @Nonnull
    public String getType() {
        // Only the local name is returned; the namespace is left for the caller to check.
        return getRoot().getLocalName();
    }

    @Nullable
    public String getId() {
        // Element.getAttribute gives "" for a missing attribute, so both missing and empty give
        // null.
        return attribute("ID");
    }

    @Nullable
    public String getInResponseTo() {
        return attribute("InResponseTo");
    }

    /** The Issuer of the message, or of its first assertion if the message has none. */
    @Nullable
    public String getIssuer() {
        // The message's own Issuer wins. An encrypted assertion is not an Assertion element, so it
        // gives no issuer here.
        String issuer = issuerText(getRoot());
        if (issuer == null) {
            Element assertion = first(getRoot(), "Assertion");
            issuer = assertion == null ? null : issuerText(assertion);
        }
        return issuer;
    }

    @Nullable
    public String getRelayState() {
        return relayState;
    }

    @Nonnull
    public SAMLWrapper.Binding getBinding() {
        return binding;
    }

    @Nonnull
    public Document getDocument() {
        return document;
    }

    @Nonnull
    public Element getRoot() {
        return document.getDocumentElement();
    }

    @Nullable
    public String getSignedQuery() {
        return signedQuery;
    }

    @Nullable
    public String getSigAlg() {
        return sigAlg;
    }

    @Nullable
    public String getSignature() {
        return signature;
    }

    @Nullable
    private String attribute(String name) {
        String value = getRoot().getAttribute(name);
        return value.isEmpty() ? null : value;
    }

    @Nullable
    private static Element first(Element parent, String localName) {
        // Looks only at direct children, matched by local name in any namespace.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    @Nullable
    private static String issuerText(Element parent) {
        Element issuer = first(parent, "Issuer");
        // Trimmed, so whitespace around the text does not change the issuer.
        return issuer == null ? null : issuer.getTextContent().trim();
    }
}
