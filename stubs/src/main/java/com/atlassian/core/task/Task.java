// Stand-in for the Atlassian host API: atlassian-core's queued task.
package com.atlassian.core.task;

/** A task of a queue. */
public interface Task {

    void execute() throws Exception;
}
