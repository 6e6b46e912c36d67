package com.priritor.atlasplugins.samlsso.idpselection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;

import java.util.ArrayList;
import java.util.List;

/**
 * A test of the IdP selection by e-mail domain: a domain and the rules it is tried against.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailTestData {
    public String testValue;
    public List<EmailDomainIdpId> lines = new ArrayList<>();
}
