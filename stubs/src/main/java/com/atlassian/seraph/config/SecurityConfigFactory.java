// Stand-in for the Atlassian host API: Seraph's security configuration (seraph.xml).
package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.DefaultAuthenticator;

/** The host's Seraph configuration; the stand-in host's authenticator is the {@link DefaultAuthenticator}. */
public final class SecurityConfigFactory {

    private static final SecurityConfigFactory INSTANCE = new SecurityConfigFactory();
    private final Authenticator authenticator = new DefaultAuthenticator();

    private SecurityConfigFactory() {
    }

    public static SecurityConfigFactory getInstance() {
        return INSTANCE;
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }
}
