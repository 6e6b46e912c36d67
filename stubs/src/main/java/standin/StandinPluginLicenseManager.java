// Stand-in for the Atlassian host API: UPM PluginLicenseManager of the stand-in host.
package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * UPM {@link PluginLicenseManager} of the stand-in host: it answers "no licence". Only a test's own call to
 * {@link #setLicense(PluginLicense)} gives it one; nothing in the host, a setting or the start does.
 */
public class StandinPluginLicenseManager implements PluginLicenseManager {

    /** The plug-in key, as in {@code atlassian-plugin.xml}. */
    public static final String PLUGIN_KEY = "com.priritor.atlasplugins.samlsso";

    private volatile PluginLicense license;

    @Override
    public String getPluginKey() {
        // This key is fixed here, whereas UPM gives the key of the plug-in that uses the manager.
        return PLUGIN_KEY;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        PluginLicense current = license;
        return current == null ? Option.none() : Option.some(current);
    }

    /** For tests only: sets the licence the manager answers, or none again with {@code null}. */
    public void setLicense(PluginLicense license) {
        this.license = license;
    }
}
