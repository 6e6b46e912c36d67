// Stand-in for the Atlassian host API: atlassian-mail's queue item of one e-mail.
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;

/** One e-mail in the queue; sending is the queue's business. */
public class SingleMailQueueItem implements MailQueueItem {

    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public Email getEmail() {
        return email;
    }

    @Override
    public void send() {
    }
}
