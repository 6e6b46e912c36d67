// Stand-in for the Atlassian host API: atlassian-core's named task queues (Confluence's mail queue is "mail").
package com.atlassian.core.task;

/** Named queues of tasks. */
public interface MultiQueueTaskManager {

    void addTask(String queueName, Task task);
}
