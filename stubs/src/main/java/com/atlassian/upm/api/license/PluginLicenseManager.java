// Stand-in for the Atlassian host API (UPM), not the real one.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** Gives the plug-in's licence, if it has one. */
public interface PluginLicenseManager {

    String getPluginKey();

    Option<PluginLicense> getLicense();
}
