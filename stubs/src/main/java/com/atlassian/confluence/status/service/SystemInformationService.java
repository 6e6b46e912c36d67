// Stand-in for the Atlassian host API: Confluence's SystemInformationService, not the real one.
package com.atlassian.confluence.status.service;

import com.atlassian.confluence.status.service.systeminfo.DatabaseInfo;
import com.atlassian.confluence.status.service.systeminfo.SystemInfo;

/** What Confluence's system information page shows. */
public interface SystemInformationService {

    DatabaseInfo getDatabaseInfo();

    SystemInfo getSystemProperties();
}
