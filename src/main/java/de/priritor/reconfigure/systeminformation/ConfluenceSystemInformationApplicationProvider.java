/*
 * Gathers database, JVM and cluster details from Confluence's SystemInformationService and
 * ClusterManager. It builds a string map plus a set of node names and wraps them in
 * SystemInformationApplicationImpl. The map keys must equal those read by that class's
 * constructor. Keys it reads but that are not set here, such as dbCollation or clusterNodeId, end
 * up null there.
 */
package de.priritor.reconfigure.systeminformation;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.reconfigure.api.SystemInformationApplication;
import de.priritor.reconfigure.api.SystemInformationApplicationProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

@ConfluenceComponent
public class ConfluenceSystemInformationApplicationProvider implements SystemInformationApplicationProvider {
    private final SystemInformationService systemInformationService;
    private final ClusterManager clusterManager;

    @Inject
    public ConfluenceSystemInformationApplicationProvider(@ComponentImport
                                                          SystemInformationService systemInformationService,
                                                          @ComponentImport
                                                          ClusterManager clusterManager) {
        this.systemInformationService = systemInformationService;
        this.clusterManager = clusterManager;
    }

    @Override
    public SystemInformationApplication getSystemInformationApplication() {

        // Holds only strings; booleans are passed as text and converted back by the consumer.
        Map<String, String> info = new HashMap<>();

        info.put("dbName", systemInformationService.getDatabaseInfo().getName());
        info.put("dbVersion", systemInformationService.getDatabaseInfo().getVersion());

        info.put("appServer", systemInformationService.getSystemProperties().getAppServer());
        // The raw argument string is later scanned for -javaagent: to derive the agent flags.
        info.put("jvmInputArguments", systemInformationService.getSystemProperties().getJvmInputArguments());
        info.put("dbDriverName", systemInformationService.getDatabaseInfo().getDriverName());
        info.put("dbDriverVersion", systemInformationService.getDatabaseInfo().getDriverVersion());
        info.put("dbURL", systemInformationService.getDatabaseInfo().getUrl());
        // String.valueOf yields "true" or "false", which the consumer compares against "true".
        info.put("clustering", String.valueOf(clusterManager.isClustered()));
        // A HashSet keeps no order and merges equal names, so two nodes without a readable name
        // collapse into one "unknown" entry.
        Set<String> nodes = new HashSet<>();
        clusterManager.getAllNodesInformation().forEach(node -> nodes.add(readNodeName(node)));

        return new SystemInformationApplicationImpl(info, nodes);
    }

    /**
     * An empty Optional gives "unknown". NoSuchMethodError is caught for host versions whose
     * ClusterNodeInformation lacks humanReadableNodeName, and a placeholder text is returned
     * instead.
     */
    private String readNodeName(ClusterNodeInformation node) {
        try {
            return node.humanReadableNodeName().orElse("unknown");
        } catch (NoSuchMethodError e) {
            return "API is not available in this Confluence version";
        }
    }
}
