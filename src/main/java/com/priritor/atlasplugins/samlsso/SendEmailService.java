package com.priritor.atlasplugins.samlsso;

/** Sends plain-text e-mails through the host's mail queue (only to the allowed notification addresses). */
public interface SendEmailService {

    void sendEmail(String address, String subject, String body);
}
