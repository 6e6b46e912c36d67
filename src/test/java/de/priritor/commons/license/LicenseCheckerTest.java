/*
 * Checks that LicenseChecker.checkLicense turns the plugin licence held by the manager passed to
 * its constructor into a LicenseStatus. The test swaps the licence on that same manager between
 * calls and expects each result to follow the swap, so the licence is read at every call. Three
 * states are covered: no licence, an invalid licence, and a valid one whose support entitlement
 * number is passed through.
 */
package de.priritor.commons.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import org.junit.jupiter.api.Test;
import standin.StandinPluginLicenseManager;

import java.lang.reflect.Proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseCheckerTest {

    /**
     * The JDK dynamic proxy answers only isValid and getSupportEntitlementNumber; any other method
     * throws, so the test also fails if the checker asks the licence for anything more.
     */
    private static PluginLicense license(boolean valid) {
        return (PluginLicense) Proxy.newProxyInstance(LicenseCheckerTest.class.getClassLoader(), new Class<?>[]{PluginLicense.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isValid": return valid;
                        case "getSupportEntitlementNumber": return Option.some("SEN-1");
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Test
    void refusesWithoutALicenceOrWithAnInvalidOne() {
        StandinPluginLicenseManager licenseManager = new StandinPluginLicenseManager();
        LicenseChecker licenseChecker = new LicenseChecker(licenseManager);
        // No licence has been set on the manager yet, which counts as not licensed.
        assertFalse(licenseChecker.checkLicense().isLicensed());

        licenseManager.setLicense(license(false));
        assertFalse(licenseChecker.checkLicense().isLicensed());

        licenseManager.setLicense(license(true));
        LicenseStatus status = licenseChecker.checkLicense();
        assertTrue(status.isLicensed());
        assertEquals("SEN-1", status.getSupportEntitlementNumber());
    }
}
