package de.priritor.atlasuser.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;

import de.priritor.atlasuser.api.HostProductProvider;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

/** The host product from SAL: the first word of its display name in upper case ("Jira" gives "JIRA"). */
@Named("hostProductProvider")
public class SalHostProductProvider implements HostProductProvider {

    private final ApplicationProperties applicationProperties;

    @Inject
    public SalHostProductProvider(@ComponentImport ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Nonnull
    @Override
    public String getApplicationPrefix() {
        return applicationProperties.getDisplayName().trim().split("\\s+")[0].toUpperCase(Locale.ROOT);
    }
}
