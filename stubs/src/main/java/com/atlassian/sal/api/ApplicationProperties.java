// Stand-in for the Atlassian host API (SAL), not the real one.
package com.atlassian.sal.api;

/** The host application's base URL, name and version. */
public interface ApplicationProperties {

    String getBaseUrl(UrlMode urlMode);

    String getDisplayName();

    String getVersion();
}
