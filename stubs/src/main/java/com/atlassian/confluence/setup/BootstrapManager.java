// Stand-in for the Atlassian host API: Confluence's BootstrapManager, not the real one.
package com.atlassian.confluence.setup;

import java.io.File;

/** Confluence's bootstrap settings: here only the shared home. */
public interface BootstrapManager {

    File getSharedHome();
}
