// Stand-in for the Atlassian host API (UPM), not the real one.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import java.time.ZonedDateTime;
import java.util.Optional;

/** A plug-in licence. */
public interface PluginLicense {

    boolean isValid();

    LicenseType getLicenseType();

    Option<Integer> getEdition();

    Optional<ZonedDateTime> getMaintenanceExpiryZonedDate();

    Option<String> getSupportEntitlementNumber();

    boolean isEvaluation();
}
