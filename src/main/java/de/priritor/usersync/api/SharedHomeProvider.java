package de.priritor.usersync.api;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Gives the host's shared home directory (the home directory if the host is not clustered), e.g. for result files.
 */
public interface SharedHomeProvider {

    @Nonnull
    File getSharedHome();
}
