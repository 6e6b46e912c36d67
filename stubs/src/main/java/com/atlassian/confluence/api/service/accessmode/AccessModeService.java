// Stand-in for the Atlassian host API: Confluence's access mode (read-only maintenance mode).
package com.atlassian.confluence.api.service.accessmode;

public interface AccessModeService {

    boolean isReadOnlyAccessModeEnabled();
}
