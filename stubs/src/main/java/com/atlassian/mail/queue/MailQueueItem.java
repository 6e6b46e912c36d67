// Stand-in for the Atlassian host API: an item of atlassian-mail's queue.
package com.atlassian.mail.queue;

/** Something the mail queue sends. */
public interface MailQueueItem {

    void send() throws Exception;
}
