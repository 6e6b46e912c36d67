package com.priritor.atlasplugins.samlsso.idpselection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;

import java.util.ArrayList;
import java.util.List;

/**
 * A test of the IdP selection by request header: a header and the rules it is tried against.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HeaderTestData {
    public String name;
    public String value;
    public List<HeaderValueIdpId> lines = new ArrayList<>();
}
