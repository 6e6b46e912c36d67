package com.priritor.samlwrapper.api.metadata;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;

/**
 * The organisation and contacts the service provider's SAML metadata names.
 */
@JsonDeserialize(as = MetadataInformationImpl.class)
public interface MetadataInformation {
}
