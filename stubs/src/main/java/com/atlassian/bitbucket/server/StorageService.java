// Stand-in for the Atlassian host API: Bitbucket's StorageService, not the real one.
package com.atlassian.bitbucket.server;

import java.nio.file.Path;

/** Bitbucket's storage directories: here only the shared home. */
public interface StorageService {

    Path getSharedHomeDir();
}
