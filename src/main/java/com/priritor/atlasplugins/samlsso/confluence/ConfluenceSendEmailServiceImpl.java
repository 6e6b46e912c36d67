/*
 * Sends plain-text notification emails through Confluence's mail queue, but only to addresses
 * found in the configuration's allow list. Any other address is logged and dropped.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.priritor.atlasplugins.samlsso.SendEmailService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
public class ConfluenceSendEmailServiceImpl implements SendEmailService {
    private static final Logger logger = LoggerFactory.getLogger(ConfluenceSendEmailServiceImpl.class);

    private final MultiQueueTaskManager multiQueueTaskManager;
    private final RunningConfiguration pluginConfiguration;

    @Inject
    public ConfluenceSendEmailServiceImpl(@ConfluenceImport MultiQueueTaskManager multiQueueTaskManager,
                                          RunningConfiguration pluginConfiguration) {
        this.multiQueueTaskManager = multiQueueTaskManager;
        this.pluginConfiguration = pluginConfiguration;
    }


    @Override
    public void sendEmail(final String address, final String subject, final String body) {
        // The allow list is queried from the configuration on every call, and the address must be
        // contained in it exactly as passed.
        if(pluginConfiguration.getAllowedNotificationEmailAddresses().contains(address)) {
            ConfluenceMailQueueItem mailQueueItem = new ConfluenceMailQueueItem(address, subject, body, "text/plain");
            // The item is only added to the queue named "mail". Delivery happens when the task
            // manager processes that queue, not within this call.
            multiQueueTaskManager.addTask("mail", mailQueueItem);
        } else {
            // Rejection is only logged; no exception is thrown, so the caller cannot tell the
            // email was skipped.
            logger.warn("{} is not in the list of allowed addresses, not sending", address);
        }
    }
}
