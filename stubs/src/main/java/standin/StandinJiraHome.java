// Stand-in for the Atlassian host API: Jira's JiraHome of the stand-in host.
package standin;

import com.atlassian.jira.config.util.JiraHome;

import java.io.File;

/** Jira's home of the stand-in host: the Host's temporary home directory. */
public class StandinJiraHome implements JiraHome {

    private final File home;

    public StandinJiraHome(File home) {
        this.home = home;
    }

    @Override
    public File getHome() {
        return home;
    }
}
