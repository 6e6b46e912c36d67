/*
 * Plain getters with no behaviour; the Boolean ones are boxed, so an implementation may return
 * null as well as true or false.
 */
package de.priritor.reconfigure.api;

import java.util.Set;

/**
 * What the host application tells of its database, application server and cluster.
 */
public interface SystemInformationApplication {

    String getDbName();

    String getDbVersion();

    String getDbDescriptorValue();

    String getAppServer();

    String getDatabaseType();

    String getDbDescriptorLabel();

    String getInstallationType();

    Boolean getMayUseAppDynamicsAgent();

    Boolean getUsesJavaAgent();

    Boolean getClustering();

    String getClusterNodeId();

    /**
     * The cluster nodes come back as a set, so each node identifier appears at most once.
     */
    Set<String> getClusterNodes();

    String getDbCollation();

    String getDbProductVersion();

    String getDbDriverName();

    String getDbDriverVersion();

    String getDbURL();
}
