// Stand-in for the Atlassian host API: Bamboo's event asking its mail service to send an e-mail.
package com.atlassian.bamboo.event;

import com.atlassian.mail.Email;

import java.util.EventObject;

/** An e-mail Bamboo sends when the event is published. */
public class EmailEvent extends EventObject {

    private final Email email;

    public EmailEvent(Object source, Email email) {
        super(source);
        this.email = email;
    }

    public Email getEmail() {
        return email;
    }
}
