package de.priritor.commons.cert.api;

import javax.annotation.Nonnull;

/**
 * The outcome of checking a certificate: whether one could be read, is valid and has expired.
 */
public class CertificateCheckResult {

    private final boolean certSet;
    private final boolean valid;
    private final boolean expired;
    private final String message;

    public CertificateCheckResult(boolean certSet, boolean valid, boolean expired, @Nonnull String message) {
        this.certSet = certSet;
        this.valid = valid;
        this.expired = expired;
        this.message = message;
    }

    public boolean isCertSet() {
        return certSet;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isExpired() {
        return expired;
    }

    @Nonnull
    public String getMessage() {
        return message;
    }
}
