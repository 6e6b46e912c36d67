package com.priritor.samlwrapper.api.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * What an IdP's SAML metadata says: its entity ID, endpoints by binding and signing certificates (PEM).
 * Values it does not state are null.
 */
public class IdpMetadata {
    public String entityId;
    public String postBindingURL;
    public String redirectBindingURL;
    public String postBindingLogoutURL;
    public String redirectBindingLogoutURL;
    public String postBindingLogoutResponseURL;
    public String redirectBindingLogoutResponseURL;
    public boolean wantAuthnRequestsSigned;
    @Nonnull
    public List<String> certificates = new ArrayList<>();
    @Nonnull
    public List<String> nameIdFormats = new ArrayList<>();
}
