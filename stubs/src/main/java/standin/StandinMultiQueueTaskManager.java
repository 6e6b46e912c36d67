// Stand-in for the Atlassian host API: Confluence's task queues of the stand-in host (an outbox in memory).
package standin;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.mail.Email;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the e-mails added to the "mail" queue, in order; nothing is sent and no other task runs. */
public class StandinMultiQueueTaskManager implements MultiQueueTaskManager {

    private final List<Email> outbox = new CopyOnWriteArrayList<>();

    @Override
    public void addTask(String queueName, Task task) {
        if ("mail".equals(queueName) && task instanceof ConfluenceMailQueueItem) {
            outbox.add(((ConfluenceMailQueueItem) task).getEmail());
        }
    }

    /** The e-mails queued so far. */
    public List<Email> getOutbox() {
        return outbox;
    }
}
