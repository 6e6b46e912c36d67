package com.priritor.samlwrapper.api.metadata.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;

/**
 * The organisation and contacts of the SP metadata, as stored in the configuration (JSON, public fields); all empty
 * by default.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetadataInformationImpl implements MetadataInformation {
    public String organizationName;
    public String organizationDisplayName;
    public String organizationUrl;
    public String technicalContactName;
    public String technicalContactEmail;
    public String supportContactName;
    public String supportContactEmail;
}
