// Stand-in for the Atlassian host API: atlassian-scheduler's RunMode, not the real one.
package com.atlassian.scheduler.config;

/** Where a job runs: on one node of the cluster, or on the node that scheduled it. */
public enum RunMode {
    RUN_ONCE_PER_CLUSTER,
    RUN_LOCALLY
}
