/*
 * Turns PEM text into an X.509 certificate and reports where a moment falls in its validity
 * period. check calls read first, and any failure to read comes back as a result with all three
 * flags false and the exception message, so callers get an outcome and not an exception. Only a
 * certificate that was read is compared with the moment.
 */
package de.priritor.commons.cert.api;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

/**
 * Reads X.509 certificates in PEM form, with or without the BEGIN and END lines, and checks their validity period.
 */
public class CertUtil {

    private static final String BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String END = "-----END CERTIFICATE-----";

    /**
     * @param pem  the certificate
     * @param date the time it is checked for; {@code null} for now
     */
    @Nonnull
    public CertificateCheckResult check(@Nullable String pem, @Nullable Date date) {
        X509Certificate certificate;
        try {
            certificate = read(pem);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return new CertificateCheckResult(false, false, false, "Reading the certificate failed: " + e.getMessage());
        }
        // A null date means the current time, taken once here.
        Date checkDate = date == null ? new Date() : date;
        try {
            // checkValidity throws CertificateExpiredException when the moment is after notAfter
            // and CertificateNotYetValidException when it is before notBefore; returning normally
            // means the moment lies within both bounds.
            certificate.checkValidity(checkDate);
        } catch (CertificateExpiredException e) {
            return new CertificateCheckResult(true, true, true, "The certificate expired on " + certificate.getNotAfter());
        } catch (CertificateNotYetValidException e) {
            return new CertificateCheckResult(true, false, false, "The certificate is not valid before " + certificate.getNotBefore());
        }
        return new CertificateCheckResult(true, true, false, "The certificate is valid until " + certificate.getNotAfter());
    }

    /**
     * @throws GeneralSecurityException if the text holds no certificate
     */
    @Nonnull
    private X509Certificate read(@Nullable String pem) throws GeneralSecurityException {
        if (pem == null || pem.trim().isEmpty()) {
            throw new GeneralSecurityException("No certificate given");
        }
        // Removing the marker lines and every whitespace character, line breaks included, leaves
        // one base64 run, which the basic decoder needs because it rejects line breaks; a bare
        // base64 body without markers passes through unchanged.
        String base64 = pem.replace(BEGIN, "").replace(END, "").replaceAll("\\s", "");
        // Characters outside the base64 alphabet make decode throw IllegalArgumentException, which
        // check catches alongside the certificate errors.
        byte[] der = Base64.getDecoder().decode(base64.getBytes(StandardCharsets.US_ASCII));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
