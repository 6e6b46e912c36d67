package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A rule of the IdP selection by request header: a header name, a regular expression for its value and the IdP
 * it selects.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HeaderValueIdpId {
    public String name;
    public String value;
    public int idpId;

    public HeaderValueIdpId() {
    }

    public HeaderValueIdpId(String name, String value, int idpId) {
        this.name = name;
        this.value = value;
        this.idpId = idpId;
    }
}
