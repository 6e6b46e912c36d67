package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A rule of the IdP selection by e-mail domain: a regular expression for the domain and the IdP it selects.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailDomainIdpId {
    public String emailDomain;
    public int idpId;

    public EmailDomainIdpId() {
    }

    public EmailDomainIdpId(String emailDomain, int idpId) {
        this.emailDomain = emailDomain;
        this.idpId = idpId;
    }
}
