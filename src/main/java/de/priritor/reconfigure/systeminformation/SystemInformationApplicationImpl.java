/*
 * Immutable holder for system information, built from a string-to-string map and a set of cluster
 * node names and serialised by Jackson via JsonAutoDetect. Most fields are copied straight from
 * the map and are null when a key is absent. Two Boolean flags are derived from the JVM argument
 * string, and clustering is parsed from text with false as the default.
 */
package de.priritor.reconfigure.systeminformation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.reconfigure.api.SystemInformationApplication;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

@JsonAutoDetect
public class SystemInformationApplicationImpl implements SystemInformationApplication {
    /**
     * Finds any occurrence of -javaagent:, anywhere in the argument string.
     */
    private final static Pattern JAVA_AGENT_PATTERN = Pattern.compile("-javaagent:");
    /**
     * Needs -javaagent: followed anywhere later by javaagent.jar. The greedy .* can span
     * arguments, so "-javaagent:/a/x.jar -Dp=/b/javaagent.jar" also matches, which is why the flag
     * only says "may".
     */
    private final static Pattern APP_DYNAMICS_AGENT_PATTERN = Pattern.compile("-javaagent:.*javaagent\\.jar");

    private final String dbName;
    private final String dbVersion;
    private final String dbDescriptorValue;
    private final String appServer;
    private final String databaseType;
    private final String dbDescriptorLabel;
    private final String installationType;
    /**
     * Boolean wrappers so that null can mean the JVM arguments were unknown, distinct from false.
     */
    private final Boolean mayUseAppDynamicsAgent;
    private final Boolean usesJavaAgent;
    private final String dbCollation;
    private final String dbProductVersion;
    private final String dbDriverName;
    private final String dbDriverVersion;
    private final String dbURL;
    private final Boolean clustering;
    private final String clusterNodeId;
    private final Set<String> clusterNodes;


    public SystemInformationApplicationImpl(@Nonnull Map<String, String> systemInfos,
                                            Set<String> nodes) {

        // getOrDefault with a null default acts like get. The map itself must not be null.
        this.dbName = systemInfos.getOrDefault("dbName", null);
        this.dbVersion = systemInfos.getOrDefault("dbVersion", null);
        this.dbDescriptorValue = systemInfos.getOrDefault("dbDescriptorValue", null);
        this.appServer = systemInfos.getOrDefault("appServer", null);
        this.databaseType = systemInfos.getOrDefault("databaseType", null);
        this.dbDescriptorLabel = systemInfos.getOrDefault("dbDescriptorLabel", null);
        this.installationType = systemInfos.getOrDefault("installationType", null);
        String jvmInputArguments = systemInfos.getOrDefault("jvmInputArguments", null);

        // Without JVM arguments both flags are null, not false.
        if (jvmInputArguments != null) {
            this.usesJavaAgent = JAVA_AGENT_PATTERN.matcher(jvmInputArguments).find();
            this.mayUseAppDynamicsAgent = APP_DYNAMICS_AGENT_PATTERN.matcher(jvmInputArguments).find();
        } else {
            this.mayUseAppDynamicsAgent = null;
            this.usesJavaAgent = null;
        }

        this.dbCollation = systemInfos.getOrDefault("dbCollation", null);
        this.dbProductVersion = systemInfos.getOrDefault("dbProductVersion", null);
        this.dbDriverName = systemInfos.getOrDefault("dbDriverName", null);
        this.dbDriverVersion = systemInfos.getOrDefault("dbDriverVersion", null);
        this.dbURL = systemInfos.getOrDefault("dbURL", null);
        // Only the exact text "true" gives true; "TRUE", "yes" or a missing key all give false.
        this.clustering = systemInfos.getOrDefault("clustering", "false").equals("true");
        this.clusterNodeId = systemInfos.getOrDefault("clusterNodeId", null);
        // The set is stored by reference, so the caller and getClusterNodes share the same
        // instance.
        this.clusterNodes = nodes;

    }

    @Override
    public String getDbName() {
        return dbName;
    }

    @Override
    public String getDbVersion() {
        return dbVersion;
    }

    @Override
    public String getDbDescriptorValue() {
        return dbDescriptorValue;
    }

    @Override
    public String getAppServer() {
        return appServer;
    }

    @Override
    public String getDatabaseType() {
        return databaseType;
    }


    @Override
    public String getDbDescriptorLabel() {
        return dbDescriptorLabel;
    }

    @Override
    public String getInstallationType() {
        return installationType;
    }

    @Override
    public Boolean getMayUseAppDynamicsAgent() {
        return mayUseAppDynamicsAgent;
    }

    @Override
    public Boolean getUsesJavaAgent() {
        return usesJavaAgent;
    }

    @Override
    public Boolean getClustering() {
        return clustering;
    }

    @Override
    public String getClusterNodeId() {
        return clusterNodeId;
    }

    /**
     * Returns the stored set itself, so changes by a caller are visible through this object.
     */
    @Override
    public Set<String> getClusterNodes() {
        return clusterNodes;
    }

    @Override
    public String getDbCollation() {
        return dbCollation;
    }

    @Override
    public String getDbProductVersion() {
        return dbProductVersion;
    }

    @Override
    public String getDbDriverName() {
        return dbDriverName;
    }

    @Override
    public String getDbDriverVersion() {
        return dbDriverVersion;
    }

    @Override
    public String getDbURL() {
        return dbURL;
    }
}
