// Stand-in for the Atlassian host API: Confluence's SystemInfo, not the real one.
package com.atlassian.confluence.status.service.systeminfo;

/** The server and JVM Confluence runs in. */
public class SystemInfo {

    private final String appServer;
    private final String jvmInputArguments;

    public SystemInfo(String appServer, String jvmInputArguments) {
        this.appServer = appServer;
        this.jvmInputArguments = jvmInputArguments;
    }

    public String getAppServer() {
        return appServer;
    }

    /** The JVM's input arguments, joined by spaces. */
    public String getJvmInputArguments() {
        return jvmInputArguments;
    }
}
