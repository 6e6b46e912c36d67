// Stand-in for the Atlassian host API: Confluence's BootstrapManager of the stand-in host.
package standin;

import com.atlassian.confluence.setup.BootstrapManager;

import java.io.File;

/** Confluence's bootstrap manager of the stand-in host: the shared home is the Host's temporary home directory. */
public class StandinBootstrapManager implements BootstrapManager {

    private final File sharedHome;

    public StandinBootstrapManager(File sharedHome) {
        this.sharedHome = sharedHome;
    }

    @Override
    public File getSharedHome() {
        return sharedHome;
    }
}
