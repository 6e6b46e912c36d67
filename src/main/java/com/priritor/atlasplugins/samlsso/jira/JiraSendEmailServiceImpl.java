/*
 * Sends plain-text notification e-mails through Jira's mail queue, but only to addresses that the
 * running configuration lists as allowed; any other address is logged and dropped.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.priritor.atlasplugins.samlsso.SendEmailService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Jira's e-mails go into its mail queue. */
@JiraComponent
public class JiraSendEmailServiceImpl implements SendEmailService {

    private static final Logger logger = LoggerFactory.getLogger(JiraSendEmailServiceImpl.class);
    private final MailQueue mailQueue;
    private final RunningConfiguration pluginConfiguration;

    @Inject
    public JiraSendEmailServiceImpl(@JiraImport MailQueue mailQueue, RunningConfiguration pluginConfiguration) {
        this.mailQueue = mailQueue;
        this.pluginConfiguration = pluginConfiguration;
    }

    @Override
    public void sendEmail(String address, String subject, String body) {
        // The address must appear in the list exactly as given, since contains compares whole
        // entries.
        if (pluginConfiguration.getAllowedNotificationEmailAddresses().contains(address)) {
            Email email = new Email(address);
            email.setSubject(subject);
            email.setBody(body);
            email.setMimeType("text/plain");
            // The mail is only queued here; delivery happens when Jira works through its mail
            // queue, so sending errors do not reach the caller.
            mailQueue.addItem(new SingleMailQueueItem(email));
        } else {
            // Nothing is thrown, so the caller cannot tell a dropped mail from a queued one.
            logger.warn("{} is not in the list of allowed addresses, not sending", address);
        }
    }
}
