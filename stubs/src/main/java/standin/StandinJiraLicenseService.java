// Stand-in for the Atlassian host API: Jira's licence service of the stand-in host.
package standin;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.license.LicenseDetails;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Jira's licences on the stand-in host: one licence for Jira Software; a test may add an application's key (e.g.
 * {@code ApplicationKeys.SERVICE_DESK}) with {@link #addApplication}.
 */
public class StandinJiraLicenseService implements JiraLicenseService {

    private final Set<ApplicationKey> keys = new CopyOnWriteArraySet<>(Set.of(ApplicationKey.valueOf("jira-software")));

    @Override
    public Iterable<LicenseDetails> getLicenses() {
        LicenseDetails licence = () -> () -> Set.copyOf(keys);
        return List.of(licence);
    }

    public void addApplication(ApplicationKey key) {
        keys.add(key);
    }
}
