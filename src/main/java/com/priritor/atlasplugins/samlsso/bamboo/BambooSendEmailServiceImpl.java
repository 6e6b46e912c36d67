/*
 * Sends plugin notification emails through Bamboo by publishing an EmailEvent on the event
 * publisher. Mail goes out only to addresses in the running configuration's allowed notification
 * list. Any other address is logged at warn level and no email is sent.
 */
package com.priritor.atlasplugins.samlsso.bamboo;

import com.atlassian.bamboo.event.EmailEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mail.Email;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.priritor.atlasplugins.samlsso.SendEmailService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BambooComponent
public class BambooSendEmailServiceImpl implements SendEmailService {
    private static final Logger logger = LoggerFactory.getLogger(BambooSendEmailServiceImpl.class);
    private final RunningConfiguration pluginConfiguration;
    private final EventPublisher eventPublisher;

    @Inject
    public BambooSendEmailServiceImpl(@BambooImport EventPublisher eventPublisher, RunningConfiguration pluginConfiguration) {
        this.eventPublisher = eventPublisher;
        this.pluginConfiguration = pluginConfiguration;
    }

    @Override
    public void sendEmail(String address, String subject, String body) {
        // The allowed list is queried from the configuration on every call rather than cached
        // here. An address not contained in it is never emailed.
        if (pluginConfiguration.getAllowedNotificationEmailAddresses().contains(address)) {
            Email email = new Email(address);
            email.setBody(body);
            email.setSubject(subject);
            // Bamboo handles the actual delivery through the published event; this method does
            // nothing more once the event is published.
            eventPublisher.publish(new EmailEvent(this, email));
        } else {
            logger.warn("{} is not in the list of allowed addresses, not sending", address);
        }
    }
}
