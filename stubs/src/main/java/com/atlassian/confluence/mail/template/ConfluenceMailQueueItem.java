// Stand-in for the Atlassian host API: Confluence's queued e-mail.
package com.atlassian.confluence.mail.template;

import com.atlassian.core.task.Task;
import com.atlassian.mail.Email;

/** An e-mail for Confluence's "mail" queue; the stand-in keeps it as an {@link Email}. */
public class ConfluenceMailQueueItem implements Task {

    private final Email email;

    public ConfluenceMailQueueItem(String to, String subject, String body, String mimeType) {
        email = new Email(to).setSubject(subject).setBody(body).setMimeType(mimeType);
    }

    public Email getEmail() {
        return email;
    }

    /** Sending is left to the queue; the stand-in sends nothing. */
    @Override
    public void execute() {
    }
}
