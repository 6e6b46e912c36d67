/*
 * Supplies the certificate REST support with the SAML wrapper's CertUtil and with a certificate
 * common name built from the application's absolute base URL.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.cert.api.CertUtil;
import de.priritor.reconfigure.rest.certificate.api.CertUtilProvider;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class SamlCertUtilProvider implements CertUtilProvider {
    private final CertUtil certUtil;
    private final ApplicationProperties applicationProperties;

    @Inject
    public SamlCertUtilProvider(SAMLWrapper samlWrapper, @ComponentImport ApplicationProperties applicationProperties) {
        // Fetched once at construction, so every later call returns this same instance.
        this.certUtil = samlWrapper.getCertUtil();
        this.applicationProperties = applicationProperties;
    }

    @Override
    public String getCommonName() {
        // The base URL is read on each call, so a changed base URL shows up in the next common
        // name.
        return "Certificate for " + this.applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
    }

    @Override
    public CertUtil getCertUtil() {
        return this.certUtil;
    }


}
