package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import javax.annotation.Nonnull;

/**
 * The single sign-on service of a host product: its running configuration and the URLs of its SSO pages.
 */
public interface SamlSsoService {

    @Nonnull
    RunningConfiguration getRunningConfiguration();

    /** The absolute URL that starts a single sign-on, e.g. {@code <base>/plugins/servlet/samlsso}. */
    @Nonnull
    String getAbsoluteSsoURL();

    @Nonnull
    String getAbsoluteBaseUrl();

    /** The base URL's path, e.g. {@code /jira}; empty at the root. */
    @Nonnull
    String getRelativeBaseUrl();

    @Nonnull
    String getRelativeInitiateSSOUrl();

    @Nonnull
    String getRelativeNossoLoginPageUrl();

    boolean isJiraServiceDesk();
}
