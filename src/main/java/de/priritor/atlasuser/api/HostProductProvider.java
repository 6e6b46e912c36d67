package de.priritor.atlasuser.api;

import javax.annotation.Nonnull;

/** Tells which Atlassian product hosts the plug-in. */
public interface HostProductProvider {

    /** The product's prefix of product attribute names, e.g. "JIRA", "CONFLUENCE", "BAMBOO". */
    @Nonnull
    String getApplicationPrefix();
}
