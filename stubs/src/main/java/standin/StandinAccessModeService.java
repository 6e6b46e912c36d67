// Stand-in for the Atlassian host API: Confluence's access mode of the stand-in host.
package standin;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;

/** Confluence's read-only (maintenance) mode; off unless a test turns it on. */
public class StandinAccessModeService implements AccessModeService {

    private volatile boolean readOnly;

    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
