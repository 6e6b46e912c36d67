// Stand-in for the Atlassian host API: the mail queue of the stand-in host.
package standin;

import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.queue.SingleMailQueueItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An outbox in memory: the e-mails queued, in order; nothing is sent. */
public class StandinMailQueue implements MailQueue {

    private final List<Email> outbox = new CopyOnWriteArrayList<>();

    @Override
    public void addItem(MailQueueItem item) {
        if (item instanceof SingleMailQueueItem) {
            outbox.add(((SingleMailQueueItem) item).getEmail());
        }
    }

    /** The e-mails queued so far. */
    public List<Email> getOutbox() {
        return outbox;
    }
}
