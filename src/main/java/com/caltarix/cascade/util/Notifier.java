package com.caltarix.cascade.util;

import java.util.ArrayList;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends an email message of the given MIME type through JavaMail. The SMTP server is
 * named by the system properties <i>mail.smtp.host</i> (default "localhost") and
 * <i>mail.smtp.port</i> (default 25).
 */
public class Notifier
{
    /** The MIME type of the message body, e.g. "text/html" */
    private String mimeType;

    /** The sender address */
    private String sender;

    /** The recipient addresses */
    private ArrayList recipients = new ArrayList();

    /** The subject line */
    private String subject = "";

    /** The message body */
    private String body = "";

    /**
     * Creates a Notifier whose message body has the given MIME type.
     *
     * @param mimeType The MIME type of the body, e.g. "text/plain" or "text/html"
     */
    public Notifier(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public void setSender(String sender)
    {
        this.sender = sender;
    }

    public void addRecipient(String recipient)
    {
        recipients.add(recipient);
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public void setBody(String body)
    {
        this.body = body;
    }

    /**
     * Sends the message to all recipients.
     *
     * @throws IllegalStateException wrapping the MessagingException when the message cannot be sent
     */
    public void sendMessage()
    {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", System.getProperty("mail.smtp.host", "localhost"));
        properties.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        try
        {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(sender));
            for (int i = 0; i < recipients.size(); i++)
            {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress((String)recipients.get(i)));
            }
            message.setSubject(subject, "UTF-8");
            message.setContent(body, mimeType + "; charset=UTF-8");
            Transport.send(message);
        }
        catch (MessagingException e)
        {
            throw new IllegalStateException("Unable to send the message \"" + subject + "\": " + e.getMessage(), e);
        }
    }
}
