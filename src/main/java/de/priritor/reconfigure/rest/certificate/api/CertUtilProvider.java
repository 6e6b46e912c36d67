package de.priritor.reconfigure.rest.certificate.api;

import de.priritor.commons.cert.api.CertUtil;

/**
 * Gives the certificate checks of a plug-in and the common name its own certificates are made for.
 */
public interface CertUtilProvider {

    /**
     * The name the plug-in's own certificates are issued for.
     */
    String getCommonName();

    CertUtil getCertUtil();
}
