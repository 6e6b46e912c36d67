/*
 * The injectable bean named samlWrapper; it creates one CertUtil with the instance, and
 * getCertUtil returns that same object to every caller.
 */
package com.priritor.samlwrapper.api.impl;

import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.cert.api.CertUtil;

import javax.annotation.Nonnull;
import javax.inject.Named;

/**
 * The plug-in's {@link SAMLWrapper}.
 */
@Named("samlWrapper")
public class SAMLWrapperImpl implements SAMLWrapper {

    private final CertUtil certUtil = new CertUtil();

    @Nonnull
    @Override
    public CertUtil getCertUtil() {
        return certUtil;
    }
}
