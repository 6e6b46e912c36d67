/*
 * Asks the plugin licence manager for this plug-in's licence and turns the answer into a
 * LicenseStatus for one of three cases: no licence, an invalid one, or a valid one.
 */
package de.priritor.commons.license;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Checks the plug-in's licence as the Universal Plugin Manager holds it.
 */
@Named("licenseChecker")
public class LicenseChecker {

    private final PluginLicenseManager pluginLicenseManager;

    @Inject
    public LicenseChecker(@ComponentImport PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * @return licensed only for a licence that is present and valid
     */
    @Nonnull
    public LicenseStatus checkLicense() {
        Option<PluginLicense> licenseOption = pluginLicenseManager.getLicense();
        if (!licenseOption.isDefined()) {
            // With no licence there is no support entitlement number, so null is passed.
            return new LicenseStatus(false, "No licence is installed for " + pluginLicenseManager.getPluginKey(), null);
        }
        PluginLicense license = licenseOption.get();
        // The support entitlement number is read before the validity check so that an invalid
        // licence still reports it; it is null when the licence carries none.
        String supportEntitlementNumber = license.getSupportEntitlementNumber().isDefined() ? license.getSupportEntitlementNumber().get() : null;
        if (!license.isValid()) {
            return new LicenseStatus(false, "The licence of " + pluginLicenseManager.getPluginKey() + " is not valid", supportEntitlementNumber);
        }
        return new LicenseStatus(true, "Licensed", supportEntitlementNumber);
    }
}
