package de.priritor.commons.task.api;

/**
 * A long-running task that can be cancelled.
 */
public interface Task {

    void cancel();

    boolean isCancelled();

    /**
     * The states a task can report; nothing here enforces an order between them.
     */
    enum Status {
        NEW, RUNNING, DONE, CANCELLING, CANCELLED, LISTENING
    }
}
