// Stand-in for the Atlassian host API: atlassian-mail's outgoing queue.
package com.atlassian.mail.queue;

/** The host's outgoing mail. */
public interface MailQueue {

    void addItem(MailQueueItem item);
}
