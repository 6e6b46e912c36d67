// Stand-in for the Atlassian host API: Confluence's DatabaseInfo, not the real one.
package com.atlassian.confluence.status.service.systeminfo;

/** The database Confluence runs on. */
public class DatabaseInfo {

    private final String name;
    private final String version;
    private final String driverName;
    private final String driverVersion;
    private final String url;

    public DatabaseInfo(String name, String version, String driverName, String driverVersion, String url) {
        this.name = name;
        this.version = version;
        this.driverName = driverName;
        this.driverVersion = driverVersion;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public String getUrl() {
        return url;
    }
}
