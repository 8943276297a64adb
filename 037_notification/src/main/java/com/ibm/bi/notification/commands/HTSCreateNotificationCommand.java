/*
 * Creates one HTS notification task for a list of recipients. The task type picks the template:
 * push or manual. The subject, body, data and recipients are XML-escaped into the context. After
 * the call, parseResponse pulls the new task's id out of the SOAP reply for getIdentifier. The
 * call order is: build the request, send it, parse the response, then read the identifier.
 */
package com.ibm.bi.notification.commands;

import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.notification.models.Link;
import com.ibm.bi.notification.models.Notification;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTSCreateNotificationCommand extends HTSCommand
{
    Logger logger = LoggerFactory.getLogger(HTSCreateNotificationCommand.class);

    protected static final String CTX_Recipients = "recipients";
    protected static final String CTX_Subject = "subject";
    protected static final String CTX_Body = "body";
    protected static final String CTX_Data = "data";
    protected static final String CTX_DataType = "dataType";
    protected static final String CTX_Links = "links";
    
    protected String[] recipients;
    protected String subject;
    protected String body;
    protected String data;
    protected String dataType;
    protected Notification.Type type;
    protected Link[] links;
    private String identifier;

    /**
     * Convenience form: one recipient, no data or links, and type MESSAGE.
     */
    public HTSCreateNotificationCommand(URI uri, String passport, String recipient, 
            String subject, String body)
    {
        this(uri, passport, new String[] {recipient}, subject, body, null, null, Notification.Type.MESSAGE, null);
    }

    /**
     * Only recipients is dereferenced when the context is built, so it must not be null; the other
     * arguments may be null.
     */
    public HTSCreateNotificationCommand(URI uri, String passport, String[] recipients, 
            String subject, String body, String data, String dataType, Notification.Type type, Link[] links)
    {
        super(uri, passport);
        this.recipients = recipients;
        this.subject = subject;
        this.body = body;
        this.data = data;
        this.dataType = dataType;
        this.type = type;
        this.links = links;
    }

    /**
     * PUSH selects the push notification template; every other type, null included, uses the
     * manual task template.
     */
    @Override
    protected String getTemplatePath()
    {
        if (type == Notification.Type.PUSH)
        {
            return "templates/hts/createPushNotificationTask.xml.vt";
        }
        else
        {
            return "templates/hts/createNotificationManualTask.xml.vt";
        }
    }

    @Override
    protected VelocityContext createQueryContext() throws NotificationException
    {
        VelocityContext context = super.createQueryContext();
        // recipients must not be null. Each recipient, the subject, body, data and data type are
        // XML-escaped before going into the SOAP template, e.g. "a&b" becomes "a&amp;b".
        String[] ctxRecipients = new String[recipients.length];
        for (int i = 0; i < recipients.length; i++)
        {
            ctxRecipients[i] = StringEscapeUtils.escapeXml(recipients[i]);
        }
        context.put(CTX_Recipients, ctxRecipients);
        context.put(CTX_Subject, StringEscapeUtils.escapeXml(subject));
        context.put(CTX_Body, StringEscapeUtils.escapeXml(body));
        context.put(CTX_Data, StringEscapeUtils.escapeXml(data));
        context.put(CTX_DataType, StringEscapeUtils.escapeXml(dataType));
        // Links are passed as objects and are not escaped, unlike the string fields above.
        context.put(CTX_Links, links);
        return context;
    }
    
    /**
     * Keeps the envelope for later lookups and reads the taskId from either a manual or a push
     * creation response. It returns 1 because a create call yields a single task.
     */
    @Override
    protected int parseResponse(Element responseBody) throws IOException
    {
        this.envelope = responseBody;
        String getStringPropXpath = "/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='createNotificationManualTaskResponse' or local-name()='createPushNotificationTaskResponse']/*[local-name()='taskId']/text()";
        identifier = envelope.valueOf(getStringPropXpath);
        return 1;
    }

    /**
     * Holds the id taken from the response, so it stays null until parseResponse has run.
     */
    public String getIdentifier()
    {
        return identifier;
    }
}
