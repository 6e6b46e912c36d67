/*
 * Builds a PluginInformation on demand; callers may pass null when no HTTP request is at hand.
 */
package de.priritor.reconfigure.api;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

public interface PluginInformationProvider {

    PluginInformation getPluginInformation(@Nullable HttpServletRequest request);
}
