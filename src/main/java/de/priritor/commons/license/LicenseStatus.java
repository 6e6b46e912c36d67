/*
 * Immutable answer of a licence check: a licensed flag, a text for the user and the support
 * entitlement number, which is null when no licence or no number was found.
 */
package de.priritor.commons.license;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Whether the plug-in may be used, and why not.
 */
public class LicenseStatus {

    private final boolean licensed;
    private final String message;
    private final String supportEntitlementNumber;

    public LicenseStatus(boolean licensed, @Nonnull String message, @Nullable String supportEntitlementNumber) {
        this.licensed = licensed;
        this.message = message;
        this.supportEntitlementNumber = supportEntitlementNumber;
    }

    public boolean isLicensed() {
        return licensed;
    }

    @Nonnull
    public String getMessage() {
        return message;
    }

    @Nullable
    public String getSupportEntitlementNumber() {
        return supportEntitlementNumber;
    }
}
